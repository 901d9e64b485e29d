package com.melsanor.jvueserver.collaboration;

/**
 * GenerateID tool. It is used by the startup tool for jvueserver.
 */
public class GenerateID
    {
    private static boolean shortFormat = false;
    private static boolean printPipe = false;
    private static boolean printGroup = false;
    private static boolean printModule = false;

    /**
     * GenerateID main method.
     * @param args Main method arguments.
     */
    public static void main(String[] args)
        {

        processArguments(args);

        // In short format the prefix stays empty and only the value is printed.
        String pipeBase = "";
        String groupBase = "";

        if (!shortFormat)
            {
            pipeBase = "jvueserver.collaboration.pipe.id=";
            groupBase = "jvueserver.collaboration.group.id=";
            }

        String pipe = pipeBase + CollaborationIDFactory.generatePipeID();
        String group = groupBase + CollaborationIDFactory.generateGroupID();

        // Group is printed before pipe, with a newline between them only when both are printed.
        if (printGroup)
            {
            System.out.print(group);
            }
        if (printPipe)
            {
            if (printGroup)
                {
                System.out.println();
                }
            System.out.print(pipe);
            }
        }

    /**
     * Process all the arguments.
     *
     * @param args Arguments.
     */
    private static void processArguments(String[] args)
        {
        for (int i = 0; i < args.length; i++)
            {
            if (args[i].equals("-short"))
                {
                shortFormat = true;
                }
            else if (args[i].equals("-pipe"))
                {
                printPipe = true;
                }
            else if (args[i].equals("-group"))
                {
                printGroup = true;
                }
            else if (args[i].equals("-module"))
                {
                printModule = true;
                }
            }
        // Passing neither -pipe nor -group means both are printed.
        if (!(printGroup || printPipe))
            {
            printPipe = true;
            printGroup = true;
            }
        }
    }

package com.melsanor.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Sends a mail through the user's mail program: the mail is handed over as a "mailto:" URL, to
 * the desktop's default mail program or, where there is none, to the program the user names
 * (see {@link MetaText}). The client's native library, which the server hands out, is loaded
 * first.
 */
public class MailSender
{
    /**
     * @return the name of the client's native library on the server
     */
    public static String getLibraryName()
    {
        return HighResPrint.getRequiredLibrary();
    }

    /**
     * Loads the client's native library from the bytes the provider downloads.
     */
    public static void loadLibrary(BytesProvider provider)
    {
        // A failed load is only logged, and sending still goes ahead.
        if (!HighResPrint.init(provider))
            Messages.debugMsg("Native library for mail not loaded");
    }

    /**
     * Opens the mail program with the mail, attachments included ("attachment=" in the URL).
     */
    public static void send(MailtoBuilder mail)
    {
        String mailto = mail.toMailtoUrl();
        try
        {
            // Without desktop mail support, the mail goes to the program MetaText returns.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
            {
                // The constructor quotes what the URL leaves unescaped, and every '%'; the escapes
                // MailtoBuilder writes for the subject and body are kept as they are.
                URI uri = new URI("mailto", mailto.substring("mailto:".length()), null);
                // The constructor turned each '%' into "%25", so "%20" had become "%2520". This
                // replace gives back "%20".
                Desktop.getDesktop().mail(new URI(uri.toString().replace("%25", "%")));
                return;
            }
            String program = MetaText.getMailProgram();
            // Null when no fallback source is set or the answer is blank.
            if (program == null)
            {
                Messages.error("No mail program to send " + mailto);
                return;
            }
            // The mailto URL is the program's only argument. The process is started and not waited
            // for.
            new ProcessBuilder(program, mailto).start();
        }
        catch (Exception e)
        {
            Messages.error("Failed to send mail", e);
        }
    }
}

package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 * A simple printing utility class.
 */
public class ComponentPrinter implements Printable
{

    private Component component;

    /**
     * Creates a new empty printer.
     */
    public ComponentPrinter()
    {
        component = null;
    }

    public int print(Graphics g, PageFormat pf,
            int pageIndex)
    {
        // With no component set, no page is reported, so a job started before printComponent
        // prints nothing.
        if (component == null)
        {
            return Printable.NO_SUCH_PAGE;
        }

        double pageWidth = pf.getImageableWidth();
        double pageHeight = pf.getImageableHeight();
        Dimension size = component.getSize();

        Graphics2D g2;
        g2 = (Graphics2D) g;

        // Scale to shrink/shrink-to-fit the component.
        double scale = pageWidth / size.width;
        // Page count comes from the scaled height; for example, a 400 by 1000 component on a 500
        // by 700 area gives scale 1.25 and ceil(1250 / 700) = 2 pages.
        int totalNumPages = (int) Math.ceil(scale * size.height / pageHeight);

        // Print the necessary number of pages.
        if (pageIndex >= totalNumPages)
        {
            return Printable.NO_SUCH_PAGE;
        }

        // Adjust the transformations of the graphics context. These
        // transformations start with an origin at the top left of the
        // imageable area of the page.

        // Shift the origin to the top left of the page.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        // Shift the origin to the appropriate page to be printed.
        // The top of page i + 1 is pageHeight * i / scale in the
        // original coordinate system.
        g2.translate(0, -pageIndex * pageHeight);

        // Scale to shrink/shrink-to-fit the component.
        g2.scale(scale, scale);

        component.paint(g);
        return (Printable.PAGE_EXISTS);
    }


    /**
     * Initializes the component and pops up the printer dialog as well as sending the component to
     * the printer queue.
     * 
     * @param component the component to print
     */
    public void printComponent(Component component)
    {
        // The component is kept after printing, so later print calls on this printer still use it.
        this.component = component;

        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintable(this);

        // Printing starts only if the user confirms the dialog; a failed print is ignored and not
        // reported.
        if (printJob.printDialog())
        {
            try
            {
                printJob.print();
            }
            catch (Exception PrintException)
            {
            }
        }
    }

}

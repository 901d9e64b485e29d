package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 *
 * ComponentPrinter provides a pluggable printing class for components
 *
 */
public class ComponentPrinter implements Printable {
    private Component component = null;

    /**
     * Prints the component scaled to the page width.
     *
     * @param g the graphics to draw on.
     * @param f the page format.
     * @param pageIndex the page to draw on.
     * @return NO_SUCH_PAGE if there is no more pages to print,
     * otherwise PAGE_EXISTS
     */
    public int print(Graphics g, PageFormat f, int pageIndex) {
        if (this.component == null) {
            return NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D) g;

        Dimension paintSize = component.getSize();
        double pHeight = f.getImageableHeight();
        double pWidth = f.getImageableWidth();

        // The component is scaled to fill the imageable width; e.g. a 1000-wide component on a
        // 500-wide page gets scale 0.5.
        double scale = pWidth / paintSize.width;
        // Page count from the scaled height; e.g. scale 0.5, height 3000 and page height 700 give
        // ceil(1500/700) = 3 pages.
        int totalNumPages = (int) Math.ceil(scale * paintSize.height / pHeight);

        if (pageIndex >= totalNumPages) {
            return NO_SUCH_PAGE;
        }

        // translate to graphics g2- top left-of printable area
        g2.translate(f.getImageableX(), f.getImageableY());

        // Each later page shifts the drawing up by one page height, so the same painting shows the
        // next slice.
        g2.translate(0.0, -(pageIndex) * f.getImageableHeight());
        g2.scale(scale, scale);
        // Paints through g; it is the same object as g2, so the translations and scale apply.
        component.paint(g);
        return PAGE_EXISTS;
    }

    /**
     * This method will print the component
     *
     * @param comp the component to be printed.
     */
    public void printComponent(Component comp) {
        // The component is stored before the job starts because print() is called back later and
        // reads it.
        this.component = comp;
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        boolean ok = job.printDialog();
        if (ok) {
            // Print failures are swallowed; the caller gets no sign that printing failed.
            try {
                job.print();
            } catch (Exception PrintException) { }
        }
    }
}

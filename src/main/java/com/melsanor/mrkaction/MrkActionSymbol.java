package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.SymbolSpec;
import com.melsanor.mrkaction.dialogs.SymbolLibraryDialog;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

/**
 * Opens the symbol library dialog, from which the user drags symbols onto the drawing; a dropped
 * symbol becomes a symbol markup holding the metafile of the library symbol.
 */
public class MrkActionSymbol extends MrkActionMultiMenu {
    /**
     * The single choice only opens the dialog.
     */
    private static final String[] CHOICE_KEYS = { "MARKUP_SYMBOL" };

    /** Side of a new symbol, in device pixels. */
    private static final double SYMBOL_SIZE = 64.0;

    private SymbolLibraryDialog dialog = null;

    public MrkActionSymbol() {
        super(null, null, CHOICE_KEYS, null);
    }

    @Override
    protected void choiceAction(int choice) {
        // Created on first use and then reused, so later choices show the same dialog.
        if (dialog == null) {
            dialog = new SymbolLibraryDialog(getFrame(), this);
        }
        dialog.show();
    }

    /**
     * Creates a symbol markup from a library symbol, centered where it was dropped.
     *
     * @param screenLocation the drop point on the screen
     * @param libName the name of the symbol library
     * @param symbol the symbol property of the library (its value names the symbol)
     * @param isotropic true to keep the aspect ratio of the symbol
     */
    public void createSymbol(Point screenLocation, String libName, Property symbol, boolean isotropic) {
        MarkupBean markupBean = getMarkupBean();
        // Without a markup bean or an active markup layer, the drop is ignored.
        if (markupBean == null || markupBean.getActiveMarkupLayer() == null) {
            return;
        }
        // Asks library libName for the metafile of the symbol named by the symbol's value.
        Property request = new Property("SymbolLibrary", libName,
                new Property[] { new Property("SymbolMetafile", symbol.getValue()) });
        Object data = getPerformer().getPropertyObject(request);
        // Anything but a byte array, null included, creates no markup.
        if (!(data instanceof byte[])) {
            return;
        }

        Component source = markupBean.getGraphicsSource();
        Point p = new Point(screenLocation);
        // The drop point must be in the coordinates of the graphics source, since SYMBOL_SIZE is
        // in its device pixels.
        SwingUtilities.convertPointFromScreen(p, source);
        // A drop at (100, 100) gives the device square (68, 68) to (132, 132).
        PAN_CtlPoint min = new PAN_CtlPoint(p.x - SYMBOL_SIZE / 2, p.y - SYMBOL_SIZE / 2);
        PAN_CtlPoint max = new PAN_CtlPoint(p.x + SYMBOL_SIZE / 2, p.y + SYMBOL_SIZE / 2);
        // Both corners are converted, so the size in world units follows the zoom of the view.
        markupBean.deviceToWorld(min);
        markupBean.deviceToWorld(max);
        PAN_Rectangle rect = new PAN_Rectangle();
        rect.setFrameFromDiagonal(min, max);

        // The new symbol takes the bean's current entity spec.
        SymbolSpec spec = new SymbolSpec(markupBean.getMarkupEntitySpec(), rect, symbol.getValue(), (byte[]) data);
        spec.setIsotropic(isotropic);
        // The symbol goes on the bean's current page.
        spec.setPage(markupBean.getPage());
        markupBean.addMarkupEntity(spec);
    }
}

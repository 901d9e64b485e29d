package com.melsanor.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Drag and drop support of a {@link CTable} or {@link CTableTree}. The actions are those of
 * javax.swing.TransferHandler.
 */
public interface CTransferHandler {

    /**
     * @param source The component dragged from
     * @return The data to transfer, or null for none
     */
    Transferable createTransferable(CComponent source);

    /**
     * @param source The component dragged from
     * @return The supported actions
     */
    int getSourceActions(CComponent source);

    /**
     * @param target The component dropped on
     * @param flavors The flavors of the data
     * @return <code>true</code> if the data can be dropped
     */
    boolean canImport(CComponent target, DataFlavor[] flavors);

    /**
     * @param target The component dropped on
     * @param data The dropped data
     * @return <code>true</code> if the data was taken
     */
    boolean importData(CComponent target, Transferable data);

    /**
     * Called when a drag from the source has ended.
     * @param source The component dragged from
     * @param data The transferred data
     * @param action The action done
     */
    void exportDone(CComponent source, Transferable data, int action);
}

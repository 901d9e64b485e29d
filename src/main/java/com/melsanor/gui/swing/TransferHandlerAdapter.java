/*
 * Swing TransferHandler that passes each drag-and-drop and clipboard step to a CTransferHandler,
 * casting the Swing component to CComponent. With no handler, every method falls back to the
 * standard TransferHandler behaviour. When a handler is set, the component given by Swing must
 * implement CComponent, or the cast throws ClassCastException.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class TransferHandlerAdapter extends TransferHandler
{
    private CTransferHandler handler;

    
    public TransferHandlerAdapter(CTransferHandler handler)
    {
        this.handler = handler;
    }
    /**
     * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
     */
    protected Transferable createTransferable(JComponent c)
    {
        if (handler != null)
        {
            // A null from the handler means nothing is exported.
            return handler.createTransferable((CComponent)c);
        }
        else
        {
            return super.createTransferable(c);
        }
    }

    /**
     * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
     */
    public int getSourceActions(JComponent c)
    {
        int actions;
        
        if (handler != null)
        {
            actions = handler.getSourceActions((CComponent)c);
            // Any value other than the four standard action constants becomes NONE, so an unknown
            // or mixed code disables export rather than passing through.
            switch (actions)
            {
                case NONE:
                    return NONE;
                case COPY:
                    return COPY;
                case MOVE:
                    return MOVE;
                case COPY_OR_MOVE:
                    return COPY_OR_MOVE;
                default:
                    return NONE;
            }
        }
        else
        {
            return super.getSourceActions(c);
        }
    }

    /**
     * @see javax.swing.TransferHandler#importData(javax.swing.JComponent, java.awt.datatransfer.Transferable)
     */
    public boolean importData(JComponent c, Transferable t)
    {
        if (handler != null)
        {
            return handler.importData((CComponent)c, t);
        }
        else
        {
            return super.importData(c, t);
        }
    }

    protected void exportDone(JComponent c, Transferable data, int action)
    {
        if (handler != null)
        {
            // After delegating, a SortableTable source has its drag state reset, since this
            // callback runs once an export ends; without a handler no reset happens.
            handler.exportDone((CComponent)c, data, action);
            //use transferhandler exportdone mechanism to reset drag state
            if(c instanceof SortableTable)
            {
                ((SortableTable)c).resetDragState();
            }
        }
        else
        {
            super.exportDone(c, data, action);
        }
    }
    
    /**
     * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
     */
    public boolean canImport(JComponent c, DataFlavor[] flavors)
    {
        if (handler != null)
        {
            return handler.canImport((CComponent)c, flavors);
        }
        else
        {
            return super.canImport(c, flavors);
        }
    }

}

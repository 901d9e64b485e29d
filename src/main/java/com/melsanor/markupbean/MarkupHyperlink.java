package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.HyperlinkDialog;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * A hyperlink markup entity (type 10): a link to a document, an address or a file attached to the
 * markup, usually the child of the entity it is attached to. It draws nothing itself; clicking it
 * asks the application to follow the link (markup event 2) and editing it opens the hyperlink
 * dialog. The record holds the link, the description, the link mode and the open options.
 */
class MarkupHyperlink extends MarkupEntityImpl implements Hyperlink {
    /** Link mode of a file attached to (embedded in) the markup. */
    private static final int ATTACH_MODE = 5;

    /** Open option bits. */
    private static final int OPEN_IN_BROWSER = 1;
    private static final int OPEN_IN_CURRENT_WINDOW = 2;
    private static final int OPEN_IN_NEW_WINDOW = 4;

    private String link = null;
    private String description = null;
    private int mode = 0;
    /**
     * A new link opens in the browser; the other open bits start clear, and mode 0 is not the
     * attach mode.
     */
    private int openOptions = OPEN_IN_BROWSER;

    MarkupHyperlink(MarkupEntitySpec spec) {
        setEntitySpec(spec);
    }

    /**
     * The copy shares the link and description strings, which are immutable.
     */
    private MarkupHyperlink(MarkupHyperlink source) {
        super(source);
        link = source.link;
        description = source.description;
        mode = source.mode;
        openOptions = source.openOptions;
    }

    @Override
    public MarkupEntityImpl copyEntity() {
        return new MarkupHyperlink(this);
    }

    @Override
    public int getEntityType() {
        return 10;
    }

    public String getLinkName() {
        return link;
    }

    public boolean isEmbeded() {
        return mode == ATTACH_MODE;
    }

    @Override
    public String getTooltipText(int maxTooltipLength) {
        // An empty description falls back to the link. Example: a 40-character link with a maximum
        // of 20 shows its first 20 characters.
        String text = (description != null && description.length() > 0) ? description : link;
        if (text == null) {
            return "";
        }
        return (text.length() > maxTooltipLength) ? text.substring(0, maxTooltipLength) : text;
    }

    @Override
    protected boolean isEntityEditable() {
        return true;
    }

    /**
     * Opens the hyperlink dialog on this link.
     *
     * @return true if the user changed the link
     */
    @Override
    protected boolean editDesigner() {
        // The dialog owner is the frame around the bean's graphics source, or null when there is
        // none.
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class,
                getMarkupBean3().getGraphicsSource());
        HyperlinkDialog dialog = new HyperlinkDialog(frame, isReadOnly(), mode);
        dialog.setLink(link);
        dialog.setDescription(description);
        dialog.setOpenInBrowser((openOptions & OPEN_IN_BROWSER) != 0);
        dialog.setOpenInCurrentWindow((openOptions & OPEN_IN_CURRENT_WINDOW) != 0);
        dialog.setOpenInNewWindow((openOptions & OPEN_IN_NEW_WINDOW) != 0);
        dialog.show();
        // Cancel changes nothing, and a read-only entity keeps its link even when the dialog was
        // confirmed.
        if (!dialog.getResult() || isReadOnly()) {
            return false;
        }
        link = dialog.getLink();
        description = dialog.getDescription();
        mode = dialog.getMode();
        // The options are rebuilt from the three check boxes, so any other bits read from the file
        // are dropped here.
        openOptions = (dialog.isOpenInBrowser() ? OPEN_IN_BROWSER : 0)
                | (dialog.isOpenInCurrentWindow() ? OPEN_IN_CURRENT_WINDOW : 0)
                | (dialog.isOpenInNewWindow() ? OPEN_IN_NEW_WINDOW : 0);
        return true;
    }

    @Override
    public void read(ConvertedInputStream input) throws IOException {
        // The field order must match write: link, description, mode, then open options.
        link = readString(input);
        description = readString(input);
        mode = input.readInt();
        openOptions = input.readInt();
    }

    @Override
    public void write(ConvertedOutputStream output) throws IOException {
        // This order must mirror read exactly, or existing markup files no longer read back.
        writeString(output, link);
        writeString(output, description);
        output.writeInt(mode);
        output.writeInt(openOptions);
    }
}

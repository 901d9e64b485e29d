/*
 * Opens a document the user picks through a single "BROWSE" menu entry. When the frame's profile
 * enables the universal chooser, one `UniversalFileDialog` cached on the frame is reused, and its
 * change listener opens the selected DocID. Otherwise the controller is asked for the GUI/Browse
 * property of the current document and shows it in a modal `ListItemsDialog`, which fetches
 * further properties through `loadProperty`. If the first returned item is named CSI_DocID, its
 * value is appended to the application code base and opened.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.dialogs.ListItemsDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CFileChooser;
import com.melsanor.vueframe.VueFrame;

import java.util.EventObject;

public class VueActionFileBrowse extends VueActionMultiMenu
    implements PropertyLoader {
    private static final String[] menuKeys = new String[] { "BROWSE" };

    public VueActionFileBrowse() {
                super(null, null, menuKeys, null);
        setItemView((byte) 0, 1);
                setCheckboxes(false);
        setExclusion(false);
    }

    @Override
    public void addViewToContext(Object context, String flags) {
        // Without the universal chooser the action is not placed in the view at all, and once
        // added it is enabled directly.
        if (!UniversalFileDialog.isUniversalChooserEnabled(getFrame().getProfile())) {
            return;
        }
        super.addViewToContext(context, flags);
        setEnabled(true);
    }

    @Override
    public void choiceAction(int bChoice) {
        // Mode is checked again at choice time, since the profile decides between the two browse
        // paths.
        if (UniversalFileDialog.isUniversalChooserEnabled(getFrame()
                                                                  .getProfile())) {
            final UniversalFileDialog dialog = getFileChooser();
            dialog.showBrowseDialog(new CChangeListener() {
                    @Override
                    public void stateChanged(EventObject event) {
                        // A null selection is ignored, so closing the chooser without choosing
                        // opens nothing.
                        DocID docID = dialog.getSelectedDocID((CFileChooser) event.getSource());

                        if (docID != null) {
                            getFrame().getVueController().setFile(docID, true,
                                false);
                        }
                    }
                });
        } else {
            Property browse = null;
            // With no current document the Browse property is not requested and nothing is shown.
            if (getPerformer().getDocID() != null) {
                browse = getPerformer().getController()
                             .getProperty(new Property("GUI", "Browse"));
            }
            if (browse != null) {

                ListItemsDialog cd = new ListItemsDialog(getFrame(), null, this);

                cd.loadListItems(browse);
                cd.pack();
                cd.setModal(true);
                cd.show();
                if (cd.getResult()) {
                    Property[] listProp = cd.getListItems();
                    // Only the first list item counts, and only when it is named CSI_DocID; e.g. a
                    // code base ending "/viewer/" and value "docs/a.dwg" open
                    // "/viewer/docs/a.dwg".
                    if (listProp != null && listProp.length > 0 &&
                            "CSI_DocID".equals(listProp[0].getName())) {
                        String val = listProp[0].getValue();
                        String base = String.valueOf(getFrame().getApp().getCodeBase());
                        String url = base + val;

                        getFrame().getVueController()
                        .setFile(new DocID(url), true);
                    }
                }
            }
        }
    }

    /**
     * Created on first use and stored under "UniversalFileChooser", so later calls on the same
     * frame, including the compare action, share one dialog.
     */
    private UniversalFileDialog getFileChooser() {
        VueFrame frame = getFrame();
        UniversalFileDialog dialog = (UniversalFileDialog) frame.getFrameProperty(
                "UniversalFileChooser");

        if (dialog == null) {
            dialog = new UniversalFileDialog(frame);
            frame.setFrameProperty("UniversalFileChooser", dialog);
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     * @see com.melsanor.dialogs.PropertyLoader#loadProperty(com.melsanor.core.Property)
     */
    public Property loadProperty(Property gui) throws Exception {
        // Lets the `ListItemsDialog` fetch nested properties through the controller; its
        // exceptions pass to the dialog.
        return getPerformer().getController().getProperty(gui);
    }
}

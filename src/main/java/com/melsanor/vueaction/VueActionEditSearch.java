/*
 * Provides "Search" and "Repeat" menu entries plus an optional search field on the toolbar, all
 * driving a `FindDialog`. Pressing Enter in the field opens a non-modal dialog registered as a
 * view listener and searches for the field's text. The "Search" entry opens a modal dialog and
 * disables the action and the field until the dialog calls `dialogClosed`, which re-enables them
 * and drops the dialog. A `SearchState` holds the search info and position; "Repeat" hands it to
 * the dialog and reads it back afterwards. File events reset the state, disable the action, or
 * recompute the enabled state and dialog mode from the current file info.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.FindDialog;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

public class VueActionEditSearch extends VueActionMultiMenu {
    /**
     * The field is 20 columns wide, with a maximum size of `fieldWidth` by `fieldHeight` (100 by
     * 18 pixels).
     */
    static private final int columnCount = 20;
    static private final int fieldWidth = 100;
    static private final int fieldHeight = 18;

    private SearchState searchState;
    private FindDialog searchDialog;

    /**
     * Index 0 is a new search and index 1 is repeat, matching the cases in `choiceAction`.
     */
    private static final String[] menuLabels = new String[] {"Search", "Repeat"};
    /**
     * Marker inside the flags string giving the position where the toolbar search field is
     * inserted.
     */
    private static final String textEntryTag = "SearchTextEntry";
    private static final String[] menuKeys = new String[] {"EDIT_SEARCH", "EDIT_REPEAT_SEARCH"};
    private CTextField searchField;

    /**
     * These start true and are updated by `refreshFileState`; the dialog shows a string list only
     * when the file is a string file and not scrollable.
     */
    private boolean scrollable;
    private boolean stringFile;

    public VueActionEditSearch() {
        super(null, null, menuKeys, menuLabels);
        searchField = null;
        searchDialog = null;
        searchState = null;
        setCheckboxes(false);
        setExclusion(false);
        setViewListener(true);
        setCollaborationEventListener(true);
        scrollable = true;
        stringFile = true;
        resetSearchState();
    }

    private void resetSearchState() {
        searchState = new SearchState();
    }

    /**
     * Flags before the marker are added first through the superclass, then the search field, then
     * the flags after the marker (skipping one separator character); empty pieces are skipped.
     */
    public void addViewToContext(Object context, String flags) {
        int pos = flags.indexOf(textEntryTag);
        if (pos < 0) {
            super.addViewToContext(context, flags);
        } else {
            int flen;
            String subFlags = getFlagsSubString(flags, 0, pos - 1, pos - 1);

            if (!subFlags.equals("")) {
                super.addViewToContext(context, subFlags);
            }

            if (context instanceof CToolBar) {
                addSearchField((CToolBar) context);
            }

            flen = textEntryTag.length();

            subFlags = getFlagsSubString(flags, pos + flen + 1, flags.length(), pos + flen);

            if (!subFlags.equals("")) {
                super.addViewToContext(context, subFlags);
            }
        }
    }

    /**
     * The field is created and its context registered only once; later calls add the same field,
     * which stays non-editable until `setEnabledByCurrentState` or `dialogClosed` enables it.
     */
    private void addSearchField(CToolBar context) {
        if (searchField == null) {
            this.registerContext(context);
            searchField = GUIFactory.createTextField("");
            searchField.addActionListener(this);
            Font font = searchField.getFont();
            if (font != null) {
                // Keeps the field's font style but forces SansSerif at 12 points.
                font = new Font("SansSerif", font.getStyle(), 12);
                searchField.setFont(font);
            }
            searchField.setEditable(false);
            searchField.setColumns(columnCount);
            Dimension dSize = new Dimension(fieldWidth, fieldHeight);
            searchField.setMaximumSize(dSize);
        }
        context.add(searchField);
    }

    public void removeViewFromContext(Object context) {
        if (context instanceof CToolBar && searchField != null) {
            ((CToolBar) context).remove(searchField);
        }

        super.removeViewFromContext(context);
    }

    /**
     * Only Enter in a non-empty field searches here, and it is ignored while collaboration locks
     * the view; all other events fall through to the menu handling.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == searchField && !searchField.getText().equals("")) {
            if (isInClbModeAndViewLocked()) {
                return;
            }

            String text = searchField.getText();
            // `startSearch` can return without creating a dialog (3D page or no strings), which is
            // why the dialog is checked for null again before searching.
            if (searchDialog == null) {
                // start the search, but don't wait on the dialog
                startSearch(false);
            }
            // do the search specified by the passed-in string
            if (searchDialog != null) {
                searchDialog.search(text);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Repeat uses the current dialog and carries `searchState` into it and back out, then queues a
     * job that calls `simplifyModel` with release data (2, 2, null).
     */
    public void choiceAction(int choice) {
        switch (choice) {
            case 0:
                // start a new search
                startSearch(true);
                break;
            case 1:
                // repeat the last search
                searchDialog.setSearchState(searchState);
                searchDialog.repeatSearch();
                searchState = searchDialog.getSearchState();
                getPerformer().getRootJobGroup().add(new Job("Simplify Model") {
                    public void doWork() {
                        PAN_CtlReleaseData simpListData = new PAN_CtlReleaseData(2,
                                2, null);
                        getPerformer().getController().get2DController().simplifyModel(simpListData);
                    }
                });
                break;
        }
    }

    protected int getFeature() {
        return 38;
    }

    /**
     * A 3D page only gets a warning. Otherwise the old dialog is unregistered from view events and
     * the state is reset, so each new dialog starts fresh with the field's text.
     */
    private void startSearch(boolean showModal) {
        if (getPerformer().is3dPage()) {
            this.showWarningMessage(loadResourceString("ERROR_NOSTRINGSINFILE"));
            return;
        }

        if (searchDialog != null) {
            getFrame().getVueEventBroadcaster().removeViewListener(searchDialog);
        }
        resetSearchState();
        String text = searchField == null ? "" : searchField.getText();

        // List mode needs the file's strings; if there are none, a warning is shown and no dialog
        // is created.
        if (stringFile && !scrollable) {
            String strings[] = getPerformer().getStrings();
            if (strings == null) {
                this.showWarningMessage(loadResourceString("ERROR_NOSTRINGSINFILE"));
                return;
            }
            searchDialog = new FindDialog(this, text);
            searchDialog.setListVisible(true);
            searchDialog.setFitView(false);
            searchDialog.setSearchState(searchState);
            searchDialog.setItems(strings);
        } else {
            searchDialog = new FindDialog(this, text);
            searchDialog.setListVisible(false);
            searchDialog.setFitView(scrollable);
            searchDialog.setSearchState(searchState);
        }

        // Modal mode disables the action and field and reports operation 2. Non-modal mode instead
        // registers the dialog for view events when a frame exists.
        if (showModal) {
            // set VueAction disabled
            setEnabled(false);
            if (searchField != null) {
                searchField.setEditable(false);
                searchField.setEnabled(false);
            }
            searchDialog.show();
            notifyOperationChanged(2);
        } else if (getFrame() != null) {
            getFrame().getVueEventBroadcaster().addViewListener(searchDialog);
        }
    }

    /**
     * Callback from the dialog: it re-enables the action and field, copies the dialog text when
     * asked, forgets the dialog and reports operation 3.
     */
    public void dialogClosed(boolean useDialogText, String dialogText) {
        // Restore the enabled state of the VueAction
        setEnabled(true);

        // Make the search field accessible again
        if (searchField != null) {
            searchField.setEditable(true);
            searchField.setEnabled(true);

            if (useDialogText) {
                searchField.setText(dialogText);
            }
        }

        // Clear pointer to the dialog
        searchDialog = null;
        notifyOperationChanged(3);
    }

    /**
     * A 3D page closes any open dialog. Otherwise the file info is re-read, and a non-scrollable
     * file resets the search and reopens an open dialog in the same mode, modal if it was visible.
     */
    private void refreshFileState() {
        if (getPerformer().is3dPage()) {
            if (searchDialog != null) {
                searchDialog.close();
            }
            return;
        }

        PAN_CtlFileInfo fi = getPerformer().getFileInfo();
        if (fi != null) {
            int filetype = fi.getType();

            scrollable = fi.isScrollableVector();
            stringFile = (filetype == 2);
            if (!scrollable) {
                // if file is not scrollable, reset search, and reopen the
                // search dialog if one is currently active.
                resetSearchState();
                if (searchDialog != null) {
                    boolean modal = searchDialog.isVisible();
                    searchDialog.close();
                    startSearch(modal);
                }
            }
        }
    }

    /**
     * Event 4 resets the search; 6, 16 and 19 disable the action; 18 recomputes the enabled state
     * and file mode, then restarts any open dialog.
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            case 4:
                resetSearchState();
                break;
            case 6:
            case 16:
            case 19:
                setEnabled(false);
                break;
            case 18:
                setEnabledByCurrentState();
                refreshFileState();
                if (searchDialog != null) {
                    searchDialog.onStart();
                }
                break;
        }
    }

    /**
     * On view event 3003, repeat is enabled only if the dialog's last search found shapes and
     * collaboration does not lock the view.
     */
    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
            case 3003:
                if (searchDialog != null) {
                    setEnabledChoice(1, searchDialog.getSearchState().searchInfo.getNumFoundShapes() > 0
                            && !isInClbModeAndViewLocked());
                }
                break;
        }
    }

    /**
     * File type 1 disables searching and the field. Other types enable the action unless a dialog
     * is showing, and keep repeat disabled while no search info exists. With no file info, nothing
     * changes.
     */
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            if (getPerformer().getFileInfo() == null) {
                return;
            }

            // every file type except type 1 allows searching
            if (getPerformer().getFileInfo().getType() != 1) {
                if (searchDialog != null && searchDialog.isVisible()) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
                if (searchField != null) {
                    searchField.setEditable(true);
                    searchField.setEnabled(true);
                }
                // no search has been done: repeat is disabled
                if (searchState == null || searchState.searchInfo == null) {
                    setEnabledChoice(1, false);
                }
            } else {
                setEnabled(false);
                if (searchField != null) {
                    searchField.setEditable(false);
                    searchField.setEnabled(false);
                }
            }
        }
    }

    /**
     * Search settings and progress passed between the action and successive `FindDialog`
     * instances.
     */
    public class SearchState {
        public PAN_CtlSearchInfo searchInfo;
        public boolean reset;
        public boolean hasNext;
        public PAN_CtlCaretPos firstFoundPos;
        public boolean downward;

        public SearchState() {
            // The search direction is copied from this initial search info, so the two start out
            // consistent.
            searchInfo = new PAN_CtlSearchInfo(null, false, true, true, false, false);
            reset = false;
            hasNext = true;
            firstFoundPos = null;
            downward = searchInfo.isDownward();
        }

        /**
         * Multi-line debug text identified by the hash code.
         */
        public String toString() {
            return "SearchState " + this.hashCode() + ":\n" + "    searchInfo=" + searchInfo + "\n" + "    bReset="
                    + reset + "\n" + "    hasNext=" + hasNext + "\n" + "    firstFoundPos=" + firstFoundPos;
        }
    }
}

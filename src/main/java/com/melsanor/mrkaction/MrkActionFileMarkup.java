/*
 * Drives the markup file menu: a multi-choice menu action with a combo of open markups, whose
 * choices create, open, save, save as, save all, set the active markup, consolidate, show
 * information, import, export and leave markup mode. choiceAction sends each chosen index to a
 * helper. Most helpers delegate to the frame's Vue controller, the performer bean or its
 * MarkupBean, then refresh the combo. Markup, model, view and collaboration events re-evaluate
 * which choices are enabled, based on the markup policy, edit rights, the number of markups and
 * whether the user hosts a collaboration session. Consolidation copies the selected layers into a
 * new markup, together with their view state, user coordinate systems and layer sets, and then
 * saves it.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.LayerSet;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.SignOffSpec;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.ActiveMarkupDialog;
import com.melsanor.mrkaction.dialogs.ConsolidateMarkupsDialog;
import com.melsanor.mrkaction.dialogs.MarkupSelectionDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.MarkupUtil;
import com.melsanor.vueframe.markup.LayerSetUserData;
import com.melsanor.vueframe.markup.ViewStateTable;
import com.melsanor.vueframe.markup.CoordinateSystemTable;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements MarkupActions so the selection dialogs it opens can call back into it to delete
 * markups and read markup properties.
 */
public class MrkActionFileMarkup extends MrkActionMultiMenuWithCombo implements MarkupActions
{
    /**
     * Combo listing the open markups; updateMarkups is called on it after saves and deletes, and
     * on some markup events.
     */
    private MrkActionMarkupsCombo markupsCombo = null;
    private String zeroString = "";

    /**
     * Key in the "Markup Options" profile section. It records whether the last consolidation kept
     * its result, and it is the default for the dialog's open-as-active option, which is true when
     * the key is absent.
     */
    public static final String CONSOLIDATE_OPEN_AS_ACTIVE = "CONSOLIDATE_OPENASACTIVE";

    /**
     * Each choice index is the position of its id in choiceIds and of its label in choiceLabels,
     * so these constants and both arrays must stay in the same order.
     */
    private static final int CHOICE_NEW             = 0;
    private static final int CHOICE_OPEN            = 1;
    private static final int CHOICE_SAVE            = 2;
    private static final int CHOICE_SAVE_AS         = 3;
    private static final int CHOICE_SAVE_ALL        = 4;
    private static final int CHOICE_SET_ACTIVE      = 5;
    private static final int CHOICE_CONSOLIDATE     = 6;
    private static final int CHOICE_INFORMATION     = 7;
    private static final int CHOICE_EXIT            = 8;
    private static final int CHOICE_IMPORT          = 9;
    private static final int CHOICE_EXPORT          = 10;
    private static final int CHOICE_EXIT_RMB        = 11;

    /**
     * Action ids handed to the superclass, one per CHOICE_ constant and in the same order.
     */
    private static final String choiceIds[] =
    {
                        "NEW_MARKUP",               // Action 0
                        "FILE_MARKUP_OPEN",         // Action 1
                        "FILE_SAVE",                // Action 2
                        "MARKUP_SAVE_AS",           // Action 3
                        "MARKUP_SAVE_ALL",          // Action 4
                        "FILE_SETACTIVE",           // Action 5
                        "FILE_CONSOLIDATE",         // Action 6
                        "FILE_INFORMATION",         // Action 7
                        "FILE_EXIT_MARKUP",         // Action 8
                        "FILE_IMPORT_MARKUP",       // Action 9
                        "FILE_EXPORT_MARKUP",       // Action 10
                        "FILE_EXIT_MARKUP_RMB",     // Action 11
    };

    /**
     * Labels matching choiceIds entry for entry; both arrays hold twelve entries.
     */
    private static final String choiceLabels[] =
    {
        "New",
        "Open",
        "Save",
        "Save As",
        "Save All",
        "Set Active",
        "Consolidate",
        "Information",
        "Exit",
        "Import",
        "Export",
        "ExitRMB",
    };

    /**
     * Key passed to MarkupUtil.showMarkupInfo by the Information choice.
     */
    private static final String MARKUP_INFO_KEY = "MARKUP_INFO";

    /**
     * User-data key under which a markup keeps its ViewStateTable; copyViewState reads it from the
     * source and writes it on the consolidated markup.
     */
    private final static String VIEW_STATE_KEY = "ViewState";
    /**
     * User-data key for a Hashtable that maps an Integer page to a CoordinateSystemTable.
     */
    private static final String USER_COORD_SYS_KEY = "UserCoordSys";
    /**
     * User-data key for a Hashtable that maps an Integer page key to a
     * LayerSetUserData.LayerSetList.
     */
    private static final String USER_LAYERSET_KEY = "UserLayerset";

    /**
     * Hands the ids and labels to the superclass and turns off checkboxes. It adds the markups
     * combo in a disabled state and registers for collaboration, model and view events, so that
     * the onXxx handlers below are called.
     */
    public MrkActionFileMarkup()
    {
        super(null, null, choiceIds, choiceLabels);
        setCheckboxes(false);

        zeroString = loadResourceString("ZERO");
        markupsCombo = new MrkActionMarkupsCombo();
        addCombo(markupsCombo);

        setComboEnabled(false);
        setCollaborationEventListener(true);
        setModelListener(true);
        setViewListener(true);
    }

    /**
     * Asks the performer for the markup property with both flags false. The result may be null,
     * and callers check for that before reading children.
     */
    private Property findMarkupProperty()
    {
        return getPerformer().getMarkupProperty(false, false);
    }

    /**
     * Returns the single GUI child of the markup property. It returns null when there is no markup
     * property or when there are zero or several GUI children.
     */
    private Property getGuiProperty()
    {
        Property markupProp = this.findMarkupProperty();
        if (markupProp != null)
        {
            Property[] props = markupProp.getChildrenWithName("GUI");
            if (props != null && props.length == 1)
            {
                return props[0];
            }
        }

        return null;
    }

    private GUIElement[] getEditElements()
    {
        Property guiProp = this.getGuiProperty();
        if (guiProp != null)
        {
            Property[] props = guiProp.getChildrenWithName("Edit");
            if (props != null && props.length == 1)
            {
                Property[] editProps = props[0].getChildren();
                GUIElement[] editGui = new GUIElement[editProps.length];

                for (int i=0; i < editProps.length; i++)
                {
                    if (editProps[i] instanceof GUIElement)
                    {
                        editGui[i] = (GUIElement) editProps[i];
                    }
                }

                return editGui;
            }
        }

        return null;
    }

    /*
    *               Performs the chosen menu action
    */
    public void choiceAction(int ind)
    {
        switch (ind)
        {

            // Create new markup document
            case CHOICE_NEW:
                createMarkup();
                break;

            // Open a markup
            case CHOICE_OPEN:
                // Requests the markup property with the first flag set before the dialog reads it
                // through findMarkupProperty; the returned value is not used here.
                getPerformer().getMarkupProperty(true, false);
                openMarkupFromDialog();
                getPerformer().repaint();
                break;

            // Save the active markup
            case CHOICE_SAVE:
                // saveMarkup sends a markup with no property to the same save-as path; the combo
                // is refreshed only when the save reports success.
                if (saveMarkup(getMarkupBean().getActiveMarkup()))
                {
                    refreshMarkups();
                }
                break;

            // Save the active markup under a new name
            case CHOICE_SAVE_AS:
                if (saveMarkupTo(getMarkupBean().getActiveMarkup(), null))
                {
                    refreshMarkups();
                }
                break;

            // Save all markups that the policy allows to be saved
            case CHOICE_SAVE_ALL:
                {
                    // The active markup is captured before the loop and restored after it, so Save
                    // All leaves the previously active markup active, whatever the individual
                    // saves did.
                    Markup active = getMarkupBean().getActiveMarkup();
                    Markup[] ms = getMarkupBean().getMarkups();
                    MarkupPolicy p = getPerformer().getController().getMarkupPolicy(false);
                    for (int i = 0; i < ms.length; i++)
                    {
                        // Only markups that MarkupUtil.canSaveMarkup accepts under the current
                        // policy are saved; the others are skipped without a message.
                        if (MarkupUtil.canSaveMarkup(ms[i], p, getPerformer()))
                        {
                            saveMarkup(ms[i]);
                        }
                    }
                    getMarkupBean().setActiveMarkup(active);
                    refreshMarkups();
                }
                break;

            // Set active markup
            case CHOICE_SET_ACTIVE:
                // The dialog lists every markup with the active one preselected. The active markup
                // changes only when the dialog is confirmed with a selection, but listeners get
                // notifyMarkupChanged in either case.
                ActiveMarkupDialog panel = new ActiveMarkupDialog(getFrame());
                panel.populateMarkups(getMarkupBean().getMarkups(), getMarkupBean().getActiveMarkup());
                panel.show();
                if (panel.getResult() && panel.getSelectedMarkup() != null)
                {
                    getMarkupBean().setActiveMarkup(panel.getSelectedMarkup());
                }
                getMarkupBean().notifyMarkupChanged();
                break;

            // Consolidate markups
            case CHOICE_CONSOLIDATE:
                {
                    consolidateMarkups();
                    refreshMarkups();
                }
                break;

            // Import markup
            case CHOICE_IMPORT:
                browseMarkups();
                getPerformer().repaint();
                break;

            // Export markup
            case CHOICE_EXPORT:
                // Export goes through the controller; the combo is refreshed only on a true
                // result.
                if (exportMarkup2(getMarkupBean().getActiveMarkup()))
                {
                    refreshMarkups();
                }
                break;

            case CHOICE_INFORMATION:
                Markup markup = getMarkupBean().getActiveMarkup();

                // Shows the info dialog for the active markup. It then broadcasts a MarkupEvent
                // with code 24 that carries that markup, but only when the bean has a broadcaster,
                // and finally sends a general change notification.
                MarkupUtil.showMarkupInfo(getFrame(), markup, MARKUP_INFO_KEY, null);
                MarkupEvent me = new MarkupEvent(getMarkupBean(), 24, markup);
                MarkupBroadcaster broadcaster = getMarkupBean().getMarkupBroadcaster();
                if (broadcaster != null)
                {
                   broadcaster.notifyListeners(me);
                }
                getMarkupBean().notifyMarkupChanged();
                break;

            // Exit markup mode
            case CHOICE_EXIT_RMB:
            // Both exit choices leave markup mode the same way; they differ only in the id they
            // are listed under.
            case CHOICE_EXIT:
                exitMarkupMode();
                break;

            default:
                break;
        }
    }

    public void createMarkup()
    {
        // Creation is left entirely to the controller, with the performer bean as its target; an
        // empty selection in openSelectedMarkups also ends up here.
        getFrame().getVueController().createNewMarkup(getPerformer());
    }

    // static support for selecting markups
    public static Object[] getSelectedMarkups(VueFrame frame, MarkupActions actions,
                                                    Property markupProp)
    {
        return showMarkupSelectionDialog(frame, actions, markupProp, false);
    }

   	/**
   	 * Configures the dialog from the markup property. AllowImport defaults to true and AllowBrowse
   	 * to false when unset, and editing is allowed per canEditMarkups. With autoOpen the dialog
   	 * goes straight to browse() instead of show(); the Import choice uses this through
   	 * browseMarkups.
   	 */
   	private static Object[] showMarkupSelectionDialog(VueFrame frame, MarkupActions actions,
   	                                            Property markupProp, boolean autoOpen)
    {
        MarkupSelectionDialog dlg = new MarkupSelectionDialog(frame, actions);

        dlg.setAllowDelete(MarkupUtil.isPropertyTrue(markupProp, "AllowDelete"));
        dlg.setShowPreviousVersions(MarkupUtil.isPropertyTrue(markupProp, "ShowPreviousVersions"));
        dlg.setAllowImport(MarkupUtil.getBooleanProperty(markupProp, "AllowImport", true));
        dlg.setAllowBrowse(MarkupUtil.getBooleanProperty(markupProp, "AllowBrowse", false));
        dlg.setAllowEdit(canEditMarkups(frame.getActiveVueBean(), markupProp));
        // The dialog is given a filtered property listing only the markups the policy allows to be
        // opened, not the raw markup property.
        dlg.setMarkupProperty(buildSelectableMarkups(frame.getActiveVueBean(), markupProp));
        if (autoOpen)
        {
            dlg.browse();
        }
        else
        {
            dlg.show();
        }

        if (dlg.getResult())
        {
            return new Object[]
            {
                dlg.getSelectedMarkups(), dlg.getSelectedDocument(),
            };
        }
        return null;
    }

    /**
     * Lets the controller handle modified markups first. A false result stops open and import
     * before openSelectedMarkups clears the markup bean.
     */
    private final boolean saveModifiedMarkups2()
    {
        return this.getFrame().getVueController().saveModifiedMarkups();
    }

   	/**
   	 * In a collaboration session only one markup can be picked, and it is opened through
   	 * openMarkupInClbMode. Outside a session, the multi-selection result goes to
   	 * openSelectedMarkups.
   	 */
   	private void openMarkupFromDialog()
    {
        if (saveModifiedMarkups2())
        {
            if (isInCollaborationSession())
            {
                MarkupSelectionDialog dlg = new MarkupSelectionDialog(getFrame(), this);

                Property markupProp = findMarkupProperty();

                dlg.setShowPreviousVersions(MarkupUtil.isPropertyTrue(markupProp, "ShowPreviousVersions"));
                dlg.setAllowImport(MarkupUtil.getBooleanProperty(markupProp, "AllowImport", true));
                dlg.setAllowBrowse(MarkupUtil.getBooleanProperty(markupProp, "AllowBrowse", false));
                dlg.setMultipleSelection(false);
                dlg.setCollaborationMode(true);

                dlg.setMarkupProperty(buildSelectableMarkups(getFrame().getActiveVueBean(), markupProp));
                dlg.show();

                if (dlg.getResult())
                {
                    Property[] props = dlg.getSelectedMarkups();
                    if (props != null && props.length > 0)
                    {
                        Property prop = props[0];
                        if (prop != null)
                        {
                            // The dialog's create-new flag is passed on as the merge-layers flag.
                            // When it is false, the user must accept the CLB_MERGELAYERSMSG text,
                            // formatted with the markup path, or nothing is opened.
                            boolean mergeLayers = dlg.isCreateNew();
                            if (!mergeLayers)
                            {
                                String path = MarkupUtil.getMarkupPath(prop);
                                String msg = MessageFormat.format(Resources.loadDialogString("CLB_MERGELAYERSMSG"),
                                             new String[] { path });
                                if (!showConfirmDialog2(msg))
                                {
                                    return;
                                }
                            }
                            getFrame().getVueController().openMarkupInClbMode(prop, mergeLayers);
                        }
                    }
                }
            }
            else
            {
                openSelectedMarkups(getSelectedMarkups(getFrame(), this, findMarkupProperty()));
            }
        }
    }

    /**
     * Builds a new CSI_Markups property. It holds every GUI child first, then only those Markup
     * children whose CSI_DocName the policy allows for OpenMarkup. For example, with one GUI child
     * and Markup children "a" and "b" where only "a" passes, the result has two children: GUI,
     * then "a". Without a policy or a markup property, the input is returned unchanged, which may
     * be null.
     */
    private static Property buildSelectableMarkups(VueBean bean, Property markupProp)
    {
        MarkupPolicy policy = bean.getController().getMarkupPolicy(false);
        if (policy != null && markupProp != null)
        {
            Property[] exist = markupProp.getChildrenWithName("GUI");
            Property[] versions = markupProp.getChildrenWithName("Markup");

            ArrayList l = new ArrayList();
            if (exist != null)
            {
                for (int i=0; i < exist.length; i++)
                {
                    l.add(exist[i]);
                }
            }

            if (versions != null)
            {
                for (int i=0; i < versions.length; i++)
                {
                    // keep only the markups the policy allows to be opened
                    String device = versions[i].getSinglePropertyValue("CSI_DocName");
                    if (policy.isActionAllowed("OpenMarkup", device))
                    {
                        l.add(versions[i]);
                    }
                }
            }

            return new Property(
                "CSI_Markups",
                (String[]) null, (Property[]) l.toArray(new Property[l.size()]));
        }

        return markupProp;
    }

    /**
     * Edit rights are checked first. If a policy exists, SaveNewMarkup must also be allowed for an
     * empty device name; with no policy, the edit result alone decides.
     */
    private static boolean canSaveNewMarkup(VueBean bean, Property markup)
    {
        boolean canEdit = canEditMarkups(bean, markup);
        if (canEdit)
        {
            MarkupPolicy policy = bean.getController().getMarkupPolicy(false);
            if (policy != null)
            {
                canEdit = policy.isActionAllowed("SaveNewMarkup", "");
            }
        }

        return canEdit;
    }

    /**
     * Starts from whether the markup property is editable. For a package-file document it also
     * requires the controller to report the original URL as a writable local file. A null DocID or
     * a non-package document keeps the editable result unchanged.
     */
    private static boolean canEditMarkups(VueBean bean, Property markup)
    {
        boolean canEdit = MarkupUtil.isMarkupEditable(markup);
        if (canEdit)
        {
        	DocID docID = bean.getDocID();
        	if (docID != null && docID.isPackageFile())
        	{
        		//is the cache file not readonly?
        		if ( !bean.getController().isWriteableLocalFile( docID.getOriginalUrl() ) )
        		{
        			canEdit = false;
        		}
    		}
        }

        return canEdit;
    }

	/**
	 * Import path: the same selection dialog as Open, but it opens directly in browse mode, and
	 * only after modified markups have been handled.
	 */
	private void browseMarkups()
	{
	    if (saveModifiedMarkups2())
	    {
    	    openSelectedMarkups(showMarkupSelectionDialog(getFrame(), this, findMarkupProperty(), true));
    	}
	}

	/*
    *					Methods from interface MarkupActions
    */

    /***************************************************************************
	 * Delete the markups described by the given array of properties and
	 * return the new MARKUPS property.
	 *
	 * @param comp the component to display messages
	 *
	 * @param markupProps the array of a properties containing information
	 * on the markups to delete
	 *
	 * @param reinit whether to reload the markup property
	 */
    public Property deleteMarkups(Component comp, Property[] markupProps, boolean reinit)
    {
        deleteMarkups(comp, getPerformer(), markupProps);
        this.getMarkupBean().notifyMarkupChanged();

        return this.refreshMarkupProperty(reinit);
    }

	/**
	 * MarkupActions callback that passes the reinit flag straight to the performer.
	 */
	public Property getMarkupProperty(boolean reinit)
	{
	    return this.getPerformer().getMarkupProperty(reinit);
	}

	/**
	 * A null or empty array does nothing. Each markup needs a readable CSI_DocName and a
	 * confirmation; entries whose name lookup throws or gives null are skipped silently. The first
	 * delete the performer reports as failed shows a message and ends the loop, so later entries
	 * are not attempted.
	 */
	public static void deleteMarkups(Component comp, VueBean performer, Property[] markupProps)
    {
        if (markupProps != null && markupProps.length > 0)
        {
           	String docName = null;

            for (int i = 0; i < markupProps.length; i++)
            {
                docName = null;
                try
                {
                    docName = markupProps[i].getSinglePropertyValue("CSI_DocName");
                }
                catch (Exception ignore){}

                if (docName != null &&
                    MarkupUtil.confirmMessage(comp, "DELETE_MARKUP", docName))
                {
 		            Messages.debugMsg(10, "Deleting markup " + docName);
		            if (!performer.deleteMarkup(markupProps[i]))
		            {
    		            Messages.msg("Failed to delete markup " + docName);
    		            break;
    		        }
    		    }
            }
        }
    }

	/*
	    open the list of markups specified in the array
	 */
	private void openSelectedMarkups(Object[] selected)
	{
	    if (selected == null)
	    {
	        return;
	    }

        getFrame().removeAllChildFrames();
        if (getMarkupBean() != null)
        {
            getMarkupBean().clearAll();
        }

        // The casts rely on the array layout built by showMarkupSelectionDialog: markup properties
        // at index 0 and the selected document at index 1.
        Property[] markupProps = (Property[]) selected[0];
        Property rd = (Property) selected[1];

        if (markupProps.length == 0)
        {
            createMarkup();
        }
        else
        {
            getFrame().getVueController().openMarkups(markupProps, rd, true);
        }
	}

    private Property refreshMarkups()
    {
        // Refreshes the combo and returns the markup property as it was just before the refresh.
        return this.refreshMarkupProperty(false);
    }

	/**
	    update the markups combo
	 */
    private Property refreshMarkupProperty(boolean newProp)
    {
        // The property is read before the combo is updated; it is the return value whenever
        // newProp is false.
        Property markupProp = getPerformer().getMarkupProperty();
        markupsCombo.updateMarkups();
        if (newProp)
        {
            return getPerformer().getMarkupProperty(true);
        }

        return markupProp;
    }

    private String getPropertyValue(Property p, String key)
    {
        try
        {
            return p.getSinglePropertyValue(key);
        }
        catch (Exception e) {}

        return null;
    }

    private String getDocName(Property p)
    {
        return this.getPropertyValue(p, "CSI_DocName");
    }

    private boolean isReadOnly(Property p)
    {
        return "true".equalsIgnoreCase(this.getPropertyValue(p, "CSI_DocReadOnly"));
    }

    /**
     * Shows the consolidate dialog, preset from the profile flag and the GUI property and given
     * all current markups. On OK, each selected layer is copied into a fresh markup along with its
     * view state, coordinate systems and layer sets. Sign-off entities are removed and the result
     * is saved to the resolved property; a failed save deletes the new markup and shows
     * SAVE_FAILURE.
     */
    private void consolidateMarkups()
    {
        boolean openAsActive = getProfile().getBoolean(
                        "Markup Options", CONSOLIDATE_OPEN_AS_ACTIVE, true);

        ConsolidateMarkupsDialog dlg = new ConsolidateMarkupsDialog(getFrame());
        dlg.setModal(true);
        dlg.setOpenAsActive(openAsActive);
        // Captured before the consolidated markup exists, so the hide step further down touches
        // only the pre-existing markups.
        Markup[] origMarkups = getMarkupBean().getMarkups();
        Property guiProp = this.getGuiProperty();
        dlg.applyProperty(guiProp);
        if (guiProp != null)
        {
            // When a GUI property is present, the dialog's CSI_MarkupType value is set to
            // consolidated.
            dlg.setValue("CSI_MarkupType", "consolidated");
        }

        dlg.setMarkups(getMarkupBean().getMarkups());
        // Kept so the original active markup can be restored if the consolidated copy is
        // discarded.
        Markup origActive = getMarkupBean().getActiveMarkup();

        dlg.show();

	    if (dlg.getResult())
	    {
            Property prop = this.resolveMarkupProperty(dlg.toProperty());
            MarkupLayer[] layers = dlg.getSelectedLayers();

            // Nothing is created unless at least one layer was chosen and the dialog's property
            // resolved to a non-null value.
            if (layers != null && layers.length > 0 && prop != null)
            {
                Markup newMarkup = getMarkupBean().createMarkup();
                for (int i = 0; i < layers.length; i++)
                {
                    // Each copy is added to the new markup before its entities are reindexed with
                    // the source markup's name. That happens before copyLayerState, which reads
                    // the new layer's entities and its markup's user data.
                    MarkupLayer layer = layers[i].copy(newMarkup);
                    newMarkup.addLayer(layer);
                    layer.reIndexEntities(layers[i].getMarkup().getName());

                    copyLayerState(layers[i].getMarkup(), layer);
                }

                // Sign-off entities are removed from the consolidated markup before it is saved.
                removeSignOffEntities(newMarkup);

                boolean addNewEvent = true;

                if (!saveMarkupTo(newMarkup, prop))
                {
                    // Remove new markup if failed to write new output file
                    getMarkupBean().deleteMarkup(newMarkup);
                    Messages.debugMsg("Could not write output file for consolidation.");
                    MarkupUtil.showMessage(getPerformer(),
                        Resources.loadDialogString("SAVE_FAILURE"),
                        Resources.loadFrameString("JVUE_SHORTNAME"),
                        0);
                    return;
                }
                else
                {
                    // Open state 3 keeps the saved consolidated markup and hides every original
                    // markup. Any other state deletes the in-memory copy after the save and
                    // restores the original active markup. In both cases listeners receive a
                    // consolidation event saying whether the new markup was kept.
                    switch (dlg.getOpenState())
                    {
                        case 3:
                            // keep the consolidated markup and hide the original ones
                            addNewEvent = true;

                            for (int i = 0; i < origMarkups.length; i++)
                            {
                                origMarkups[i].setVisible(false);
                            }
                            // fire consolidation event to update visibility in model
                            fireConsolidationEvent(addNewEvent);

                            getMarkupBean().repaint();
                            break;
                        
                        default:
                            // don't make the markups invisible
                            addNewEvent = false;

                            getMarkupBean().deleteMarkup(newMarkup);
                            // reset active markup
                	        getMarkupBean().setActiveMarkup(origActive);
                	        // fire consolidation event to update visibility in model
                            fireConsolidationEvent(addNewEvent);
                            break;
                    }
                }

                // The kept or discarded outcome becomes the next default for open-as-active. It is
                // not written after a failed save, because that path returns earlier.
                WIN_INIENTRY inientry = new WIN_INIENTRY("Markup Options",
                    CONSOLIDATE_OPEN_AS_ACTIVE, addNewEvent);
                getProfile().add(inientry);
            }
        }
    }

    /**
     * Broadcasts a MarkupEvent with code 26 that carries addNewEvent as a Boolean, through the
     * bean's broadcaster.
     */
    private void fireConsolidationEvent(boolean addNewEvent)
    {
        // fire consolidation event to update visibility in model
        MarkupEvent con = new MarkupEvent(getMarkupBean(),
            26, new Boolean(addNewEvent));
        getMarkupBean().getMarkupBroadcaster().notifyListeners(con);
    }

    /**
    * Copy the ViewState, UserCoordSys and LayerSet information from the
    * source markup to the target layer and its markup
    *
    * @param source the markup with the information in its userdata
    * @param target the markup layer receiving the information
    */

    private void copyLayerState(Markup source, MarkupLayer target)
    {
        copyViewState(source, target);
        copyUserCoordSys(source, target);
        copyLayersetInfo(source, target.getMarkup());
    }

    /**
    * Copy the ViewState information from the first markup to the new one, which
    * should be an instance of MarkupLayer
    *
    * @param source the markup with ViewState in its userdata
    * @param target the markup layer with ViewState in its child
    */
    private void copyViewState(Markup source, MarkupLayer target)
    {
        // simply append these to the end of the target table
        ViewStateTable targetTable = (ViewStateTable)target.getMarkup().getUserData(VIEW_STATE_KEY);
        if (targetTable == null)
        {
            targetTable = new ViewStateTable();
            target.getMarkup().setUserData(VIEW_STATE_KEY, targetTable);
        }

        Messages.debugMsg("Copying ViewState information from " + source + " to " + target);

        ViewStateTable table = (ViewStateTable)source.getUserData(VIEW_STATE_KEY);
        if (table != null)
        {
            MarkupEntity[] entities = target.getEntities();
            for (int i = 0; i < entities.length; i++)
            {
                int index = targetTable.addState(table.getState(entities[i].getUserDataInteger(VIEW_STATE_KEY)));
                // update link in markup
                entities[i].setUserDataInteger(VIEW_STATE_KEY, index);
            }

            // remember the current state in both
            targetTable.rememberState(table.getCurrentState());

            // copy the imported files
            int pages[] = table.getPages();
            for (int i = 0; i < pages.length; i++)
            {
                PAN_CtlImportFile files[] = table.getImportedFiles(pages[i]);
                if (files != null)
                {
                    for (int j = 0; j < files.length; j++)
                    {
                        targetTable.addImportedFile(pages[i], files[j]);
                    }
                }
            }
        }
    }

    /**
    * Copy the UserCoordSys information from the first markup to the new one,
    * which should be an instance of MarkupLayer
    *
    * @param source the markup with UserCoordSys in its userdata
    * @param target the markup layer with UserCoordSys in its child
    */
    private void copyUserCoordSys(Markup source, MarkupLayer target)
    {
        // simply append these to the end of the target table
        Hashtable targetTable = (Hashtable) target.getMarkup().getUserData(USER_COORD_SYS_KEY);
        if (targetTable == null)
        {
            targetTable = new Hashtable();
            target.getMarkup().setUserData(USER_COORD_SYS_KEY, targetTable);
        }

        Messages.debugMsg("Copying ViewState information from " + source + " to " + target);

        Hashtable table = (Hashtable)source.getUserData(USER_COORD_SYS_KEY);
        if (table != null)
        {
            int counter = 1;

            MarkupEntity[] entities = target.getEntities();
            for (int i = 0; i < entities.length; i++)
            {
                int coordSysID = entities[i].getUserDataInteger(USER_COORD_SYS_KEY);
                int page = entities[i].getPage();
                CoordinateSystemTable coordSysTable =
                (CoordinateSystemTable) table.get(new Integer(page));
                if (coordSysTable != null)
                {
                    CoordinateSystemTable targetCoordSysTable =
                    (CoordinateSystemTable) targetTable.get(new Integer(page));
                    if (targetCoordSysTable == null)
                    {
                        targetCoordSysTable = new CoordinateSystemTable(page);
                        targetTable.put(new Integer(page), targetCoordSysTable);
                    }

                    CoordinateSystem[] systems = coordSysTable.getSystems();
                    for (int j = 0; j < systems.length; j++)
                    {
                        if (coordSysID == systems[j].getID())
                        {
                            CoordinateSystem sys = new CoordinateSystem(systems[j]);

                            // attempt to add the system. If it already exists,
                            // create a new id for it and add it
                            boolean createNewCoordSys = !targetCoordSysTable.addSystem(sys);
                            while (createNewCoordSys)
                            {
                                // create new id and try to add the system again
                                sys = new CoordinateSystem(counter++, systems[j]);
                                createNewCoordSys = !targetCoordSysTable.addSystem(sys);
                            }

                            // update id in target table entity
                            entities[i].setUserDataInteger(USER_COORD_SYS_KEY, sys.getID());
                            // The last system copied for a page becomes that page's active system.
                            targetCoordSysTable.setActiveId(sys.getID());
                        }
                    }
                }
            }
        }
    }

    /**
    * Copy the LayerSet information from the first markup to the second
    *
    * @param source the first markup with LayerSet in its userdata
    * @param target the second markup with LayerSet in its userdata
    */
    private void copyLayersetInfo(Markup source, Markup target)
    {
        Hashtable targetTable = (Hashtable)target.getUserData(USER_LAYERSET_KEY);
        if (targetTable == null)
        {
            targetTable = new Hashtable();
        }

        Messages.debugMsg("Copying LayerSet information from " + source + " to " + target);

        Hashtable table = (Hashtable)source.getUserData(USER_LAYERSET_KEY);
        if (table != null)
        {
    		Enumeration keys = table.keys();
    		while (keys.hasMoreElements())
    		{
    			Integer key = (Integer)keys.nextElement();
    			LayerSetUserData.LayerSetList sets = (LayerSetUserData.LayerSetList) table.get(key);
    			if (sets != null)
    			{
    				// check by page index
    				LayerSetUserData.LayerSetList targetSets = (LayerSetUserData.LayerSetList) targetTable.get(key);
    				if (targetSets == null)
    				{
    				    // A page missing in the target gets a new list named after the source
    				    // list.
    				    targetSets = new LayerSetUserData.LayerSetList(sets.getName());
    				    targetTable.put(key, targetSets);
    				}

					// check by name
				    for (int i = 0; i < sets.size(); i++)
				    {
    					boolean skip = false;
				        LayerSet set = (LayerSet) sets.elementAt(i);
                        for (int j = 0; j < targetSets.size(); j++)
                        {
                            LayerSet targetSet = (LayerSet) targetSets.elementAt(j);
                            if (set.getName().equals(targetSet.getName()))
                            {
                                skip = true;
                                break;
                            }
                        }

                        if (!skip)
                        {
                            targetSets.addElement(new LayerSet(set));
                        }
                    }
    			}
    		}

            target.setUserData(USER_LAYERSET_KEY, targetTable);
        }
    }

    /***************************************************************************
	    leave markup mode
	 */
    private void exitMarkupMode()
    {
        // Markup mode is turned off through the controller rather than on this action's own state.
        getFrame().getVueController().setMarkupMode(false);
    }

    private Property resolveMarkupProperty(Property prop)
    {
        // Turns the dialog's property into the one used as the save target for consolidation; a
        // null result stops consolidation before any markup is created.
        return MarkupUtil.resolveMarkupProperty(getPerformer(), prop);
    }

	/**
	 * Save the specified markup. A markup without a property
	 * is saved as a new markup.
	 *
	 * @param markup the markup to save
	 *
	 * @return true if successfully performed
	 */
    public boolean saveMarkup(Markup markup)
    {
    	if (markup.getProperty() == null)
    	{
    		return this.saveMarkupTo(markup, null);
    	}
    	else
    	{
	        return this.getFrame().getVueController().saveMarkup(this.getPerformer(), markup);
		}
    }

    /**
     * A null prop is passed for Save As and for markups without a property; consolidation passes
     * the resolved dialog property instead.
     */
    private boolean saveMarkupTo(Markup markup, Property prop)
    {
        return this.getFrame().getVueController().saveMarkup(this.getPerformer(), markup, prop);
    }

    private boolean exportMarkup2(Markup markup)
    {
        return getFrame().getVueController().exportMarkup(getPerformer(), markup);
    }

    private int countModifiedMarkups()
    {
        Markup[] markups = getMarkupBean().getMarkups();
        int modCount = 0;
        for (int i = 0; i < markups.length; i++)
        {
            if (markups[i].isModified())
            {
                modCount++;
            }
        }

        return modCount;
    }

    /**
     * Recomputes the menu when the view becomes active. Outside a collaboration session, New and
     * Consolidate need edit rights; in a session both are off. Consolidate and Set Active need
     * more than one markup, and both Exit choices are off in a session. Save state then comes from
     * updateEnabledState.
     */
    public void viewActivated()
    {
        super.viewActivated();

        MarkupBean bean = getMarkupBean();
        boolean multiple = false;
        boolean create = false;

        boolean inClb = isInClbSession();
        if (inClb)
        {
            create = false;
        }
        else
        {
            create = canEditMarkups(getPerformer(), this.findMarkupProperty());
        }

        if (bean != null)
        {
            Markup[] markups = getMarkupBean().getMarkups();
            multiple = markups != null && markups.length > 1;
        }

        setEnabledChoice(CHOICE_NEW, create);
        setEnabledChoice(CHOICE_CONSOLIDATE, create && multiple);
        setEnabledChoice(CHOICE_SET_ACTIVE, multiple);
        setEnabledChoice(CHOICE_EXIT, !inClb);
        setEnabledChoice(CHOICE_EXIT_RMB, !inClb);
        updateEnabledState();
    }

    /**
     * Save All is enabled when at least one markup passes canSaveMarkup, and Save when the active
     * one does; both stay false without a markup bean. It ends with setEnabledByCurrentState,
     * which sets Save again from the active markup and the session state.
     */
    private void updateEnabledState()
    {
        boolean saveAll = false;
        boolean save = false;

        MarkupBean bean = this.getMarkupBean();
        if (bean != null)
        {
            MarkupPolicy policy = this.getPerformer().getController().getMarkupPolicy(false);
            Markup[] markups = bean.getMarkups();
            Markup active = this.getMarkupBean().getActiveMarkup();

            saveAll = markups != null && markups.length > 0;
            if (saveAll)
            {
                // The flag is reused: it is reset, then set true at the first savable markup, and
                // the loop stops there.
                saveAll = false;
                for (int i=0; i < markups.length; i++)
                {
                    if (MarkupUtil.canSaveMarkup(markups[i], policy, this.getPerformer()))
                    {
                        saveAll = true;
                        break;
                    }
                }
            }

            save = MarkupUtil.canSaveMarkup(active, policy, this.getPerformer());
        }

        this.setEnabledChoice(CHOICE_SAVE_ALL, saveAll);
        this.setEnabledChoice(CHOICE_SAVE, save);

        this.setEnabledByCurrentState();
    }

    /*
    *               Actions based on MarkupEvents
    */
    public void onMarkupEvent(MarkupEvent event)
    {
        if (getMarkupBean() == null)
        {
            return;
        }

        switch (event.getEvent())
        {
            case 8:
            case 10:
            case 11:
            case 12:
                    markupsCombo.updateMarkups();

                    boolean one = false;
                    Markup[] markups = getMarkupBean().getMarkups();
                    // Visible markups are counted only when there are at least two markups; with
                    // one or none, both choices end up disabled.
                    if (markups != null && markups.length > 1)
                    {
                        int visCount = countVisibleMarkups(markups);
                        one = visCount > 1;
                    }

                    boolean edit = canEditMarkups(getPerformer(), this.findMarkupProperty());

                    // enable consolidate menu only if more than one visible markup
                    this.setEnabledChoice(CHOICE_CONSOLIDATE, edit & one);
                    this.setEnabledChoice(CHOICE_SET_ACTIVE, one);
                    break;

            default:
                break;
        }

        updateEnabledState();
    }

    /**
     * Counts visible markups that have at least one visible layer; each markup counts at most
     * once. Example: of three markups, one is hidden, one is visible with all layers hidden, and
     * one has a visible layer, so the result is 1.
     */
    private int countVisibleMarkups(Markup[] markups)
    {
        int count = 0;
        for (int i = 0; i < markups.length; i++)
        {
            Markup m = markups[i];
            if (!m.isVisible())
            {
                continue;
            }

            MarkupLayer[] mLayers = m.getLayers();
            for (int j = 0; j < mLayers.length; j++)
            {
                if (mLayers[j].isVisible())
                {
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    /***************************************************************************
        Actions based on ModelEvents
    */
    public void onModelEvent(VueModelEvent event)
    {
        switch (event.getType())
        {
            case 21:
            case 29:
                setEnabledByCurrentState();
                break;

            default: 
        }
    }

    protected int getFeature()
    {
        return 14;
    }

    /**
     * While a conflict operation runs, New, Consolidate, Set Active and Open are disabled;
     * onConflictOpPerformed turns them back on.
     */
    protected void onConflictOpPerforming(int op)
    {
        setEnabledChoice(CHOICE_NEW, false);
        setEnabledChoice(CHOICE_CONSOLIDATE, false);
        setEnabledChoice(CHOICE_SET_ACTIVE, false);
        setEnabledChoice(CHOICE_OPEN, false);
    }

    /**
     * Does nothing without a markup bean. Unlike onMarkupEvent, "one" here counts all markups, not
     * only visible ones, so two markups that are both hidden still enable Set Active.
     */
    protected void onConflictOpPerformed(int op)
    {
        MarkupBean bean = getMarkupBean();
        if (bean != null)
        {
            Markup[] markups = bean.getMarkups();
            boolean one = markups != null && markups.length > 1;
            boolean edit = canEditMarkups(getPerformer(), this.findMarkupProperty());
            this.setEnabledChoice(CHOICE_NEW, edit);
            this.setEnabledChoice(CHOICE_CONSOLIDATE, edit & one);
            this.setEnabledChoice(CHOICE_SET_ACTIVE, one);

            this.setEnabledByCurrentState();
        }
    }

    /*
        ViewEvents
    */
    public void onViewEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
            case 18:
            case 3020:
                boolean one = false;
                boolean edit = false;
                if (getMarkupBean() != null)
                {
                    Markup[] markups = getMarkupBean().getMarkups();
                    one = markups != null && markups.length > 1;
                    edit = one && canEditMarkups(getPerformer(), this.findMarkupProperty());
                }

                // enable consolidate menu only if more than one markup
                this.setEnabledChoice(CHOICE_CONSOLIDATE, edit);
                this.setEnabledChoice(CHOICE_SET_ACTIVE, one);

                break;

            case 3023:
                // without a markup bean this falls through to the default handling
                if (getMarkupBean() != null)
                {
                    setEnabledByCurrentState();
                    break;
                }

            default:
                super.onViewEvent(event);
            break;
        }
    }

    private boolean isInCollaborationSession()
    {
        // The session counts only when the performer has a collaboration bean that reports being
        // in session.
        CollaborationBean collab = getPerformer().getCollaborationBean();

        return collab != null && collab.isInSession();
    }

    /**
     * In a session, Open, Save As and Information are enabled only for the host, and Save needs
     * the host plus a savable active markup; New and Exit are left as they were. Outside a
     * session, Open needs a document ID, New needs edit rights, Save As needs a markup bean plus
     * canSaveNewMarkup, and Information and both Exit choices need a markup bean.
     */
    protected void setEnabledByCurrentState()
    {
        boolean session = false;
        CollaborationBean collaboration = getPerformer().getCollaborationBean();

        boolean canSave = false;
        if (getMarkupBean() != null)
        {
            MarkupPolicy policy = getPerformer().getController().getMarkupPolicy(false);
            canSave = MarkupUtil.canSaveMarkup(getMarkupBean().getActiveMarkup(), policy, getPerformer());
        }

        if (collaboration != null && collaboration.isInSession())
        {
            session = true;
            boolean host = collaboration.isHost();
            this.setEnabledChoice(CHOICE_OPEN, host);
            this.setEnabledChoice(CHOICE_SAVE, host & canSave);
            this.setEnabledChoice(CHOICE_SAVE_AS, host);
            this.setEnabledChoice(CHOICE_INFORMATION, host);           
        }

        if (!session)
        {
            Property markupProp = this.findMarkupProperty();
            VueBean bean = getPerformer();
            boolean edit = canEditMarkups(bean, markupProp);
            boolean hasMarkup = getMarkupBean() != null;

            // basic actions
            this.setEnabledChoice(CHOICE_OPEN, bean.getDocID() != null);
            this.setEnabledChoice(CHOICE_NEW, edit);
            this.setEnabledChoice(CHOICE_SAVE, canSave);

            // these need markups
            boolean canSaveNew = canSaveNewMarkup(bean, markupProp);

            this.setEnabledChoice(CHOICE_SAVE_AS, hasMarkup && canSaveNew);
            this.setEnabledChoice(CHOICE_INFORMATION, hasMarkup);

            // application anchored actions
            this.setEnabledChoice(CHOICE_EXIT, hasMarkup);
            this.setEnabledChoice(CHOICE_EXIT_RMB, hasMarkup);
        }
    }

    /**
     * Collaboration events 6, 7 and 15 re-evaluate the enabled choices for the new session state;
     * all other ids are ignored.
     */
    public void onCollaborationEvent(CollaborationEvent collaborationEvent)
    {
        int id = collaborationEvent.getEvent();
        switch (id)
        {
            case 6:
            case 7:
            case 15:
                // update the enabled choices for the new session state
                setEnabledByCurrentState();
                break;
        }
    }

    /**
     * Shows a confirm dialog titled with the short frame name, passing option type 0. It returns
     * true only when the option returned is 0.
     */
    private boolean showConfirmDialog2(String msg)
    {
        int option = GUIFactory.createOptionPane().showConfirmDialog(getPerformersGraphicSource(), msg, Resources.loadFrameString(
                                "JVUE_SHORTNAME"), 0);

        return option == 0;
    }

	/**
	 * MarkupActions lookup that delegates to the performer's controller, keyed by a property.
	 */
	public Property getProperty(Property key)
    {
        return this.getPerformer().getController().getProperty(key);
    }

	/**
	 * Same lookup, keyed by name.
	 */
	public Property getProperty(String key)
    {
        return this.getPerformer().getController().getProperty(key);
    }

    /**
     * Removes, through the markup bean, every entity that isSignOffEntity matches, layer by layer;
     * each layer's entity array is fetched before any of its entities is removed.
     */
    private void removeSignOffEntities(Markup markup)
    {
        MarkupLayer[] layers = markup.getLayers();
        for (int i = 0; i < layers.length; i++)
        {
            MarkupEntity[] entities = layers[i].getEntities();
            for (int j = 0; j < entities.length; j++)
            {
                if (isSignOffEntity(entities[j]))
                {
                    this.getMarkupBean().removeMarkupEntity(entities[j]);
                }
            }
        }
    }

    private boolean isSignOffEntity(MarkupEntity entity)
    {
        // Only MarkupEntityImpl instances whose full entity spec is a SignOffSpec count; any other
        // entity type is never treated as sign-off.
        if (entity instanceof MarkupEntityImpl && ((MarkupEntityImpl)entity).getFullEntitySpec() instanceof SignOffSpec)
        {
            return true;
        }

        return false;
    }
}

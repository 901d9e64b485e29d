package com.melsanor.vueframe;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.mrkaction.dialogs.ExportMarkupDialog;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueErrorState;

import java.text.MessageFormat;

/**
 * Reads the markup properties the server gives (the markup list with its GUI options, and the
 * property of each saved markup) and runs the dialogs of saving a markup.
 * <p>
 * A flag is a descendant property whose value is "true" or "false"; the name of a saved markup is
 * its {@link Property#CSI_DocName}.
 */
public final class AttributeSet2
{
    private static final String EXPORT = "EXPORT";

    private AttributeSet2()
    {
    }

    /**
     * Returns the value of the flag, or the default when the property or the flag is missing.
     */
    public static boolean getFlag(Property property, String name, boolean defaultValue)
    {
        Property flag = (property != null) ? property.getFirstChildWithName(name) : null;
        if (flag == null || flag.getValue() == null)
            return defaultValue;
        // Only "true" in any letter case reads as true after trimming; any other value, such as
        // "yes" or "1", gives false, not the default.
        return Boolean.valueOf(flag.getValue().trim()).booleanValue();
    }

    /**
     * True when the flag is present and set.
     */
    public static boolean hasFlag(Property property, String name)
    {
        return getFlag(property, name, false);
    }

    /**
     * Same as {@link #hasFlag(Property, String)}.
     */
    public static boolean isAttributeSet(Property property, String name)
    {
        return hasFlag(property, name);
    }

    /**
     * Same as {@link #getFlag(Property, String, boolean)}.
     */
    public static boolean getBooleanAttribute(Property property, String name, boolean defaultValue)
    {
        return getFlag(property, name, defaultValue);
    }

    /**
     * Returns the name of the saved markup, or the value of the property when it names none.
     */
    public static String getMarkupName(Property markupProperty)
    {
        if (markupProperty == null)
            return null;
        Property name = markupProperty.getFirstChildWithName(Property.CSI_DocName);
        // Without a CSI_DocName child, the property's own value serves as the name and may be
        // null.
        return (name != null) ? name.getValue() : markupProperty.getValue();
    }

    public static boolean isReadOnly(Property markupProperty)
    {
        return getFlag(markupProperty, Property.CSI_DocReadOnly, false);
    }

    /**
     * True for a markup not saved yet and for one whose property is not read-only.
     */
    public static boolean isMarkupWritable(Property markupProperty)
    {
        return !isReadOnly(markupProperty);
    }

    /**
     * Office documents take markups only when the profile enables them or in a collaboration
     * session; other documents always do.
     */
    public static boolean isMarkupSupported(VueBean bean)
    {
        int type = bean.getFileType();
        // Only file types 3 to 6 are checked; every other type takes markups.
        if (type != 3 && type != 4 && type != 5 && type != 6)
            return true;
        CollaborationBean clb = bean.getCollaborationBean();
        // A profile without the option counts as enabled, since the default is true.
        return bean.getProfile().getBoolean("Options", "EnableOfficeMarkups", true)
                || (clb != null && clb.isInSession());
    }

    /**
     * True when the markup has changes that the policy lets the user save: a new markup needs
     * "SaveNewMarkup", a saved one "EditMarkup".
     */
    public static boolean isMarkupModified(Markup markup, MarkupPolicy policy, VueBean bean)
    {
        // Unmodified or read-only markups never count as modified, even when there is no policy.
        if (markup == null || !markup.isModified() || markup.isReadOnly())
            return false;
        // Without a policy every change may be saved.
        if (policy == null)
            return true;
        Property property = markup.getProperty();
        // A markup without a property has not been saved yet.
        if (property == null)
            return policy.isActionAllowed("SaveNewMarkup", "");
        String name = getMarkupName(property);
        // The policy gets an empty name rather than null.
        return policy.isActionAllowed("EditMarkup", name != null ? name : "");
    }

    /**
     * Returns the GUI part of the markup property of the document, which defines the fields of the
     * save dialog, or null when the server gives none.
     */
    public static Property getDefaultSaveProperty(VueBean bean)
    {
        Property markups = bean.getMarkupProperty();
        return (markups != null) ? markups.getFirstChildWithName(Property.PROP_GUI) : null;
    }

    /**
     * Asks where and under which name to save the markup. Returns the save property, or null when
     * cancelled.
     */
    public static Property showSaveMarkupDialog(VueFrame frame, Markup markup, String titleKey, Property config)
    {
        return showExportMarkupDialog(frame, markup, titleKey, config, false);
    }

    /**
     * Same as {@link #showSaveMarkupDialog}; with exportAvailable the user can also export the
     * markup to a file, and the result is then an "EXPORT" property naming the file.
     */
    public static Property showExportMarkupDialog(VueFrame frame, Markup markup, String titleKey, Property config,
            boolean exportAvailable)
    {
        ExportMarkupDialog dialog = new ExportMarkupDialog(frame.getTopLevelParentFrame(), titleKey);
        dialog.setExportAvailable(exportAvailable);
        dialog.applyProperty(config);
        // The markup ID field starts with the markup's current name.
        if (markup != null && markup.getName() != null)
            dialog.setValue(Property.PROP_MARKUP_ID, markup.getName());
        dialog.setInfoValues(markup != null ? markup.getMarkupInformation() : null);
        dialog.show();
        if (!dialog.getResult())
            return null;
        // Information values are written back only when the user confirms; cancelling leaves the
        // markup as it was.
        if (markup != null && dialog.getInfoValues() != null)
            markup.setMarkupInformation(dialog.getInfoValues());
        return dialog.buildProperty();
    }

    /**
     * Completes a save property from the dialog for the server: the markup ID entered becomes the
     * document name when no other name was given.
     */
    public static Property resolveSaveProperty(VueBean bean, Property property)
    {
        // Export results name a file, not a markup, so they pass through unchanged.
        if (property == null || EXPORT.equals(property.getName()))
            return property;
        if (!property.hasChildWithName(Property.CSI_DocName)) {
            Property id = property.getFirstChildWithName(Property.PROP_MARKUP_ID);
            // A blank ID yields null, which the caller must treat as no usable save property. An
            // ID of "  m1 " becomes the name "m1".
            if (id == null || id.getValue() == null || id.getValue().trim().length() == 0)
                return null;
            property.addChildProperty(Property.CSI_DocName, id.getValue().trim());
        }
        return property;
    }

    /**
     * Asks whether to overwrite a markup that exists already. Returns FALSE when there is none,
     * TRUE when the user agrees and null when the user wants another name.
     */
    public static Boolean confirmOverwrite(VueBean bean, Property property)
    {
        // Exports and markups not yet on the server return FALSE without asking.
        if (property == null || EXPORT.equals(property.getName()) || !bean.markupExists(property))
            return Boolean.FALSE;
        String message = MessageFormat.format(Resources.loadDialogString("OVERWRITE_OUTPUT_FILE"),
                new Object[] { getMarkupName(property) });
        Object[] options = { Resources.loadDialogString("YES"), Resources.loadDialogString("NO") };
        int result = DialogStrings.showOptions(bean, message, Resources.loadFrameString("JVUE_SHORTNAME"), 0, 3,
                null, options, options[0]);
        // Any answer but the first option, including closing the dialog (-1), gives null and asks
        // for another name.
        return (result == 0) ? Boolean.TRUE : null;
    }

    public static void showMessageDialog(VueFrame frame, String message, String title, int messageType)
    {
        GUIFactory.createOptionPane().showMessageDialog(frame.getTopLevelParentFrame(), message, title, messageType);
    }

    /**
     * Tells the listeners of the bean that the markup could not be saved.
     */
    public static void onSaveFailed(VueBean bean, Property property)
    {
        VueErrorState error = new VueErrorState();
        error.push("MARKUP_CANNOT_SAVE");
        // property must not be null. For an export its value names the file.
        String name = EXPORT.equals(property.getName()) ? property.getValue() : getMarkupName(property);
        if (name != null)
            error.push(name);
        bean.notifyVueEvent(4, 9002, error);
    }
}

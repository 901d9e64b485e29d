package com.melsanor.vueframe;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.mrkaction.dialogs.ExportMarkupDialog;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.text.MessageFormat;

/**
 * The markup property helpers of {@link AttributeSet2} under the names the markup actions use,
 * and the markup information dialog.
 */
public final class MarkupUtil
{
    private MarkupUtil()
    {
    }

    public static boolean isPropertyTrue(Property property, String name)
    {
        return AttributeSet2.hasFlag(property, name);
    }

    public static boolean getBooleanProperty(Property property, String name, boolean defaultValue)
    {
        return AttributeSet2.getFlag(property, name, defaultValue);
    }

    public static boolean isMarkupEditable(Property markupProperty)
    {
        return AttributeSet2.isMarkupWritable(markupProperty);
    }

    /**
     * The save check is the modified state of the markup under the policy.
     */
    public static boolean canSaveMarkup(Markup markup, MarkupPolicy policy, VueBean bean)
    {
        return AttributeSet2.isMarkupModified(markup, policy, bean);
    }

    public static Property resolveMarkupProperty(VueBean bean, Property property)
    {
        return AttributeSet2.resolveSaveProperty(bean, property);
    }

    /**
     * Returns the location and name of a saved markup, for messages.
     */
    public static String getMarkupPath(Property markupProperty)
    {
        String name = AttributeSet2.getMarkupName(markupProperty);
        Property location = (markupProperty != null) ? markupProperty.getFirstChildWithName(Property.CSI_DocLocation) : null;
        // With no location, or an empty one, the result is the bare name. Otherwise the two are
        // joined with "/", so location "docs" and name "review" give "docs/review".
        if (location == null || location.getValue() == null || location.getValue().length() == 0)
            return name;
        return location.getValue() + "/" + name;
    }

    /**
     * Asks a yes/no question; the dialog text of the key takes the argument. True for yes.
     */
    public static boolean confirmMessage(Component parent, String key, String argument)
    {
        // The dialog string takes the argument as {0}. MessageFormat treats single quotes in it as
        // quoting.
        String message = MessageFormat.format(Resources.loadDialogString(key), new Object[] { argument });
        Object[] options = { Resources.loadDialogString("YES"), Resources.loadDialogString("NO") };
        // Yes is option 0, so any other result gives false.
        return DialogStrings.showOptions(parent, message, Resources.loadFrameString("JVUE_SHORTNAME"), 0, 3, null,
                options, options[0]) == 0;
    }

    public static void showMessage(VueBean bean, String message, String title, int messageType)
    {
        GUIFactory.createOptionPane().showMessageDialog(bean, message, title, messageType);
    }

    /**
     * Shows and lets the user edit the information of the markup (user, department, company,
     * location, telephone); a change marks the markup modified.
     */
    public static void showMarkupInfo(VueFrame frame, Markup markup, String titleKey, Property config)
    {
        ExportMarkupDialog dialog = new ExportMarkupDialog(frame.getTopLevelParentFrame(), titleKey);
        dialog.applyProperty(config);
        dialog.setInfoValues(markup.getMarkupInformation());
        dialog.show();
        // Cancel, or no values returned, leaves both the information and the modified flag
        // untouched.
        if (dialog.getResult() && dialog.getInfoValues() != null) {
            markup.setMarkupInformation(dialog.getInfoValues());
            markup.setModified(true);
        }
    }
}

/*
 * Builds toolbar controls for text formatting (bold, italic and underline toggles plus font-name
 * and font-size combo boxes) and keeps them in step with the font of the selected markup entities.
 * A user edit reaches actionPerformed, which builds a CFont from the controls' current state and
 * writes it both to the selected entities' spec and to the markup bean's default spec, so new
 * entities get it too. In the other direction, updateData, triggered by markup event 16, copies
 * the selected spec's font into the controls while muting their events. The controls are created
 * once, on the first toolbar context, from labels loaded in the constructor and the font list
 * fetched at register, and they are nulled when removed from a toolbar.
 */
package com.melsanor.mrkaction;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Toolbar controls for the font of the selected markup entities. The actual
 * font is stored in the MarkupEntitySpec.
 */
public class MrkActionFont extends MrkActionAbstractMenu implements MouseListener {

    /**
     * Null until addViewToContext first sees a toolbar and again after removeViewFromContext;
     * updateData checks fontNameCombo before touching them.
     */
    private CButton boldButton = null;
    private CButton italicButton = null;
    private CButton underlineButton = null;
    private CButton colorButton = null;
    private CComboBox fontNameCombo = null;
    private CComboBox fontSizeCombo = null;

    // Labels, tooltips and icon names loaded from the frame resources.
    private String fontNameLabel = null;
    private String fontSizeLabel = null;
    private String boldLabel = null;
    private String italicLabel = null;
    private String underlineLabel = null;
    private String boldIconName = null;
    private String italicIconName = null;
    private String underlineIconName = null;
    private String colorIconName = null;
    private String boldTooltip = null;
    private String italicTooltip = null;
    private String underlineTooltip = null;
    private String colorTooltip = null;

    /**
     * Filled at register and cleared at unregister; the name combo is built from whatever this
     * holds when the first toolbar is added.
     */
    private String[] fontNames = null;
    /**
     * Index 0, "8", is what resetSelections selects; other sizes can be typed because the size
     * combo is editable.
     */
    private String[] fontSizes = new String[]{"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};

    /**
     * Set while updateData loads the controls, so selection changes made in code do not write a
     * font back to the entities.
     */
    boolean suppressEvents = false;

    public MrkActionFont() {
        loadLabels();
    }

    @Override
    public void register() {
        super.register();
        fontNames = Graphics2DFactory.getFontList();
    }

    @Override
    public void unregister() {
        super.unregister();
        fontNames = null;
    }

    /**
     * The action is registered as listener before setupAbstractButton applies the label, tooltip
     * and icon.
     */
    private CButton createButton(String commandKey, String tooltip, String icon) {
        final CButton button = GUIFactory.createButton();
        button.addActionListener(this);
        setupAbstractButton(button, commandKey, tooltip, icon);
        return button;
    }

    private CComboBox createComboBox(Object[] items) {
        final CComboBox combo = GUIFactory.createComboBox(items);
        combo.addActionListener(this);
        return combo;
    }

    @Override
    public void addViewToContext(Object contextView, String contextName) {
        if (contextView instanceof CMenu) {

        }

        // Controls are built only when boldButton is still null, so later toolbars receive the
        // same component instances.
        if (contextView instanceof CToolBar) {
            if (boldButton == null) {
                registerContext(contextView);
                boldButton = createButton(boldLabel, boldTooltip, boldIconName);
                italicButton = createButton(italicLabel, italicTooltip, italicIconName);
                underlineButton = createButton(underlineLabel, underlineTooltip, underlineIconName);
                colorButton = createButton(null, colorTooltip, colorIconName);

                fontNameCombo = createComboBox(fontNames);
                fontSizeCombo = createComboBox(fontSizes);
                // Editable so a size outside the list can be typed; actionPerformed trims and
                // parses the text.
                fontSizeCombo.setEditable(true);

                // Minimum, preferred and maximum are all set to the same size, so toolbar layout
                // cannot stretch or shrink the combos.
                final Dimension fontNameDimension = new Dimension(110, 20);
                fontNameCombo.setMaximumSize(fontNameDimension);
                fontNameCombo.setPreferredSize(fontNameDimension);
                fontNameCombo.setMinimumSize(fontNameDimension);
                final Dimension fontSizeDimension = new Dimension(50, 20);
                fontSizeCombo.setMaximumSize(fontSizeDimension);
                fontSizeCombo.setPreferredSize(fontSizeDimension);
                fontSizeCombo.setMinimumSize(fontSizeDimension);
            }

            ((CToolBar) contextView).add(boldButton);
            ((CToolBar) contextView).add(italicButton);
            ((CToolBar) contextView).add(underlineButton);
            ((CToolBar) contextView).add(fontNameCombo);
            ((CToolBar) contextView).add(fontSizeCombo);
        }
    }

    private void resetSelections() {
        // Used when the selected spec has no font: the first font name, size "8" and all toggles
        // off.
        fontNameCombo.setSelectedIndex(0);
        fontSizeCombo.setSelectedIndex(0);
        setSelected(boldButton, false);
        setSelected(italicButton, false);
        setSelected(underlineButton, false);
        setSelected(colorButton, false);
    }

    @Override
    public void removeViewFromContext(Object contextView) {
        // Guarded by fontNameCombo, so removing twice, or before any toolbar was added, does
        // nothing.
        if (contextView instanceof CToolBar && fontNameCombo != null) {
            ((CToolBar) contextView).remove(fontNameCombo);
            fontNameCombo = null;
            ((CToolBar) contextView).remove(fontSizeCombo);
            fontSizeCombo = null;
            ((CToolBar) contextView).remove(boldButton);
            boldButton = null;
            ((CToolBar) contextView).remove(italicButton);
            italicButton = null;
            ((CToolBar) contextView).remove(underlineButton);
            underlineButton = null;
            ((CToolBar) contextView).remove(colorButton);
            colorButton = null;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    protected void setEnabled(boolean val) {
        // With no active markup layer everything is disabled whatever val says; with a null bean
        // val is used as given, and the colour button is always disabled.
        final MarkupBean markupBean = getMarkupBean();
        if (markupBean != null && markupBean.getActiveMarkupLayer() == null) {
            val = false;
        }
        setEnabled(fontNameCombo, val);
        setEnabled(fontSizeCombo, val);
        setEnabled(boldButton, val);
        setEnabled(italicButton, val);
        setEnabled(underlineButton, val);
        setEnabled(colorButton, false);  
    }
    
    private void loadLabels() {
        String name = null;

        // The name and size resources supply only their first part, used as the combo label.
        StringBuffer sb = Resources.loadFrameStringBuffer("MODIFY_FONT_NAME");
        fontNameLabel = Resources.nextPart(sb);
        sb = Resources.loadFrameStringBuffer("MODIFY_FONT_SIZE");
        fontSizeLabel = Resources.nextPart(sb);
        sb = Resources.loadFrameStringBuffer("MODIFY_FONT_BOLD");
        // Each resource holds parts in order name, tooltip and icon; the name labels the button.
        boldLabel = Resources.nextPart(sb);
        boldTooltip = Resources.nextPart(sb);
        boldIconName = Resources.nextPart(sb);
        sb = Resources.loadFrameStringBuffer("MODIFY_FONT_ITALIC");
        italicLabel = Resources.nextPart(sb);
        italicTooltip = Resources.nextPart(sb);
        italicIconName = Resources.nextPart(sb);
        sb = Resources.loadFrameStringBuffer("MODIFY_FONT_UNDERLINE");
        underlineLabel = Resources.nextPart(sb);
        underlineTooltip = Resources.nextPart(sb);
        underlineIconName = Resources.nextPart(sb);
        sb = Resources.loadFrameStringBuffer("MODIFY_FONT_COLOR");
        name = Resources.nextPart(sb);
        colorTooltip = Resources.nextPart(sb);
        colorIconName = Resources.nextPart(sb);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Drops events caused by updateData setting the controls.
        if (suppressEvents) {
            return;
        }

        Messages.debugMsg(100, "actionPerformed(" + e + ")" + e.getSource());

        // With nothing selected, no control change affects any font.
        final MarkupEntitySpec selectedEntitySpecs = getSelectedEntitySpec();
        if (selectedEntitySpecs == null) {
            return;
        }        
        Object source = e.getSource();

        // A clicked toggle flips its own state here first; the style below then reads all three
        // toggles, so one click keeps the other two settings.
        if (source == boldButton) {
            setSelected(boldButton, !boldButton.isSelected());
        } else if (source == italicButton) {
            setSelected(italicButton, !italicButton.isSelected());
        } else if (source == underlineButton) {
            setSelected(underlineButton, !underlineButton.isSelected());
        } else if (source == colorButton) {
            setSelected(colorButton, !colorButton.isSelected());
        }

        // style bits: 1 bold, 2 italic, 4 underline
        final int style = (boldButton.isSelected() ? 1 : 0)
                | (italicButton.isSelected() ? 2 : 0)
                | (underlineButton.isSelected() ? 4 : 0);

        final String fontName = (String) fontNameCombo.getCSelectedItem();

        // Zero means keep the current size; only an event from the size combo sets a new one. A
        // parsed value of 0 becomes 12, e.g. " 14 " trims and parses to 14, while a text that
        // parses to 0 gives 12.
        double fontSize = 0;
        if (source == fontSizeCombo) {
            final String sizeText = ((String) fontSizeCombo.getCSelectedItem()).trim();
            fontSize = StringUtil.parseIntSafe(sizeText);

            if (fontSize == 0) {
                fontSize = 12;
            }
        }

        CFont font = null;
        double width = 0;
        if (fontSize == 0) {
            // keep the size of the current font: its height; the width is that of the new name
            // and style, as the old width would cap a wider font to a smaller size
            CFont oldFont = getSelectedEntitySpec().getFont();
            // Example: old height 18 and bold clicked gives a font with the combo's name, style 1
            // and height 18; with no old font the height is 12. Width is passed as 0 in both
            // branches.
            font = Graphics2DFactory.createFont(fontName, style, width, oldFont == null ? 12 : oldFont.getHeight());
        } else {
            font = Graphics2DFactory.createFont(fontName, style, width, fontSize);
        }

        // The new font goes first to the selected entities through applyEntitySpec, and then to
        // the bean's default spec.
        selectedEntitySpecs.setFont(font);
        applyEntitySpec(selectedEntitySpecs);  
        // set the font in the markup so that newly created entities
        // will get this font.
        getMarkupBean().getMarkupEntitySpec().setFont(font);
        // In action mode 'A' the mode is set again with false, then updateData reloads the
        // controls from the selected spec.
        if (getMarkupBean().getActionMode() == 'A') {
            getMarkupBean().setActionMode('A', false);
            updateData();
        }
    }

    /**
     * Matching ignores case; with no match the current selection stays, and with several matches
     * the last one wins because the loop does not stop early.
     */
    private void selectFontName(String fontname) {
        if (fontNames != null) {
            for (int i = 0; i < fontNames.length; i++) {
                if (fontname.equalsIgnoreCase(fontNames[i])) {
                    fontNameCombo.setSelectedIndex(i);
                }
            }
        }
    }

    /**
     * Only the combos are detached while updateData sets them; the toggle buttons are set through
     * setSelected and are covered by suppressEvents alone.
     */
    private void removeListeners() {
        fontNameCombo.removeActionListener(this);
        fontSizeCombo.removeActionListener(this);
    }

    private void addListeners() {
        fontNameCombo.addActionListener(this);
        fontSizeCombo.addActionListener(this);
    }

    private void selectFontSize(int val) {
        // The caller passes a rounded height, e.g. 11.6 arrives as 12 and selects "12".
        final String str = new String("" + val);
        fontSizeCombo.setSelectedItem(str);
    }   

    @Override
    public void updateData() {
        // Nothing to show without a selected spec or before the toolbar controls exist.
        MarkupEntitySpec spec = getSelectedEntitySpec();
        if (spec == null || fontNameCombo == null) {
            return;
        }

        CFont font = spec.getFont();

        // Events are both suppressed and the combo listeners removed before any control changes,
        // and both are restored at the end.
        suppressEvents = true;
        removeListeners();

        if (font == null) {
            resetSelections();
        } else {
            selectFontName(font.getName());
            // Math.rint rounds halves to the even neighbour, so a height of 10.5 selects "10" and
            // 11.5 selects "12".
            selectFontSize((int) (Math.rint(font.getHeight())));

            if (boldButton != null) {
                setSelected(boldButton, font.isBold());
            }

            if (italicButton != null) {
                setSelected(italicButton, font.isItalic());
            }

            if (underlineButton != null) {
                setSelected(underlineButton, font.isUnderline());
            }
        }

        suppressEvents = false;
        addListeners();
    }

    @Override
    public void onMarkupEvent(MarkupEvent e) {
        super.onMarkupEvent(e);
        // Event 16 makes the controls reload the font of the current selection.
        if (e.getEvent() == 16) {
            updateData();
        }
    }

}

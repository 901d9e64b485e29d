/*
 * Provides a Swing form that edits one IntelliStampSpec's image file, optional stamp size with
 * units, resizable and read-only flags, font and attributes. setStamp copies the stamp into the
 * widgets, and commit later writes the widget values back to the stamp, reading the image file
 * bytes from disk when needed. Button and checkbox events go through actionPerformed, which ends
 * by calling the UpdateNotifier unless m_updateAllowed is false. That flag is false while setStamp
 * or clear fill the widgets, so loading a stamp or clearing the form does not report an edit.
 */
package com.melsanor.designer;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.markupbean.dialogs.MarkupFontDialog;
import com.melsanor.util.Messages;

import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds the stamp being edited in m_stamp and passes attribute handling to an optional
 * AttributePanel. Any method that copies values assumes initComponents has already created every
 * widget.
 */
public class StampInfoPanel extends JPanel implements ActionListener {
    /**
     * Unit choices shown in the units combo box, in display order; the codes are not contiguous
     * (for example index 3 holds code 5, labeled "cm"), so a code is matched to a combo index by
     * searching this array rather than by arithmetic.
     */
    private static UnitEntry[] UNITS = new UnitEntry[] {
            new UnitEntry(1, "in"),
            new UnitEntry(2, "mm"),
            new UnitEntry(4, "twips"),
            new UnitEntry(5, "cm"),
            new UnitEntry(6, "dm"),
            new UnitEntry(7, "m"),
            new UnitEntry(8, "Km"),
            new UnitEntry(9, "ft"),
            new UnitEntry(10, "yd"),
            new UnitEntry(11, "mi"),
            new UnitEntry(12, "mil"),
            new UnitEntry(14, "\u00b5"),
            new UnitEntry(15, "\u00b5in"), };

    /**
     * Index 0 selects the "in" entry with code 1; it is used when the text fields are blank, when
     * no unit is selected, and when a stamp's unit code is not found in UNITS.
     */
    private static int UNITS_DEFAULT_INDEX = 0;

    private JTextField m_ImageFileName;
    private JButton m_browseBtn;
    private JButton m_fontButton;
    private JLabel m_imgLabel;
    private JCheckBox m_readOnly;
    private JCheckBox m_resizable;
    private JTextField m_stampHeight;
    private JCheckBox m_stampSize;
    private JComboBox m_stampUnits;
    private JTextField m_stampWidth;
    /**
     * Created on the first Browse click and reused afterward, so later dialogs keep the same
     * chooser and its filter settings.
     */
    private JFileChooser m_filechooser = null;
    /**
     * The stamp being edited, or null when nothing is loaded; commit does nothing and the font
     * button returns early while it is null.
     */
    private IntelliStampSpec m_stamp = null;
    private AttributePanel m_attributes = null;
    /**
     * Receives edit notifications through updated(); when it is also a JFrame, it becomes the
     * owner of the font and file dialogs.
     */
    private final UpdateNotifier m_updater;
    /**
     * Gates updated(): setStamp and clear set it false around their widget changes and restore it
     * in a finally block, so an exception cannot leave notifications turned off.
     */
    private boolean m_updateAllowed = true;

    /**
     * Instantiates a new stamp info panel.
     * 
     * @param attrPanel
     *            the attr panel
     * @param updater
     *            the updater
     */
    public StampInfoPanel(AttributePanel attrPanel,
            UpdateNotifier updater) {
        super();

        m_updater = updater;
        m_attributes = attrPanel;

        // Must run first, because every later call here, including setEnabled, dereferences the
        // widgets it creates.
        initComponents();
        // Replaces the placeholder string model installed by initComponents with the UnitEntry
        // array, which commit depends on when it casts the selected item to UnitEntry.
        m_stampUnits.setModel(new DefaultComboBoxModel(UNITS));
        m_stampUnits.setSelectedIndex(UNITS_DEFAULT_INDEX);
        // The panel starts disabled until setStamp supplies a non-null stamp.
        setEnabled(false);
    }

    public void clear() {
        // Turns notifications off so resetting the widgets is not reported to the updater as a
        // user edit.
        m_updateAllowed = false;
        try {
            clearInternal();
        } finally {
            m_updateAllowed = true;
        }
    }

    /**
     * Resets every widget to its empty state, clears the attribute panel, and drops the stamp
     * reference, so a commit after this has no effect.
     */
    private void clearInternal() {
        m_stampSize.setSelected(true);
        m_readOnly.setSelected(false);
        m_ImageFileName.setText("");
        m_resizable.setSelected(false);
        m_stampWidth.setText("");
        m_stampHeight.setText("");
        // Index -1 leaves no unit selected; setSizeEnabled(true) or commit later falls back to
        // UNITS_DEFAULT_INDEX.
        m_stampUnits.setSelectedIndex(-1);

        // Clear the Stamp's Attributs
        if (m_attributes != null) {
            m_attributes.clear();
        }

        m_stamp = null;
    }

    /**
     * Sets the enabled.
     * 
     * @param enabled
     *            the new enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Passes the enabled state to each editing widget as well as the panel itself, because
        // disabling a JPanel does not disable its children.
        super.setEnabled(enabled);
        m_readOnly.setEnabled(enabled);
        m_ImageFileName.setEnabled(enabled);
        m_stampSize.setEnabled(enabled);
        if (m_attributes != null) {
            m_attributes.setEnabled(enabled);
        }
        // The size widgets are handled through setSizeEnabled so that enabling the panel also
        // fills blank size fields with default values.
        setSizeEnabled(enabled);

        m_fontButton.setEnabled(enabled);

        m_browseBtn.setEnabled(enabled);
    }

    /**
     * Sets the size enabled.
     * 
     * @param enabled
     *            the new size enabled
     */
    public void setSizeEnabled(boolean enabled) {
        // Enable or disable the checkbox m_resizable
        m_resizable.setEnabled(enabled);

        // The "use size" checkbox itself is left alone here; only the widgets it controls change
        // state.
        m_stampWidth.setEnabled(enabled);
        m_stampHeight.setEnabled(enabled);
        m_stampUnits.setEnabled(enabled);

        // Disabling leaves the current text and unit in place; enabling fills only the gaps, so
        // enabling with width "3" and a blank height gives 3 by 1.0 in the default unit.
        if (enabled) {
            if (m_stampWidth.getText().trim().length() == 0) {
                m_stampWidth.setText("1.0");
            }
            if (m_stampHeight.getText().trim().length() == 0) {
                m_stampHeight.setText("1.0");
            }
            // A selected index below zero means clear() removed the selection; choosing the
            // default keeps commit and the user from seeing an empty unit.
            if (m_stampUnits.getSelectedIndex() < 0) {
                m_stampUnits.setSelectedIndex(UNITS_DEFAULT_INDEX);
            }
        }
    }

    /**
     * Commit.
     */
    public void commit() {
        // Without a loaded stamp there is nothing to write back, so the call does nothing.
        if (m_stamp != null) {
            m_stamp.setEntityReadOnly(m_readOnly.isSelected());

            String oldImg = m_stamp.getMetafileName();
            String newImg = m_ImageFileName.getText();
            byte[] bytes = m_stamp.getMetafileData();

            // reload the data only when it is missing or the file name changed
            if (bytes == null || (oldImg != null && !oldImg.equals(newImg))) {
                m_stamp.setMetafileName(newImg);
                // The data is set to an empty array before the read, so if the file is missing or
                // the read throws, the stamp keeps the new name with empty data instead of the old
                // image bytes.
                m_stamp.setMetafileData(new byte[0]);

                try {
                    File file = new File(newImg);
                    if (file.exists()) {
                        // The buffer is sized to the whole file length and readFully fills it
                        // completely or throws, so the stored bytes are always the entire file.
                        bytes = new byte[(int) file.length()];
                        FileInputStream fi = new FileInputStream(file);
                        DataInputStream di = new DataInputStream(fi);
                        di.readFully(bytes);
                        fi.close();
                        m_stamp.setMetafileData(bytes);
                    }
                } catch (Exception ex) {
                    // Read failures are reported and swallowed, so commit still goes on to write
                    // size, flags and attributes.
                    Messages.error("failed to read metafile file", ex);
                }
            }

            // With "use size" checked, the parsed width and height and the chosen unit are stored
            // along with the fixed-size flag; when it is unchecked the size is cleared to null and
            // the fixed-size flag is left as it was.
            if (m_stampSize.isSelected()) {
                // The cast works because the constructor installed the UNITS model; a null
                // selection (for example after clear) falls back to the default unit.
                UnitEntry entry = ((UnitEntry) m_stampUnits.getSelectedItem());
                if (entry == null) {
                    entry = UNITS[UNITS_DEFAULT_INDEX];
                }
                m_stamp.setStampSize(getStampSize(), entry.getUnit());
                // The checkbox means resizable, so its inverse is stored: checked gives
                // setStampFixedSize(false).
                m_stamp.setStampFixedSize(!m_resizable.isSelected());
            } else {
                m_stamp.setStampSize(null,
                        UNITS[UNITS_DEFAULT_INDEX].getUnit());
            }

            if (m_attributes != null) {
                // The attribute panel commits first, so getAttributes then returns its edited
                // values rather than the ones loaded by setStamp.
                m_attributes.commit();
                m_stamp.setAttributes(m_attributes.getAttributes());
            }
        }
    }

    /**
     * Gets the stamp size.
     * 
     * @return the stamp size
     */
    public PAN_CtlPoint getStampSize() {
        // Both values start at 0 so that a field that does not parse yields 0.
        double width = 0;
        double height = 0;

        // Width is parsed before height, so a bad value stops parsing at that point: width "2.5"
        // with height "abc" gives (2.5, 0), while a bad width gives (0, 0) because height is never
        // read.
        try {
            width = Double.parseDouble(m_stampWidth.getText());
            height = Double.parseDouble(m_stampHeight.getText());
        } catch (NumberFormatException ex) {
            // keep the values parsed so far
        }
        // No range check is done, so negative or zero sizes typed by the user are passed on as
        // entered.
        return new PAN_CtlPoint(width, height);
    }

    /**
     * Sets the stamp shown in the panel without notifying the updater.
     * 
     * @param stamp
     *            the new selected stamp
     */
    public void setStamp(IntelliStampSpec stamp) {
        // Turns notifications off so filling the widgets from a stamp is not reported as an edit.
        m_updateAllowed = false;
        try {
            setStampInner(stamp);
        } finally {
            m_updateAllowed = true;
        }
    }

    /**
     * Sets the stamp.
     * 
     * @param stamp
     *            the new selected stamp
     */
    private void setStampInner(IntelliStampSpec stamp) {
        // The stamp is stored before branching, so the null branch clears the fields and then
        // leaves m_stamp null.
        m_stamp = stamp;
        if (m_stamp == null) {
            // A null stamp resets all widgets and disables the panel so nothing can be edited or
            // committed.
            clear();
            setEnabled(false);
        } else {
            setEnabled(true);

            // Enabling first fills blank size fields with defaults; the branches below then
            // overwrite them with the stamp's own values or disable them.
            m_ImageFileName.setText(m_stamp.getMetafileName());

            // A null size means the stamp has no size of its own, which maps to an unchecked "use
            // size" box.
            PAN_CtlPoint sz = m_stamp.getStampSize(null);
            if (sz != null) {
                m_stampSize.setSelected(true);
                setSizeEnabled(true);

                // String concatenation formats the doubles, so a width of 2 appears as "2.0" and
                // parses back unchanged in getStampSize.
                m_stampWidth.setText(sz.x + "");
                m_stampHeight.setText(sz.y + "");

                // Searches for the entry whose code equals the stamp's unit code, for example code
                // 9 gives index 7 ("ft"); an unknown code keeps the default index.
                int index = UNITS_DEFAULT_INDEX;
                for (int i = 0; i < UNITS.length; i++) {
                    if (UNITS[i].getUnit() == m_stamp.getStampSizeUnit()) {
                        index = i;
                        break;
                    }
                }
                m_stampUnits.setSelectedIndex(index);

                // The checkbox shows the inverse of the fixed-size flag, matching the inversion in
                // commit.
                m_resizable.setSelected(!m_stamp.isStampFixedSize());
            } else {
                m_stampSize.setSelected(false);
                // With no stored size the width, height, unit and resizable widgets are disabled
                // but keep their earlier text.
                setSizeEnabled(false);
            }

            m_readOnly.setSelected(m_stamp.isEntityReadOnly());

            // update the Attributes to show in the Attribute Panel
            if (m_attributes != null) {
                // Shows the stamp's attributes in the attribute panel, which commit reads back
                // later.
                m_attributes.setAttributes(m_stamp.getAttributes());
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Creates every widget; their positions are set by the GroupLayout at the end of this
        // method.
        m_readOnly = new javax.swing.JCheckBox();
        m_ImageFileName = new javax.swing.JTextField();
        m_browseBtn = new javax.swing.JButton();
        m_imgLabel = new javax.swing.JLabel();
        m_fontButton = new javax.swing.JButton();
        m_resizable = new javax.swing.JCheckBox();
        m_stampUnits = new javax.swing.JComboBox();
        m_stampHeight = new javax.swing.JTextField();
        m_stampWidth = new javax.swing.JTextField();
        m_stampSize = new javax.swing.JCheckBox();

        // Limits how far the panel can grow or shrink inside its container.
        setMaximumSize(new java.awt.Dimension(800, 240));
        setMinimumSize(new java.awt.Dimension(100, 40));
        setName("m_stampPanel"); // NOI18N

        // All visible labels come from the designer's resource map, so the text changes with the
        // loaded resources and not in this class.
        ResourceMap resourceMap = com.melsanor.designer.IntellistampDesigner
                .getResourceMap();
        m_readOnly
                .setText(resourceMap.getString("INTELLISTAMP_TRADITIONAL")); // NOI18N
        m_readOnly.setName("m_readOnly"); // NOI18N

        m_ImageFileName.setColumns(36);
        m_ImageFileName.setMaximumSize(null);
        m_ImageFileName.setName("m_ImageFileName"); // NOI18N
        // Pressing Enter in the file name field reaches actionPerformed, which matches no branch
        // but still calls updated().
        m_ImageFileName.addActionListener(this);

        m_browseBtn
                .setText(resourceMap.getString("INTELLISTAMP_BROWSE")); // NOI18N
        m_browseBtn.setToolTipText(resourceMap
                .getString("INTELLISTAMP_BROWSE")); // NOI18N
        m_browseBtn.setMinimumSize(new java.awt.Dimension(12, 23));
        m_browseBtn.setName("m_browseBtn"); // NOI18N
        m_browseBtn.setPreferredSize(new java.awt.Dimension(12, 23));
        m_browseBtn.addActionListener(this);

        m_imgLabel.setText(resourceMap.getString("INTELLISTAMP_IMAGEFILE")); // NOI18N
        m_imgLabel.setName("m_imgLabel"); // NOI18N

        m_fontButton.setText(resourceMap.getString("INTELLISTAMP_FONT"));
        m_fontButton.setName("m_fontButton"); // NOI18N
        m_fontButton.addActionListener(this);

        m_resizable.setText(resourceMap
                .getString("INTELLISTAMP_RESIZABLE")); // NOI18N
        // m_resizable and m_readOnly have no listeners, so toggling them changes the stamp only
        // when commit runs and does not notify the updater.
        m_resizable.setActionCommand(resourceMap.getString("INTELLISTAMP_RESIZABLE"));
        m_resizable.setName("m_resizable"); // NOI18N

        // Placeholder model that the constructor replaces with UNITS right after this method
        // returns.
        m_stampUnits.setModel(new javax.swing.DefaultComboBoxModel(
                new String[] { "Centimeter", "Inch" }));
        m_stampUnits.setMaximumSize(null);
        m_stampUnits.setMinimumSize(new java.awt.Dimension(48, 22));
        m_stampUnits.setName("m_stampUnits"); // NOI18N
        m_stampUnits.setPreferredSize(null);

        m_stampHeight.setColumns(10);
        m_stampHeight.setMaximumSize(null);
        m_stampHeight.setName("m_stampHeight"); // NOI18N

        m_stampWidth.setColumns(10);
        m_stampWidth.setName("m_stampWidth"); // NOI18N
        m_stampWidth.setPreferredSize(null);

        m_stampSize.setText(resourceMap
                .getString("INTELLISTAMP_ATTR_SIZE")); // NOI18N
        m_stampSize.setName("m_stampSize"); // NOI18N
        // Checking or unchecking "use size" goes to actionPerformed, which enables or disables the
        // size widgets.
        m_stampSize.addActionListener(this);

        // Lays the widgets out in three rows, as the vertical group below shows: label, file name
        // and Browse; the size checkbox, width, height and units; then resizable, read-only and
        // Font.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(m_resizable)
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addGroup(
                                                                        layout.createParallelGroup(
                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addGroup(
                                                                                        layout.createSequentialGroup()
                                                                                                .addContainerGap()
                                                                                                .addComponent(
                                                                                                        m_imgLabel))
                                                                                .addComponent(
                                                                                        m_stampSize,
                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                        56,
                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(
                                                                        layout.createParallelGroup(
                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addGroup(
                                                                                        layout.createSequentialGroup()
                                                                                                .addComponent(
                                                                                                        m_stampWidth,
                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                                .addPreferredGap(
                                                                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                                .addGroup(
                                                                                                        layout.createParallelGroup(
                                                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                                                .addComponent(
                                                                                                                        m_stampHeight,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                                                .addComponent(
                                                                                                                        m_readOnly))
                                                                                                .addPreferredGap(
                                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                        Short.MAX_VALUE)
                                                                                                .addGroup(
                                                                                                        layout.createParallelGroup(
                                                                                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                                                                                                .addComponent(
                                                                                                                        m_stampUnits,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                        164,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                                                .addComponent(
                                                                                                                        m_fontButton,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                        69,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)))
                                                                                .addGroup(
                                                                                        layout.createSequentialGroup()
                                                                                                .addComponent(
                                                                                                        m_ImageFileName,
                                                                                                        80,
                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                        Short.MAX_VALUE)
                                                                                                .addPreferredGap(
                                                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addComponent(
                                                                                                        m_browseBtn,
                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                        20,
                                                                                                        40))))).addContainerGap()));
        // Each row is baseline-aligned so the labels, fields and buttons in a row line up on their
        // text.
        layout.setVerticalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(
                                                        m_ImageFileName,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(m_imgLabel,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        27,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(m_browseBtn,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(m_stampSize,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        27,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(m_stampWidth,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(m_stampHeight,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(m_stampUnits,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(m_resizable)
                                                .addComponent(m_readOnly,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        27,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(m_fontButton))));
    }

    /**
     * Action performed.
     * 
     * @param e
     *            the e
     */
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Events are told apart by source; every branch that finishes normally falls through to
        // updated() at the end.
        if (e.getSource() == m_stampSize) {
            stampSizeChanged();

        } else if (e.getSource() == m_fontButton) {
            // Open the font dialog for intellistamp
            if (m_stamp == null) {
                // With no stamp loaded, the font cannot be applied, so the method returns without
                // notifying.
                return;
            }

            // Update the Intellistamp's font from the font dialog.
            JFrame owner = null;
            // The dialog gets an owner only when the updater is a JFrame; otherwise it is created
            // with a null owner.
            if (m_updater instanceof JFrame) {
                owner = (JFrame) m_updater;
            }
            MarkupFontDialog fontdialog = new MarkupFontDialog(owner);
            fontdialog.setSelectedFont(m_stamp.getFont());
            // The selected font is read once show() returns, and it starts as the stamp's current
            // font.
            fontdialog.show();
            CFont font = fontdialog.getSelectedFont();
            // A null result, such as from a cancelled dialog, leaves the font unchanged and skips
            // the update notification.
            if (font == null) {
                return;
            }
            m_stamp.setFont(font);

        } else if (e.getSource() == m_browseBtn) {
            // The chooser is built on the first click only, so its filters are set up a single
            // time.
            if (m_filechooser == null) {
                m_filechooser = new JFileChooser();
                m_filechooser.setFileFilter(new FileNameExtensionFilter("BMP",
                        "bmp"));
                // Each setFileFilter call replaces the active filter, so EMF, set last, is the
                // filter active when the chooser first opens.
                m_filechooser.setFileFilter(new FileNameExtensionFilter("WMF",
                        "wmf"));
                m_filechooser.setFileFilter(new FileNameExtensionFilter("EMF",
                        "emf"));
            }

            JFileChooser chooser = m_filechooser;
            JFrame owner = null;
            if (m_updater instanceof JFrame) {
                owner = (JFrame) m_updater;
            }
            // Any result other than approval, such as cancel or an error, returns without changing
            // the file name or notifying.
            int result = chooser.showOpenDialog(owner);

            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File bmpfile = chooser.getSelectedFile();
            // Only the field text changes here; the file is read from disk when commit sees the
            // new name.
            m_ImageFileName.setText(bmpfile.getAbsolutePath());
        }

        // Reached after a size toggle, an approved file choice, a font change, or Enter in the
        // file name field.
        updated();
    }

    /**
     * Stamp size changed.
     */
    private void stampSizeChanged() {
        // Follows the checkbox: checking it enables and fills any blank size fields, unchecking it
        // disables them.
        setSizeEnabled(this.m_stampSize.isSelected());
    }

    /**
     * Updated.
     */
    private void updated() {
        // Notifications are dropped while setStamp or clear are filling the widgets, and when no
        // updater was supplied.
        if (m_updateAllowed && m_updater != null) {
            m_updater.updated();
        }
    }

    /**
     * Pairs a unit code with its display label; instances are only created for the UNITS table.
     */
    private static class UnitEntry {
        /**
         * The code passed to setStampSize and compared with getStampSizeUnit.
         */
        private int unit;
        private String name;

        /**
         * Instantiates a new unit entry.
         * 
         * @param unit
         *            the unit
         * @param name
         *            the name
         */
        public UnitEntry(int unit, String name) {
            super();
            this.unit = unit;
            this.name = name;
        }

        /**
         * Gets the unit.
         * 
         * @return the unit
         */
        public int getUnit() {
            return unit;
        }

        /**
         * Gets the name.
         * 
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * To string.
         * 
         * @return the string
         */
        @Override
        public String toString() {
            // The combo box shows each entry through toString, so this label is the text the user
            // sees.
            return name;
        }
    }
}

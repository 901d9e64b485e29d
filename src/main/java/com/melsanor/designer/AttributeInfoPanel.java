/*
 * A Swing form for editing one DMSAttributeSpec: the permission bit flags, position, optional
 * constrained text size with alignment, default value and sample text. setAttrib copies an
 * attribute's values into the widgets, and commit writes the widget values back into the same
 * object. Editing events from the widgets go through updated(), which passes them to the
 * UpdateNotifier only while m_updateAllowed is true. That flag starts false and only clear() sets
 * it to true, so no notifications are sent until clear() has run at least once.
 */
package com.melsanor.designer;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.DMSAttributeSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Acts as the shared ActionListener for the hide, modify and write boxes, the default-value and
 * alignment combos and all text fields, so any of them can trigger a notification.
 */
public class AttributeInfoPanel extends JPanel implements ActionListener
{
   /**
    * The attribute being edited, or null. commit writes nothing while it is null.
    */
   private DMSAttributeSpec m_attrib = null;
   private JTextField m_attrPosX;
   private JTextField m_attrPosY;
   private JTextField m_attrWidth;
   private JTextField m_attrHeight;
   private JCheckBox m_attrTextConstrained;
   private JComboBox m_alignment;
   /**
    * Indexed by bit position, so the box at index i stands for the flag value 1 << i, e.g. index 3
    * is modify, value 8.
    */
   private JCheckBox [] m_perms = new JCheckBox[5];  // Array of perms

   private JCheckBox m_permHide;
   private JCheckBox m_permReadOnce;
   private JCheckBox m_permRead;
   private JCheckBox m_permModify;
   private JCheckBox m_permWrite;
   private JTextField m_sampleText;
   private JComboBox m_defaultValue;
   private JLabel defValLabel;
   private JLabel sampleTextlabel;
   private JLabel posLabel;
   private JLabel sizeLabel;
   private JLabel alignLabel;

   private JPanel m_permPanel;

   /**
    * Must match the position of "<not defined>" in the three-item model built in initComponents.
    */
   static final int DEFAULT_VALUE_DEFAULT = 2;  // index of "<not defined>" in the default value list


   /**
    * May be null; updated() checks for that before calling it.
    */
   private final UpdateNotifier m_updater;


   private boolean m_updateAllowed=false; // blocks update notifications while the fields are being cleared

   /**
    * Text fields fire an action event only on Enter, so losing focus also reports an edit. Field
    * initializers run before the constructor body, so this listener already exists when
    * initComponents registers it.
    */
   FocusListener m_focusListener = new FocusAdapter()
   {
      public void focusGained(FocusEvent focusEvent)
      {
      }
      // focusGained does nothing; only leaving a field counts as an edit.
      public void focusLost(FocusEvent focusEvent)
      {
         updated();
      }
   };

   public AttributeInfoPanel(UpdateNotifier uNote)
   {
      this.m_updater = uNote;
      // Must come before the array is filled, because the checkboxes are created in
      // initComponents; until then every entry is null.
      initComponents();
      // The order here must match the bit order used by setPermission and getPermission.
      m_perms[0] = m_permHide;
      m_perms[1] = m_permReadOnce;
      m_perms[2] = m_permRead;
      m_perms[3] = m_permModify;
      m_perms[4] = m_permWrite;
   }

   /**
    * Turns notifications off while the fields are reset, then turns them on for good. The finally
    * block does this even if clearing throws.
    */
   public void clear()
   {
      m_updateAllowed=false; // prevent updating until clear is finised
      try
      {
         clearInternal();
      }
      finally // update is enabled at end
      {
         m_updateAllowed=true;
      }
   }
   /**
    * Leaves the default-value combo and the enabled state of the widgets as they are; it resets
    * only the other inputs and drops the attribute reference.
    */
   private void clearInternal()
   {
      m_attrPosX.setText("");
      m_attrPosY.setText("");
      m_attrTextConstrained.setSelected(false);
      m_attrWidth.setText("");
      m_attrHeight.setText("");
      // Index -1 leaves the combo with no selection. commit later maps that to 0.
      m_alignment.setSelectedIndex(-1);
      m_sampleText.setText("");
      // 0 has no bits set, so all five permission boxes end up unchecked.
      setPermission(0);
      m_attrib = null;      
   }
   public void enablePerms(boolean enabled)
   {
      for (int np=0; np < m_perms.length; np++)
      {
         m_perms[np].setEnabled(enabled);
      }
   }
   /**
    * Overrides JPanel so that enabling or disabling the panel also reaches every input widget.
    * Labels are not changed.
    */
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      m_attrPosX.setEnabled(enabled);
      m_attrPosY.setEnabled(enabled);
      m_attrTextConstrained.setEnabled(enabled);
      setTextSizeEnabled(enabled);
      enablePerms(enabled);
      m_defaultValue.setEnabled(enabled);
      m_sampleText.setEnabled(enabled);
   }
   /**
    * Width, height and alignment are relevant only when the text is constrained, so they are
    * switched together.
    */
   public void setTextSizeEnabled(boolean enabled)
   {
      m_attrWidth.setEnabled(enabled);
      m_attrHeight.setEnabled(enabled);
      m_alignment.setEnabled(enabled);
   }
   /**
    * Maps each bit to one box: 1 hide, 2 read once, 4 read, 8 modify, 0x10 write. For example,
    * perm 0x0C checks read and modify, and bits above 0x10 are ignored.
    */
   public void setPermission(int perm)
   {
      m_permHide.setSelected((perm&1)!=0);
      m_permReadOnce.setSelected((perm &2)!=0);
      m_permRead.setSelected((perm &4)!=0);
      m_permModify.setSelected((perm &8)!=0);
      m_permWrite.setSelected((perm &0x10)!=0);
   }

   /**
    * Inverse of setPermission. For example, read and write checked gives 4 | 0x10 = 20.
    */
   public int getPermission()
   {
      int perm = 0;
      if (m_permHide.isSelected())
         perm |= 1;
      if (m_permReadOnce.isSelected())
         perm |= 2;
      if (m_permRead.isSelected())
         perm |= 4;
      if (m_permModify.isSelected())
         perm |= 8;
      if (m_permWrite.isSelected())
         perm |= 0x10;
      return perm;
   }

   private static double getDoubleValue(JTextField txt)
   {
      return getDoubleValue(txt, 0);
   }

   /**
    * An empty field or unparsable text such as "abc" throws NumberFormatException and yields def
    * instead. The one-argument form passes 0.
    */
   private static double getDoubleValue(JTextField txt, double def)
   {
      try
      {
         return Double.parseDouble(txt.getText());         
      }
      catch (NumberFormatException nfe)
      {
         return def;
      }
   }

   /**
    * The width field supplies x and the height field supplies y; an unparsable field becomes 0.
    */
   public PAN_CtlPoint getTextSize()
   {
      double x = getDoubleValue(m_attrWidth);
      double y = getDoubleValue(m_attrHeight);
      return new PAN_CtlPoint(x, y);
   }

   /**
    * Builds the point from the X and Y position fields, with 0 for any unparsable value.
    */
   public PAN_CtlPoint getTextPosition()
   {
      double x = getDoubleValue(m_attrPosX);
      double y = getDoubleValue(m_attrPosY);
      return new PAN_CtlPoint(x, y);
   }

   /**
    * Writes every widget value into the current attribute. With no attribute set it does nothing.
    */
   public void commit()
   {
      if (m_attrib!= null)  // make sure we can write info back
      {
         m_attrib.setPermissions(getPermission());
         m_attrib.setConstrained(m_attrTextConstrained.isSelected());
         // An unconstrained attribute stores a null text size, which is how setAttrib later
         // recognises it.
         if (m_attrTextConstrained.isSelected())
         {
            m_attrib.setTextSize(getTextSize());
         }
         else
         {
            m_attrib.setTextSize(null);
         }
         m_attrib.setLocation(getTextPosition());
         // Index -1 (nothing selected, as after clear) is stored as 0, the first entry "Top-Left".
         int align = m_alignment.getSelectedIndex();
         if (align < 0)
         {
            align=0;
         }
         m_attrib.setTextAlignment(align);
         // With no selection, "<not defined>" is stored, taken from the model by its fixed index.
         String def = (String) m_defaultValue.getSelectedItem();
         if (def == null)
            def = (String) m_defaultValue.getItemAt(DEFAULT_VALUE_DEFAULT);
         m_attrib.setDefaultValue(def);
         m_attrib.setValue(m_sampleText.getText());
      }
   }

   /**
    * Returns the attribute last passed to setAttrib, or null after clear.
    */
   public DMSAttributeSpec getAttrib()
   {
      return m_attrib;
   }
   /**
    * A non-null attribute loads its values into the widgets and enables editing; null clears and
    * disables the panel.
    */
   public void setAttrib(DMSAttributeSpec attr)
   {
      m_attrib = attr;

      if (attr != null)
      {
         boolean foundDef = false;
         // Must run before the size fields are disabled below, otherwise it would switch them back
         // on for an unconstrained attribute.
         this.setEnabled(true);  // make sure to reenable editing if data updated
         setPermission(attr.getPermissions());
         PAN_CtlPoint pos = attr.getLocation(null);
         // String concatenation turns the double into text, e.g. 1.5 becomes "1.5", which
         // getDoubleValue parses back.
         m_attrPosX.setText(pos.x+"");
         m_attrPosY.setText(pos.y+"");
         PAN_CtlPoint size = attr.getTextSize(null);
         // The stored alignment is used directly as the combo index, 0 to 8 in row order from
         // top-left.
         m_alignment.setSelectedIndex(attr.getTextAlignment());
         // A null text size means unconstrained: the box is unchecked and the size and alignment
         // widgets are disabled, though their old text stays.
         if (size != null)
         {
            m_attrTextConstrained.setSelected(true);
            m_attrWidth.setText(size.x+"");
            m_attrHeight.setText(size.y+"");
         }
         else
         {
            m_attrTextConstrained.setSelected(false);
            m_attrWidth.setEnabled(false);
            m_attrHeight.setEnabled(false);
            m_alignment.setEnabled(false);
         }
         // set proper value for default value combobox
         ComboBoxModel mod = m_defaultValue.getModel();
         // Looks for a model entry equal to the attribute's default value; the first match is
         // selected.
         for (int item=0; item< mod.getSize();item++)
         {
            Object ob = mod.getElementAt(item);
            if (ob != null && ob.equals(attr.getDefaultValue()))
            {
               foundDef = true;
               m_defaultValue.setSelectedIndex(item);
               break;
            }
         }
         // A default value that is missing or matches no entry shows as "<not defined>".
         if (!foundDef)
         {
            m_defaultValue.setSelectedIndex(DEFAULT_VALUE_DEFAULT);
         }

         // set sample text to current attrib value
         String value = attr.getValue();
         // The sample text field shows and edits the attribute's current value; commit writes it
         // back with setValue.
         m_sampleText.setText(value);
      }
      else
      {
         // clear() also turns notifications on, if they were not already on.
         clear();
         setEnabled(false);
      }
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
    private void initComponents()
    {
        m_permPanel = new javax.swing.JPanel();
        m_permHide = new javax.swing.JCheckBox();
        m_permReadOnce = new javax.swing.JCheckBox();
        m_permRead = new javax.swing.JCheckBox();
        m_permModify = new javax.swing.JCheckBox();
        m_permWrite = new javax.swing.JCheckBox();
        m_attrTextConstrained = new javax.swing.JCheckBox();
        defValLabel = new javax.swing.JLabel();
        sampleTextlabel = new javax.swing.JLabel();
        m_defaultValue = new javax.swing.JComboBox();
        m_sampleText = new javax.swing.JTextField();
        posLabel = new javax.swing.JLabel();
        m_attrPosX = new javax.swing.JTextField();
        m_attrPosY = new javax.swing.JTextField();
        m_attrWidth = new javax.swing.JTextField();
        m_attrHeight = new javax.swing.JTextField();
        sizeLabel = new javax.swing.JLabel();
        alignLabel = new javax.swing.JLabel();
        m_alignment = new javax.swing.JComboBox();

        setName("Form"); // NOI18N

        m_permPanel.setName("m_permPanel"); // NOI18N

        // Every visible label comes from this resource map by key; only the combo entries are
        // fixed in code.
        ResourceMap resourceMap = com.melsanor.designer.IntellistampDesigner.getResourceMap();
        m_permHide.setText(resourceMap.getString("INTELLISTAMP_PERM_HIDDEN")); // NOI18N
        m_permHide.setName("m_permHide"); // NOI18N
        // Hide, modify and write need no extra handling, so the panel's own actionPerformed just
        // reports the change.
        m_permHide.addActionListener(this);
        m_permPanel.add(m_permHide);

        m_permReadOnce.setText(resourceMap.getString("INTELLISTAMP_PERM_READONCE")); // NOI18N
        m_permReadOnce.setName("m_permReadOnce"); // NOI18N
        // A click on read once unchecks read, whether the click checked or unchecked read once, so
        // the two flags are never both set from the user interface.
        m_permReadOnce.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // read once and read are mutually exclusive
                m_permRead.setSelected(false);
                updated();
            }
        });
        m_permPanel.add(m_permReadOnce);

        m_permRead.setText(resourceMap.getString("INTELLISTAMP_PERM_READ")); // NOI18N
        m_permRead.setName("m_permRead"); // NOI18N
        // Mirror of the read-once handler: a click on read unchecks read once.
        m_permRead.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // read and read once are mutually exclusive
                m_permReadOnce.setSelected(false);
                updated();
            }
        });
        m_permPanel.add(m_permRead);

        m_permModify.setText(resourceMap.getString("INTELLISTAMP_PERM_MODIFY")); // NOI18N
        m_permModify.setName("m_permModify"); // NOI18N
        m_permModify.addActionListener(this);
        m_permPanel.add(m_permModify);

        m_permWrite.setText(resourceMap.getString("INTELLISTAMP_PERM_WRITE")); // NOI18N
        m_permWrite.setName("m_permWrite"); // NOI18N
        m_permWrite.addActionListener(this);
        m_permPanel.add(m_permWrite);

        m_attrTextConstrained.setText(resourceMap.getString("INTELLISTAMP_CONSTRAINED")); // NOI18N
        m_attrTextConstrained.setName("m_attrTextConstrained"); // NOI18N
        // Toggling the constraint enables or disables the size widgets and may fill in default
        // sizes.
        m_attrTextConstrained.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                textSizeChanged(evt);
            }
        });
        // The constraint box sits in the same row panel as the five permission boxes, but
        // enablePerms does not affect it.
        m_permPanel.add(m_attrTextConstrained);

        defValLabel.setText(resourceMap.getString("INTELLISTAMP_ATTR_DEFVALUE")); // NOI18N
        defValLabel.setName("defValLabel"); // NOI18N

        sampleTextlabel.setText(resourceMap.getString("INTELLISTAMP_ATTR_SAMPLE_TEXT")); // NOI18N
        sampleTextlabel.setName("sampleTextlabel"); // NOI18N

        // Fixed order; index 2 must stay "<not defined>" to match DEFAULT_VALUE_DEFAULT.
        m_defaultValue.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "$user", "$date", "<not defined>" }));
        m_defaultValue.setName("m_defaultValue"); // NOI18N
        m_defaultValue.addActionListener(this);

        m_sampleText.setMinimumSize(new java.awt.Dimension(20, 20));
        m_sampleText.setName("m_sampleText"); // NOI18N
        m_sampleText.setPreferredSize(new java.awt.Dimension(60, 20));
        m_sampleText.addActionListener(this);
        m_sampleText.addFocusListener(m_focusListener);

        posLabel.setText(resourceMap.getString("INTELLISTAMP_POSITION")); // NOI18N
        posLabel.setName("posLabel"); // NOI18N

        m_attrPosX.setColumns(8);
        m_attrPosX.setMinimumSize(new java.awt.Dimension(20, 20));
        m_attrPosX.setName("m_attrPosX"); // NOI18N
        m_attrPosX.addActionListener(this);
        m_attrPosX.addFocusListener(m_focusListener);

        m_attrPosY.setColumns(8);
        m_attrPosY.setMinimumSize(new java.awt.Dimension(20, 20));
        m_attrPosY.setName("m_attrPosY"); // NOI18N
        m_attrPosY.addActionListener(this);
        m_attrPosY.addFocusListener(m_focusListener);

        m_attrWidth.setColumns(8);
        m_attrWidth.setMinimumSize(new java.awt.Dimension(20, 20));
        m_attrWidth.setName("m_attrWidth"); // NOI18N
        m_attrWidth.addActionListener(this);
        m_attrWidth.addFocusListener(m_focusListener);

        m_attrHeight.setColumns(8);
        m_attrHeight.setMinimumSize(new java.awt.Dimension(20, 20));
        m_attrHeight.setName("m_attrHeight"); // NOI18N
        m_attrHeight.addActionListener(this);
        m_attrHeight.addFocusListener(m_focusListener);

        sizeLabel.setText(resourceMap.getString("INTELLISTAMP_SIZE")); // NOI18N
        sizeLabel.setName("sizeLabel"); // NOI18N

        alignLabel.setText(resourceMap.getString("INTELLISTAMP_ATTR_ALIGN")); // NOI18N
        alignLabel.setName("alignLabel"); // NOI18N

        // Nine entries, a 3×3 grid in row order; the selected index is what gets stored as the
        // text alignment.
        m_alignment.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Top-Left", "Top-Center", "Top-Right", "Center-Left", "Center-Center", "Center-Right", "Bottom-Left", "Bottom-Center", "Bottom-Right" }));
        m_alignment.setName("m_alignment"); // NOI18N
        m_alignment.addActionListener(this);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Permission row on top. Below it, the label column, then a column for X and width, then
        // one for Y and height. After an 18-pixel gap come the default-value and alignment labels
        // and combos, whose preferred width is 80 and which do not grow. The sample text row
        // stretches to the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(m_permPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER, true)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(posLabel)
                                .addComponent(sizeLabel))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(m_attrPosX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(m_attrWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(m_attrHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(m_attrPosY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGap(18, 18, 18)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(defValLabel)
                                .addComponent(alignLabel))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(m_alignment, GroupLayout.DEFAULT_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addComponent(m_defaultValue, GroupLayout.DEFAULT_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(sampleTextlabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(m_sampleText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
        );

        // The permission row has a fixed height of 33. The position row lines up with the default
        // value, the size row with the alignment, and sample text comes last, with spare height at
        // the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(m_permPanel, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(posLabel)
                        .addComponent(m_attrPosX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(m_attrPosY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(defValLabel)
                        .addComponent(m_defaultValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(sizeLabel)
                    .addComponent(m_attrHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(m_attrWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(alignLabel)
                    .addComponent(m_alignment, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(sampleTextlabel)
                    .addComponent(m_sampleText, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
/**
 * Every widget event ends here; it forwards only when notifications are on and a notifier exists.
 */
public void updated()
   {
      if (m_updateAllowed && m_updater != null)
         m_updater.updated();
   }
    /**
     * Checking the box enables the size widgets. An empty width or height field gets the starting
     * value 0.5 or 0.2, and an unselected alignment is taken from the current attribute.
     */
    private void textSizeChanged(ActionEvent evt)
    {
        if (m_attrTextConstrained.isSelected())
        {
            setTextSizeEnabled(true);
            // Reads the attribute field directly, so this line needs an attribute to be set when
            // alignment has no selection.
            if (m_alignment.getSelectedIndex() < 0)
                m_alignment.setSelectedIndex(m_attrib.getTextAlignment());
            if (m_attrWidth.getText().length() == 0)
            {
                m_attrWidth.setText("0.5");
            }
            if (m_attrHeight.getText().length() == 0)
            {
                m_attrHeight.setText("0.2");
            }
        }
        else
        {
            // Unchecking only disables the widgets; their values stay, and commit then stores a
            // null size.
            setTextSizeEnabled(false);
        }
        updated();
    }

    /**
     * Shared handler for all widgets registered with this; it only reports that something changed.
     */
    public void actionPerformed(ActionEvent e)
    {
        updated();
    }
}

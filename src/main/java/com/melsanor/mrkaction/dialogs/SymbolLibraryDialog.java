/*
 * A non-modal two-tab dialog that shows symbol libraries and lets the user drag a symbol out of it
 * to create that symbol. reloadLibraries reads the library properties and their icon data from the
 * performer, and populateLibraries builds one card of icon buttons per library, with maps from
 * library name to button tables and to file lists. The combo box picks the card and the button
 * table that mouse presses look symbols up in. A press, drag and release on a button moves a small
 * window with the cursor and, when the release is outside the dialog, calls createSymbol on the
 * action. The library tab's create, edit and delete buttons run a Job on the performer's root job
 * group, and a successful job reloads every library on the event thread.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.Job;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.mrkaction.MrkActionSymbol;
import com.melsanor.util.Compatible;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.CancelDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows the symbols of the symbol libraries, lets the user drag them out
 * of the dialog to create symbols and manages the libraries.
 */
public class SymbolLibraryDialog extends VueBasicDialog
  implements CListSelectionListener, MouseListener, MouseMotionListener
{
   private static final boolean DEBUG = false;

   /**
    * Receives createSymbol when a symbol is dropped outside the dialog, and supplies the frame
    * profile that isLibraryEditAllowed reads.
    */
   private MrkActionSymbol action = null;
   /**
    * Holds library names as plain strings, in the same sorted order as libList; its selection
    * picks the visible card and symbolList.
    */
   private CComboBox libCombo = GUIFactory.createComboBox();
   /**
    * Holds LibEntry objects; the library tab's edit and delete read the selected entry from here.
    */
   private CList libList = GUIFactory.createList();
   /**
    * Value labels returned by createLabelPairs; index i shows the value for key i of
    * SYMBOL_INFO_KEYS or LIBRARY_INFO_KEYS.
    */
   private CLabel [] symDesc = null, libDesc = null;
   private CPanel libDescription, symDescription;
   private CPanel symbolPanel;
   /**
    * Layout of symbolPanel; each card is registered under its library name, which
    * showSelectedLibrary passes to show.
    */
   private CardLayout symbolLayout = new CardLayout();
   /**
    * Maps each library name to its table from symbol button to symbol Property.
    */
   private Hashtable libraryList = new Hashtable();
   /**
    * Button table of the library currently shown; mousePressed looks up the pressed button here,
    * so it must follow the visible card.
    */
   private Hashtable symbolList = null;
   /**
    * Maps a library name to its distinct symbol file names; a library whose symbols have no
    * FilePath gets no entry.
    */
   private Hashtable m_libFiles = new Hashtable();

   private CRadioButton m_isotropicButton = null,
                        m_anisotropicButton = null;

   private CButton m_libCreateBtn = null,
                   m_libEditBtn = null,
                   m_libUpdateBtn = null,
                   m_libDeleteBtn = null;

   /**
    * Set only while showLoadingDialog(true) has the dialog open; the job's callback closes it
    * through this field.
    */
   private CancelDialog m_cancelDialog = null;
   /**
    * The job in flight, cleared by the job itself when it finishes or by cancelLoading.
    */
   private Job m_currentJob = null;

   /**
    * Order matches showSymbolDetails, which fills label 0 from FilePath, 1 from Name and 2 from
    * Description.
    */
   private static final String [] SYMBOL_INFO_KEYS = new String []
   {
      "SYMBOL_SOURCE_FILE",
      "SYMBOL_NAME",
      "SYMBOL_DESCRIPTION"
   };

   /**
    * Label i shows LibEntry.values[i], so each library property needs at least four values, in
    * this order.
    */
   private static final String [] LIBRARY_INFO_KEYS = new String []
   {
      "SYMBOL_LIB_NAME",
      "SYMBOL_LIB_DESCRIPTION",
      "SYMBOL_LIB_AUTHOR",
      "SYMBOL_LIB_KEYWORDS"
   };

   /**
    * buildDialog hides every button after index 0, so only "OK" is shown.
    */
   private static final String [] ACTION_BUTTON_KEYS = new String []
   {
      "OK", "SYMBOL_ADD", "SYMBOL_EDIT", "SYMBOL_UPDATE", "DELETE"
   };

   /**
    * buildLibraryButtons reads entries by index 0, 1 and 3, so the order of this array must stay.
    */
   private static final String [] LIBRARY_BUTTON_KEYS = new String []
   {
      "SYMBOL_LIB_CREATE",
      "SYMBOL_LIB_EDIT",
      "SYMBOL_LIB_UPDATE",
      "DELETE"
   };

   /**
    * One instance shared by both description panels.
    */
   private static final StackLayout DESCRIPTION_LAYOUT = new StackLayout(
      2, 4, 10, 10);
   /**
    * One instance shared by every library card; see SymbolLayout.
    */
   private final LayoutManager symbolPanelLayout = new SymbolLayout(10);

   /**
    * Sent as a child of each library property so the performer returns that library's icon data.
    */
   private static final Property SYMBOL_ICONS_PROPERTY = new Property(
      "SymbolIcons");

   private static final Property [] SYMBOL_ICON_PROPERTIES = new Property []
   {
      SYMBOL_ICONS_PROPERTY
   };

   /**
    * Fixed preferred size, 150 by 19, of each value label.
    */
   private static final Dimension LABEL_SIZE = new Dimension(150, 19);

   /**
    * Constructs a SymbolLibraryDialog.
    * @param window the window that launched this dialog
    * @param action the action that launched this dialog, used to create symbols.
    */
   public SymbolLibraryDialog(Window window, MrkActionSymbol action)
   {
      super(window, "SYMBOLS", ACTION_BUTTON_KEYS, null, true);
      this.action = action;
      // Non-modal, so the rest of the application stays usable while the dialog is open and
      // symbols can be dropped onto it.
      setModal(false);
   }

   //------------------------------------------
   // Dialog methods
   //------------------------------------------
   @Override
   protected void buildDialog()
   {
      // Must run first: it creates the action buttons fetched on the next line.
      super.buildDialog();
      CButton [] btns = getActionButtons();
      // Hide all but the "OK" button.
      for (int i = 1; i < btns.length; i++)
      {
         btns[i].setVisible(false);
      }

      // The titles are set by index, so the symbol panel must be added before the library panel.
      CTabbedPane tab = GUIFactory.createTabbedPane();
      addToCenter(tab);

      Insets insets = new Insets(5, 5, 5, 5);

      // First tab...
      CPanel panel = GUIFactory.createPanel();
      panel.setLayout(new BorderLayout(10, 10));
      panel.setBorder(GUIFactory.createEmptyBorder(insets));
      tab.add((Component) panel);
      tab.setTitleAt(0, getResource("SYMBOLS"));

      // Second tab...
      CPanel libPanel = GUIFactory.createPanel();
      libPanel.setLayout(new BorderLayout(10, 10));
      libPanel.setBorder(GUIFactory.createEmptyBorder(insets));
      tab.add((Component) libPanel);
      tab.setTitleAt(1, getResource("LIBRARIES"));

      // Both tabs must exist before reloadLibraries, because populateLibraries clears symbolPanel
      // and writes into symDesc and libDesc.
      buildSymbolTab(panel);
      buildLibraryTab(libPanel);
      setResizable(true);
      reloadLibraries();
   }

   /**
    * Builds the library combo, the scrollable card panel of symbol buttons, the scaling choice,
    * the icon with the dialog's primary buttons, and the selected-symbol labels.
    */
   private void buildSymbolTab(CPanel panel)
   {
      CPanel combo = GUIFactory.createPanel();
      combo.setLayout(new BorderLayout());
      panel.add((Component) combo, BorderLayout.CENTER);

      // --- Combo box at first...
      CPanel pane = buildBorderedPanel("SYMBOL_LIBRARY");
      pane.add((Component) libCombo);
      // The listener added here is removed and re-added by populateLibraries around each rebuild.
      libCombo.setMaximumRowCount(5);
      libCombo.addActionListener(this);
      combo.add((Component) pane, BorderLayout.BEFORE_FIRST_LINE);

      // --- scroller with actual drag-drop topics
      pane = GUIFactory.createPanel();
      // Kept in a field so populateLibraries can add one card per library to it.
      symbolPanel = pane;
      CPanel scroller = buildBorderedScrollable(pane, "DRAG_DROP_SYMBOL");
      pane.setLayout(symbolLayout);
      scroller.setPreferredSize(new Dimension(300, 200));
      CPanel tmp = GUIFactory.createPanel();
      tmp.setLayout(new BorderLayout());
      tmp.add((Component) scroller, BorderLayout.CENTER);

      CButtonGroup group = GUIFactory.createButtonGroup();
      m_isotropicButton = createScalingRadioButton("ISOTROPIC");
      m_anisotropicButton = createScalingRadioButton("ANISOTROPIC");
      group.add(m_isotropicButton);
      group.add(m_anisotropicButton);
      // Isotropic is the default; mouseReleased passes the isotropic button's state to
      // createSymbol.
      m_isotropicButton.setSelected(true);

      pane = buildBorderedPanel("SCALING");
      tmp.add((Component) pane, BorderLayout.AFTER_LAST_LINE);

      pane.setLayout(new StackLayout(2, 16, 4, 4));
      pane.add((Component) m_isotropicButton);
      pane.add((Component) m_anisotropicButton);

      combo.add((Component) tmp, BorderLayout.CENTER);
      //---------------------------------------------------------
      //--- single symbol panel with image and buttons...
      CPanel firstPanel = GUIFactory.createPanel();
      firstPanel.setLayout(new StackLayout(1, 1, 10, 10));
      addIconLabel(firstPanel, "SYMBOL_ICON");
      panel.add((Component) firstPanel, BorderLayout.AFTER_LINE_ENDS);

      // Moves the dialog's own primary button panel under the symbol icon, with a vertical stack
      // layout.
      CPanel btnContainer = getPrimaryButtonPanel();

      btnContainer.setLayout(new StackLayout(1, 1, 10, 10));
      firstPanel.add((Component) btnContainer);

      // ----------------------------------------------------------------
      // --- symbol description panel next...
      symDescription = buildBorderedPanel("SELECTED_SYMBOL");
      symDescription.setLayout(DESCRIPTION_LAYOUT);
      panel.add((Component) symDescription, BorderLayout.AFTER_LAST_LINE);
      symDesc = createLabelPairs(symDescription, SYMBOL_INFO_KEYS);
   }

   /**
    * Builds the list of libraries, the icon with the create, edit and delete buttons, and the
    * selected-library labels.
    */
   private void buildLibraryTab(CPanel panel)
   {
      panel.add((Component) buildBorderedScrollable(libList, "SYMBOL_LIBRARIES"),
                BorderLayout.CENTER);

      CPanel tmpPanel = GUIFactory.createPanel();
      tmpPanel.setLayout(new StackLayout(1, 1, 10, 10));
      addIconLabel(tmpPanel, "SYMBOL_LIBRARY_ICON");

      CPanel btnPanel = buildLibraryButtons();
      if(btnPanel != null)
      {
         btnPanel.setLayout(new StackLayout(1, 1, 10, 10));
         tmpPanel.add((Component) btnPanel);
      }
      panel.add((Component) tmpPanel, BorderLayout.AFTER_LINE_ENDS);

      libDescription = buildBorderedPanel("SELECTED_LIBRARY");
      libDescription.setLayout(DESCRIPTION_LAYOUT);
      libDesc = createLabelPairs(libDescription, LIBRARY_INFO_KEYS);

      // Selection changes drive valueChanged, which enables buttons and shows details.
      libList.addListSelectionListener(this);
      panel.add((Component) libDescription, BorderLayout.AFTER_LAST_LINE);
   }

   /**
    * Edit and delete start disabled; valueChanged enables them only when a row is selected and
    * library editing is allowed.
    */
   private CPanel buildLibraryButtons()
   {
      m_libCreateBtn = buildButton(LIBRARY_BUTTON_KEYS[0]);
      m_libEditBtn = buildButton(LIBRARY_BUTTON_KEYS[1]);
      m_libDeleteBtn = buildButton(LIBRARY_BUTTON_KEYS[3]);

      m_libCreateBtn.addActionListener(this);
      m_libEditBtn.addActionListener(this);
      m_libDeleteBtn.addActionListener(this);

      m_libEditBtn.setEnabled(false);
      m_libDeleteBtn.setEnabled(false);

      int space = 10;
      CPanel panel = GUIFactory.createPanel(new StackLayout(1,
         5, space, space));
      panel.add((Component) m_libCreateBtn);
      panel.add((Component) m_libEditBtn);
      panel.add((Component) m_libDeleteBtn);
      return panel;
   }

   /**
    * Uses the resource text for the key, falling back to the key itself when the lookup throws or
    * returns null; the action command equals the shown text.
    */
   private CRadioButton createScalingRadioButton(String key)
   {
      CRadioButton button = GUIFactory.createRadioButton();
      String value = key;
      try
      {
         value = getResource(key);
      }
      catch (Exception ex) {}
      if (value == null)
         value = key;
      button.setText(value);
      button.setActionCommand(value);
      return button;
   }

   //------------------------------------------
   // CListSelectionListener methods
   //------------------------------------------
   @Override
   public void valueChanged(EventObject event)
   {
      // When editing is not allowed the buttons keep the disabled state set in
      // buildLibraryButtons.
      if (isLibraryEditAllowed())
      {
         boolean selected = libList.getSelectedIndex() >= 0;
         m_libEditBtn.setEnabled(selected);
         m_libDeleteBtn.setEnabled(selected);
      }

      // With no selection the labels keep their previous text; only a selected entry updates them.
      LibEntry entry = (LibEntry)libList.getSelectedValue();
      if (entry != null)
      {
         showLibraryDetails(entry);
      }
   }

   /**
    * Adds a caption and an empty value label for each key, and returns the value labels in key
    * order.
    */
   private CLabel [] createLabelPairs(CPanel pane, String [] keys)
   {
      CLabel [] labels = new CLabel[keys.length];
      for (int i = 0; i < keys.length; i++)
      {
         labels[i] = createLabelPair(pane, keys[i]);
      }
      return labels;
   }

   /**
    * The caption comes from buildLabel(key); only the value label, with size LABEL_SIZE, is
    * returned for later updates.
    */
   private CLabel createLabelPair(CPanel pane, String key)
   {
      CLabel label, result = GUIFactory.createLabel();
      pane.add((Component) (label = buildLabel(key)));
      pane.add((Component) result);
      result.setPreferredSize(LABEL_SIZE);
      return result;
   }

   private void addIconLabel(CPanel pane, String iconKey)
   {
      CLabel label = GUIFactory.createLabel();
      // centered
      label.setCHorizontalAlignment(0);
      setLabelIcon(label, iconKey);
      pane.add((Component) label);
   }

   /**
    * Leaves the label without an icon when the key has no resource.
    */
   private void setLabelIcon(CLabel label, String key)
   {
      String resource = getResource(key);
      if (resource != null)
         label.setIcon(IconCache.loadIcon(resource));
   }

   /**
    * Each library name gets its own property request carrying the SymbolIcons child, and the
    * answer is stored at the same index, so iconData[i] belongs to libNames[i].
    */
   private void reloadLibraries()
   {
      Property libraries = getPerformer().
         getProperty("CSI_SymbolLibraries");
      Property[] libNames = libraries.getChildrenWithName("SymbolLibrary");
      Object[] iconData = null;

      // With no libraries both arrays stay null, and populateLibraries then clears everything and
      // shows blank details.
      if(libNames != null)
      {
         iconData = new Object[libNames.length];
         for(int i = 0; i < iconData.length; i++)
         {
            Property property = createLibraryProperty(libNames[i].getValue());
            iconData[i] = getPerformer().getPropertyObject(property);
         }
      }

      populateLibraries(libNames, iconData);
   }

   private final Property createLibraryProperty(String libName)
   {
      return new Property("SymbolLibrary", libName, SYMBOL_ICON_PROPERTIES);
   }

   private void loadLibraries(Property libraries, Object[] iconData)
   {
      populateLibraries(libraries.getChildren(), iconData);
   }

   /**
    * Rebuilds the combo, the cards, the button tables, the file lists and the library list from
    * scratch; the combo listener is off during the rebuild so removing and adding items cannot
    * call showSelectedLibrary on half-built state.
    */
   private void populateLibraries(Property[] libs, Object[] iconData)
   {
      libCombo.removeActionListener(this);
      libCombo.removeAllItems();
      libraryList.clear();
      symbolList = null;
      showSymbolDetails((Property)null);
      // Removing the old cards drops every old symbol button; validate relays the empty panel at
      // once.
      symbolPanel.removeAll();
      symbolPanel.invalidate();
      symbolPanel.validate();
      m_libFiles.clear();
      Vector vec = new Vector();

      if (libs != null)
      {
         for (int i = 0; i < libs.length; i++)
         {
            // Entry 0 is the library name and keys the card, the combo item and both maps; the
            // whole array backs LibEntry.
            String[]libAttrStrings = libs[i].getValues();
            String libName = libAttrStrings[0];

            CPanel panel = GUIFactory.createPanel();
            vec.addElement(new LibEntry(libAttrStrings));

            //---------------------
            Property [] symbols = libs[i].getChildren();
            panel.setLayout(symbolPanelLayout);
            // Icon data is matched to libraries by index, as built in reloadLibraries.
            Hashtable table = createSymbolButtons(panel,
                                                  symbols,
                                                  iconData[i]);
            symbolPanel.add((Component) panel, libName);
            libraryList.put(libName, table);
            String [] files = collectLibraryFiles(symbols);
            if(files != null)
            {
               m_libFiles.put(libName, files);
            }

            // This is the first library in property order; showSelectedLibrary below replaces it
            // with the table of the name the combo reports as selected.
            if (symbolList == null)
            {
               // Initialize with first symbols
               symbolList = table;
            }
            //---------------------
         }
      }
      // Sorts the entries before they fill the combo and the list, so both show the same order.
      Util.sort(vec, "QuickSort", vec.size());

      // Add to the combo maintaining sort order
      for (int i = 0; i < vec.size(); i++)
         libCombo.addItem(vec.elementAt(i).toString());

      // When entries exist, the first sorted entry's details are shown and the card follows
      // whatever name the combo reports as selected.
      libList.setListData(vec);
      if (vec.size() > 0)
      {
         showLibraryDetails((LibEntry)vec.elementAt(0));
         showSelectedLibrary();
      }
      else
         showLibraryDetails((LibEntry)null);

      // Re-enabled only after the combo is complete, so later user choices reach dialogAction.
      libCombo.addActionListener(this);
   }

   /**
    * Collects each symbol's first FilePath reduced to a file name, once per name; paths
    * "C:\a\x.bmp" and "/b/x.bmp" both give "x.bmp", which is kept once. Returns null when there
    * are no symbols or none has a FilePath.
    */
   private String [] collectLibraryFiles(Property [] symbols)
   {
      if(symbols == null || symbols.length == 0)
         return null;

      Vector files = new Vector();
      Property [] propList;

      for(int i = 0; i < symbols.length; i++)
      {
         String fileName = null;

         if( (propList = symbols[i].getChildrenWithName("FilePath")) != null &&
            propList.length > 0)
         {
            fileName = propList[0].getValue();
         }

         if(fileName != null)
         {
            String file = fileNameOf(fileName);

            if(!files.contains(file))
            {
               files.addElement(file);
            }
         }
      }

      if(files.size() == 0)
         return null;

      String [] result = new String[files.size()];
      files.copyInto(result);
      return result;
   }

   /**
    * Returns null for null data or when reading throws IOException, so the caller falls back to a
    * text button.
    */
   private Image decodeImage(byte[] data)
   {
      if(data == null)
         return null;

      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      ConvertedInputStream in = new ConvertedInputStream(byteIn);
      DibImage image = new DibImage();

      try
      {
         image.readWithFlags(in, false, true);
         return image.getImage();
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Buttons are made only when iconData is a byte[][]; otherwise the card stays empty and the
    * table is empty. Icons pair with symbols by index up to the shorter array, so 5 symbols with 3
    * icons give 3 buttons.
    */
   private Hashtable createSymbolButtons(CPanel pane,
                                         Property[] symbols,
                                         Object iconData)
   {
      Hashtable result = new Hashtable();
      // Create a button per symbol and map the button to the symbol's
      // property...
      if (iconData instanceof byte[][])
      {
         byte[][]iconImages = (byte[][])iconData;

         for (int i = 0; (i < iconImages.length) && (i < symbols.length); i++)
         {
            CButton button = GUIFactory.createButton();
            Image image = decodeImage(iconImages[i]);
            if (image != null)
            {
               button.setIcon(GUIFactory.createImageIcon(image));
            }
            else
            {
               button.setText("No image");
            }

            // Each button gets both listeners, so press, drag and release on it reach this dialog.
            button.addMouseListener(this);
            ((Component) button).addMouseMotionListener(this);
            pane.add((Component) button);
            // Keyed by the button object, which is exactly what mousePressed receives as the event
            // source.
            result.put(button, symbols[i]);
         }
      }
      return result;
   }

   /**
    * A null entry blanks every label; otherwise label i gets values[i].
    */
   private void showLibraryDetails(LibEntry entry)
   {
      for (int i = 0; i < libDesc.length; i++)
      {
         libDesc[i].setText(entry != null ? entry.values[i] : "");
      }
      libDescription.invalidate();
      libDescription.validate();
   }

   /**
    * Uses the first child named propName, or an empty string if there is none; FilePath values are
    * reduced to the file name.
    */
   private void setLabelFromProperty(Property property, CLabel label,
                                     String propName)
   {
      Property [] list;
      String text = "";
      if( (list = property.getChildrenWithName(propName)) != null &&
         list.length > 0)
      {
         text = list[0].getValue();
      }

      if(text != null && propName.equals("FilePath"))
      {
         text = fileNameOf(text);
      }
      label.setText(text);
   }

   /**
    * A backslash is searched first and a slash only when there is none, so "C:\lib\a.bmp" gives
    * "a.bmp" and "a/b\c" gives "c". A path ending in its separator, such as "dir\", comes back
    * whole.
    */
   private String fileNameOf(String path)
   {
      int index = path.lastIndexOf('\\');
      if (index < 0)
      {
         index = path.lastIndexOf('/');
      }
      if (index >= 0 && (index + 1) < path.length())
      {
         return path.substring(index + 1, path.length());
      }
      return path;
   }

   /**
    * The null case only blanks the three labels and skips the revalidation done for a real symbol.
    */
   private void showSymbolDetails(Property symbol)
   {
      if (symbol == null)
      {
         symDesc[0].setText("");
         symDesc[1].setText("");
         symDesc[2].setText("");
         return;
      }

      setLabelFromProperty(symbol, symDesc[0], "FilePath");
      setLabelFromProperty(symbol, symDesc[1], "Name");
      setLabelFromProperty(symbol, symDesc[2], "Description");
      symDescription.invalidate();
      symDescription.validate();
   }

   /**
    * Returns null when nothing is selected or the item is not a String.
    */
   private String getSelectedLibraryName()
   {
      String result = null;
      Object item = libCombo.getCSelectedItem();
      if (item instanceof String)
         result = (String)item;
      return result;
   }

   /**
    * Switches the visible card and symbolList together, so a press always looks up buttons of the
    * card on screen; with no selection nothing changes.
    */
   private void showSelectedLibrary()
   {
      String libName = getSelectedLibraryName();
      if (libName != null)
      {
         symbolLayout.show((Container) symbolPanel, libName);
         if (libraryList != null)
            symbolList = (Hashtable)libraryList.get(libName);
         else
            symbolList = null;
         repaint();
      }
   }

   /**
    * Method called when an action occurs in the dialog (usually button presses).
    */
   @Override
   protected void dialogAction(ActionEvent action)
   {
      // getResult is read right after show returns, so the request is only built once the user has
      // finished in the second dialog.
      Object source = action.getSource();
      if (source == libCombo)
      {
         showSelectedLibrary();
      }
      else if(source == m_libCreateBtn)
      {
         // mode 0: create a library
         SymbolLibraryDialog2 createLibDialog = new SymbolLibraryDialog2(this,
            0);
         createLibDialog.setExistingNames(m_libFiles);
         createLibDialog.show();

         if(createLibDialog.getResult())
         {
            SymbolLibraryRequest request = createLibDialog.buildRequest();
            // Create is the only action that also opens the loading dialog, which the job's
            // callback closes.
            runLibraryJob("Create Symbol Library", request, true);
            showLoadingDialog(true);
         }
      }
      else if(source == m_libEditBtn)
      {
         LibEntry entry = (LibEntry)libList.getSelectedValue();
         if(entry != null)
         { // mode 1: edit an existing library
            SymbolLibraryDialog2 editLibDialog = new SymbolLibraryDialog2(this,
               1);
            editLibDialog.setExistingNames(m_libFiles);
            // Passes the library's known files (null if it has none) and its four values: name,
            // description, author and keywords.
            editLibDialog.addFiles((String[])m_libFiles.get(entry.values[0]),
               entry.values[0], entry.values[1], entry.values[2],
               entry.values[3]);
            editLibDialog.show();

            if(editLibDialog.getResult())
            {
               SymbolLibraryRequest request = editLibDialog.buildRequest();
               runLibraryJob("Edit Symbol Library", request, false);
            }
         }
      }
      else if(source == m_libDeleteBtn)
      {
         LibEntry entry = (LibEntry)libList.getSelectedValue();
         if(entry != null)
         {
            // action 3: delete the library
            SymbolLibraryRequest request = new SymbolLibraryRequest(
               entry.toString(), "", "", "",
               3, null);
            runLibraryJob("Delete Symbol Library", request, false);
         }
      }
   }

   private void runLibraryJob(String name, final SymbolLibraryRequest request,
                              final boolean isLoading)
   {
      // The job runs on the performer's job group. It clears m_currentJob when done so that a
      // later cancel finds nothing to cancel. After a success it reloads all libraries on the
      // event thread, and then for create (0) and edit (1) it reselects the named library,
      // because the reload put the selection back to the first entry.
      m_currentJob = new Job(name)
      {
         @Override
         public void doWork()
         {
            // Runs on the job's thread, outside the event thread.
            final boolean result = SymbolLibraryDialog.this.getPerformer().getController().
               processSymbolLibrary(request, null);
            m_currentJob = null;

            // The dialog, combo, list and tables are Swing state, so they are closed and rebuilt
            // on the event thread.
            GUIFactory.getUtilities().invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  if(isLoading)
                  {
                     showLoadingDialog(false);
                  }

                  if(result)
                  {
                     reloadLibraries();

                     int action = request.getAction();

                     // actions 0 and 1 leave a library that gets selected
                     if(action == 0 ||
                        action == 1)
                     {
                        String libName = request.getLibraryName();
                        int libIndex = -1;

                        // --- looking for the library in Library List
                        Object [] list = libList.getValues();
                        if(list != null)
                        {
                           for(int i = 0; i < list.length; i++)
                           {
                              if(libName.equals( ((LibEntry)list[i]).toString()))
                              {
                                 libIndex = i;
                                 break;
                              }
                           }
                        }

                        if(libIndex >= 0)
                        {
                           libList.setSelectedIndex(libIndex);
                        }
                     }
                  }
               }
            });
         }
      };
      // Nothing runs until the root job group picks up the job.
      getPerformer().getRootJobGroup().add(m_currentJob);
   }

   /**
    * When starting, isCanceled is read once show returns, and a cancel stops the running job; the
    * field is then cleared, so a later close call finds null and returns at once.
    */
   private void showLoadingDialog(boolean isStarting)
   {
      if(isStarting)
      {
         m_cancelDialog = new CancelDialog(this, "SYMBOL_LIBRARY",
            "SYMBOL_LIBRARY_WAIT_MSG");

         m_cancelDialog.show();

         if(m_cancelDialog.isCanceled())
            cancelLoading();

         m_cancelDialog = null;
      }
      else
      {
         if(m_cancelDialog == null)
            return;

         m_cancelDialog.close();
         m_cancelDialog = null;
      }
   }

   /**
    * Reads the field into a local and clears it before cancelling, so the job's own clearing
    * cannot null it between the check and the call.
    */
   private void cancelLoading()
   {
      if(getPerformer() == null)
         return;

      Job job = m_currentJob;
      if(job != null)
      {
         m_currentJob = null;
         job.cancel();
      }
   }

   //------------------------------------------------------------------
   // MouseListener interface
   //------------------------------------------------------------------
   private Property draggProperty = null;
   private Window draggWindow = null;

   /**
    * Created once, owned by this dialog, and reused for every drag.
    */
   private final Window getDragWindow()
   {
      if(draggWindow == null)
         draggWindow = new Window(this);
      return draggWindow;
   }

   /**
    * Method from the <code>MouseListener</code> interface.
    * <p>Remembers the pressed symbol and shows its details.
    */
   @Override
   public void mousePressed(MouseEvent e)
   {
      // Consumed events are left alone here and in the other mouse handlers.
      if(e.isConsumed())
         return;

      // The source is a symbol button, the key used in createSymbolButtons; the symbol stays
      // remembered until the next press.
      draggProperty = (Property)symbolList.get(e.getSource());
      // Show selected symbol
      if(draggProperty != null)
         showSymbolDetails(draggProperty);
   }

   /**
    * Method from the <code>MouseListener</code> interface.
    * <p>Does nothing.
    */
   @Override
   public void mouseClicked(MouseEvent e) {}

   /**
    * Adds the event point to the source's screen position: a button at (400, 300) with the press
    * at (12, 8) gives (412, 308).
    */
   private final Point getScreenPoint(MouseEvent e)
   {
      Point event = ((Component)e.getSource()).getLocationOnScreen();
      Point where = e.getPoint();
      event.translate(where.x, where.y);
      return event;
   }

   /**
    * Method from the <code>MouseListener</code> interface.
    * <p>Creates the dragged symbol when it is released outside this dialog.
    */
   @Override
   public void mouseReleased(MouseEvent e)
   {
      if(e.isConsumed())
         return;
      // Hidden on every release, whether or not a symbol gets created.
      getDragWindow().setVisible(false);

      if(action != null && draggProperty != null)
      {
         Point location = getScreenPoint(e);
         // Converts the screen point to dialog coordinates: with the dialog at (100, 100) and a
         // release at (700, 250), offset is (600, 150), outside a 500-pixel-wide dialog, so the
         // symbol is created.
         Point offset = getLocationOnScreen();
         offset.x = location.x - offset.x;
         offset.y = location.y - offset.y;

         if(!contains(offset))
         {
            String libName = getSelectedLibraryName();
            // Gets the screen point, the combo's library name, the pressed symbol and the
            // isotropic choice.
            action.createSymbol(location, libName, draggProperty,
                                m_isotropicButton.isSelected());
         }
      }
   }

   /**
    * Method from the <code>MouseListener</code> interface.
    * <p>Does nothing
    */
   @Override
   public void mouseEntered(MouseEvent e)
   {}
   /**
    * Method from the <code>MouseListener</code> interface.
    * <p>Does nothing.
    */
   @Override
   public void mouseExited(MouseEvent e)
   {}

   @Override
   public void mouseDragged(MouseEvent e)
   {
      if(e.isConsumed())
         return;

      // Shows a 50 by 50 window with its top-left corner at the cursor while a symbol is being
      // dragged.
      if(draggProperty != null)
      {
         Window window = getDragWindow();
         window.setSize(50, 50);
         window.setLocation(getScreenPoint(e));
         window.show();
      }
   }

   /**
    * Method from the <code>MouseMotionListener</code> interface.
    * <p>Does nothing.
    */
   @Override
   public void mouseMoved(MouseEvent e) { }

   /**
    * Reads the boolean AllowStampLibraryEdit in the Options section of the frame profile, true
    * when absent.
    */
   private boolean isLibraryEditAllowed()
   {
      return action.getFrame().getProfile().getBoolean("Options",
         "AllowStampLibraryEdit", true);
   }

   /**
    * Stacks symbol buttons with the given gap and reports the whole dialog's preferred size as its
    * own.
    */
   private class SymbolLayout extends StackLayout
   {
      SymbolLayout(int gap)
      {
         super(gap, 0, 0, 0, true);
      }
      @Override
      public Dimension getDialogPreferredSize()
      {
         return SymbolLibraryDialog.this.getPreferredSize();
      }
   }

   /**
    * Wraps one library's values; the name in values[0] is its text in the list. isCompatibleWith
    * is true when this name orders at or before the other by String.compareTo, so "Arrows" against
    * "Boxes" gives true; the comparison is case-sensitive, placing "Zeta" before "alpha".
    */
   private class LibEntry implements Compatible
   {
      String[] values;

      LibEntry(String[] values)
      {
         this.values = values;
      }

      @Override
      public String toString()
      {
         return values[0];
      }

      @Override
      public boolean isCompatibleWith(Compatible obj)
      {
         return (toString().compareTo(obj.toString()) <= 0);
      }

    }
}

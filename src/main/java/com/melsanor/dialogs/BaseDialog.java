/*
 * Abstract base for dialogs that show their content in a supplied container and can close a
 * separate AWT Dialog. The first call to build() creates buttons from resource keys, placing them
 * in lazily created OK and cancel panels, and then calls the subclass's buildDialog(). Each button
 * reports to this object, and actionPerformed maps the clicked button to its position in the
 * button list. Position 0 marks the dialog accepted. Any other position does not, and in both
 * cases the Dialog is closed. Button and label text comes from resolving a key through the current
 * bundle and then asking Resources for text, with the key itself used when no text is found.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseDialog implements ActionListener
{
   /**
    * Bundle used by resolveKey and resolveKeys until a subclass calls setBundleName.
    */
   public static final String DEFAULT_BUNDLE_NAME = "VueDialog";
   private Container container;
   private Dialog dialog;
   /**
    * Written by onButtonPressed, so it stays false until a button is pressed.
    */
   private boolean accepted = false;
   /**
    * Every button passed to attachButton, in registration order. A button's index here is the n
    * handed to onButtonPressed, and build() adds OK-panel buttons before cancel-panel buttons.
    */
   private Vector buttons = new Vector();
   /**
    * Created by the first addButton call for its side, so it stays null when that side has no
    * buttons.
    */
   private CPanel okPanel = null;
   private CPanel cancelPanel = null;
   private String[] okKeys = null;
   private String[] cancelKeys = null;
   /**
    * Selects which panel gets the stacked layout in applyButtonLayout; the other panel gets the
    * opposite orientation.
    */
   private boolean stackButtons = true;
   /**
    * Set at the start of build(), so a failed buildDialog is not retried.
    */
   private boolean built = false;
   
   /**
    * The shorter constructors pass this as okKeys, so both keys land in the OK panel. "OK" becomes
    * index 0 (accepted) and "CANCEL" becomes index 1 (not accepted).
    */
   public static final String[] DEFAULT_BUTTONS = {"OK", "CANCEL"};
   

   private String bundleName = DEFAULT_BUNDLE_NAME;
   
   public BaseDialog(Container parent, Dialog toCancel)
   {
      this(parent, toCancel, DEFAULT_BUTTONS, null, true);
   }
   
   public BaseDialog(Container parent, Dialog toCancel, String[] extraCancels, boolean stackButtons)
   {
      this(parent, toCancel, DEFAULT_BUTTONS, extraCancels, stackButtons);
   }
   
   /**
    * Only stores its arguments and builds nothing. Either key array may be null, and build() then
    * skips that group.
    */
   public BaseDialog(Container parent, Dialog toCancel, String[] okKeys, String[] extraCancels, boolean stackButtons)
   {
      container = parent;
      dialog = toCancel;
      this.okKeys = okKeys;
      this.cancelKeys = extraCancels;
      this.stackButtons = stackButtons;
   }
   
   public Container getContainer()
   {
      return container;
   }
   
   public Dialog getDialog()
   {
      return dialog;
   }
   
   protected final void setBundleName(String bundle)
   {
      bundleName = bundle;
   }
   
   protected final String getBundleName()
   {
      return bundleName;
   }
   
   /**
    * Builds on the first show only. Hiding never triggers a build, and it is the container that is
    * toggled, not the Dialog.
    */
   public void setDialogVisible(boolean v)
   {
      if (v && !built)
         build();
      container.setVisible(v);
   }
   
   // makes sure "build" is not called twice
   public final void build()
   {
      if (built)
         return;
      
      built = true;
      if (okKeys != null)
         addButtons(true, okKeys);
      if (cancelKeys != null)
         addButtons(false, cancelKeys);

      try
      {
         buildDialog();
      }
      catch (Exception e)
      {
         Messages.msg("Unable to build dialog", e);
      }
   }
   
   /**
    * Subclasses create their content here. It runs once, after the OK and cancel buttons exist.
    */
   protected abstract void buildDialog();
   
   /**
    * When add is true the button goes to the OK panel, otherwise to the cancel panel. The label is
    * treated as a resource key.
    */
   protected final void addButton(boolean add, String label)
   {
      CButton button = createButton(label);
      
      CPanel toAdd = null;
      // add the button to the OK panel or to the cancel panel
      if (add)
      {
         if (okPanel == null)
            okPanel = createPanel();
         toAdd = okPanel;
      }
      else
      {
         if (cancelPanel == null)
            cancelPanel = createPanel();
         toAdd = cancelPanel;
      }
      
      attachButton(toAdd, button);
   }
   
   /**
    * Also serves buttons placed in other panels. Any button attached here is counted in the index
    * passed to onButtonPressed.
    */
   protected final void attachButton(CPanel panel, CButton button)
   {
      panel.add((Component) button);
      buttons.addElement(button);
      button.addActionListener(this);
   }
   
   protected final void addButtons(boolean add, String[] labels)
   {
      for (int i=0; i<labels.length; i++)
         addButton(add, labels[i]);
   }
   
   protected final CPanel getOkPanel()
   {
      return okPanel;
   }
   
   protected final CPanel getCancelPanel()
   {
      return cancelPanel;
   }
   
   protected final int getButtonCount()
   {
      return buttons.size();
   }
   
   /**
    * Returns a new array each call, so changing the array does not change the registered buttons.
    */
   protected final CButton[] getButtons()
   {
      final CButton[] allButtons = new CButton[buttons.size()];
      buttons.copyInto(allButtons);
      return allButtons;
   }
   
   // this method should be called to layout all the buttons. This layout
   // will reflect the layout specified in the constructor
   protected final void applyButtonLayout()
   {
      layoutButtons(stackButtons);
   }
   
   protected final boolean isStackButtons()
   {
      return stackButtons;
   }
   
   /**
    * With stack true the OK panel gets the layout sized to its button count and the cancel panel
    * the single-line one, and with false the other way round.
    */
   protected final void layoutButtons(boolean stack)
   {
      layoutPanel(okPanel, stack);
      
      // switch the layout for the cancel buttons
      layoutPanel(cancelPanel, !stack);
   }
   
   /**
    * A null panel is skipped. Gaps are fixed at 6, and n is the panel's current child count, so
    * buttons should be added before this runs.
    */
   private final void layoutPanel(CPanel panel, boolean stack)
   {
      if (panel == null)
         return;
      
      Component[] buttons = panel.getComponents();
      
      if (buttons == null)
         return;
      
      int n = buttons.length;
      int gap = 6;
      
      StackLayout buttonLayout = null;
      if (stack)
      {
         buttonLayout = new StackLayout(n,
                                        5,
                                        gap,
                                        gap,
                                        true);
      }
      else
      {
         buttonLayout = new StackLayout(1,
                                        5,
                                        gap,
                                        gap);
      }

      panel.setLayout(buttonLayout);
   }
   
   public final boolean isAccepted()
   {
      return accepted;
   }
   
   protected final void setAccepted(boolean v)
   {
      accepted = v;
   }

   /**
    * Only a CButton registered through attachButton reaches onButtonPressed. Any other source this
    * object listens to goes to handleAction.
    */
   public final void actionPerformed(ActionEvent evt)
   {
      Object src = evt.getSource();
      if (src instanceof CButton)
      {
         int n = buttons.indexOf(src);
         if (n >= 0)
         {
            onButtonPressed(n);
            return;
         }
      }
      handleAction(evt);
   }
   
   // the first button is assumed to be ok, anything else is cancel
   protected void onButtonPressed(int n)
   {
      switch(n)
      {
         case 0:
            setAccepted(true);
            break;
         default:
            setAccepted(false);
            break;
      }
      
      if (dialog != null)
      {
         dialog.setVisible(false);
         dialog.dispose();
      }
   }
   
   /**
    * Empty hook for events whose source is not a registered button.
    */
   protected void handleAction(ActionEvent evt)
   {

   }
   
   /**
    * The mnemonic is the first character of the second string from resolveButtonText.
    */
   public final void setLabel(CAbstractButton button, String key)
   {
      String[] styledText = resolveButtonText(key);
      button.setText(styledText[0]);
      button.setMnemonic(styledText[1].charAt(0));
   }

   /**
    * Resolves the key through the bundle first, then asks Resources for text and a mnemonic under
    * the resolved key. When no text exists the raw key is shown, so a missing "OK" entry produces
    * the label "OK".
    */
   public final String[] resolveButtonText(String key)
   {
      String resolvedKey = resolveKey(key);
      String[] styledText = new String[2];
      styledText[0] = Resources.getText(resolvedKey);
      if (styledText[0] == null)
         styledText[0] = key;
      
      styledText[1] = "" + Resources.getMnemonic(resolvedKey);
      return styledText;
   }
   
   /**
    * Can return null when Resources has no text for the resolved key, unlike resolveButtonText,
    * which falls back to the key.
    */
   public final String getLocalizedText(String key)
   {
      key = resolveKey(key);
      return Resources.getText(key);
   }
   
   public final String[] getLocalizedTexts(String[] keys)
   {
      String[] allText = new String[keys.length];
      for (int i=0; i<keys.length; i++)
         allText[i] = getLocalizedText(keys[i]);
      return allText;
   }
   
   /**
    * Never returns null. A null or blank key such as "  " gives "", and a key the bundle lacks is
    * returned unchanged.
    */
   public static final String lookupString(String key, String bundleName)
   {
      if (key == null || key.trim().length() == 0)
         return "";
      
      String s = Resources.loadString(key, bundleName);
      if (s == null)
         s = key;
      return s;
   }
   
   public static final String[] lookupStrings(String[] keys, String bundleName)
   {
      String[] allText = new String[keys.length];
      for (int i=0; i<keys.length; i++)
         allText[i] = lookupString(keys[i], bundleName);
      return allText;
   }
   
   /**
    * Uses the bundle name current at call time, so setBundleName must run before any text is
    * resolved.
    */
   public final String resolveKey(String key)
   {
      return lookupString(key, getBundleName());
   }
   
   public final String[] resolveKeys(String[] keys)
   {
      return lookupStrings(keys, getBundleName());
   }
   
   public final CButton createButton(String label)
   {
      CButton button = GUIFactory.createButton();
      setLabel(button, label);
      return button;
   }
   
   public final CCheckBox createCheckBox(String label)
   {
      CCheckBox checkBox = GUIFactory.createCheckBox();
      setLabel(checkBox, label);
      return checkBox;
   }
   
   public static final CPanel createPanel()
   {
      CPanel panel = GUIFactory.createPanel();
      panel.setBorder(null);
      return panel;
   }
   
   // creates a titled panel using the key to locate the text for the label
   public final CPanel createTitledPanel(String label)
   {
      CTitledBorder titledBorder = GUIFactory.createTitledBorder(resolveKey(label));
      CPanel titled = GUIFactory.createPanel();
      titled.setBorder(titledBorder);
      return titled;
   }
   
   /**
    * The component fills the center of a titled panel through a BorderLayout, wrapped in a scroll
    * pane.
    */
   public final CPanel createScrollPanel(CComponent oneComp, String label)
   {
      CScrollPane scrolls = GUIFactory.createScrollPane();
      scrolls.setViewportView((Component) oneComp);
      
      CPanel holder = createTitledPanel(label);
      holder.setLayout(new BorderLayout());
      holder.add((Component) scrolls, BorderLayout.CENTER);
      return holder;
   }
   
   // create a label and use the key to find the text
   public final CLabel createLabel(String label)
   {
      return createLabel(label, "");
   }
   
   /**
    * Prefers Resources text and falls back to the resolved key. The suffix is appended in both
    * cases, for example "NAME" with ":" becomes the looked-up text followed by ":".
    */
   public final CLabel createLabel(String label, String suffix)
   {
      CLabel cLabel = GUIFactory.createLabel();
      // fall back to the resolved key when there is no localized text
      if (getLocalizedText(label) != null)
         cLabel.setText(getLocalizedText(label) + suffix);
      else
         cLabel.setText(resolveKey(label) + suffix);
      return cLabel;
   }
      
   /**
    * The grid-aligned form passes 2 and the extra true flag to StackLayout, and the other form
    * passes 1. A null label or component is simply left out of the row.
    */
   public static CPanel createLabeledRow(CLabel label, CComponent component, boolean gridAligned)
   {
      CPanel holder = GUIFactory.createPanel();
      if (gridAligned)
         holder.setLayout(new StackLayout(2, 16, 10, 10, true));
      else
         holder.setLayout(new StackLayout(1, 16, 10, 10));
      
      if (label != null)
         holder.add((Component) label);
      if (component != null)
         holder.add((Component) component);
      return holder;
   }
   
   public final CPanel createLabeledRow(String label, CComponent component, boolean gridAligned)
   {
      return createLabeledRow(createLabel(label), component, gridAligned);
   }
   
   public final CPanel createLabeledRow(String label, CComponent component)
   {
      return createLabeledRow(label, component, false);
   }
   
   /**
    * Detaches this listener from every registered button. The list itself is kept, so button
    * indices do not change.
    */
   protected void removeButtonListeners()
   {
      Enumeration elements = buttons.elements();
      while (elements.hasMoreElements())
      {
         CButton button = (CButton)elements.nextElement();
         button.removeActionListener(this);
      }
   }
}

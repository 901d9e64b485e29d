package com.melsanor.vueaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.job.Job;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Counter;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.IdleTaskScheduler;
import com.melsanor.vueframe.MarkupVueFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract base class for all actions, providing the basis for menu actions and many utility functions.
 *
 */
public abstract class AbstractVueAction {
	/**
	 * Path separator used in Permission Strings.
	 */
  protected static final String PATH_SEPARATOR = "/";
  /**
   * Permission string separator.
   */
  protected static final String PERMISSION_SEPARATOR = "|";

  /**
   * Base URL for loading action icons.
   */
  private String iconBasePath = null;
  /**
   * The frame this action is operating on.
   */
  private VueFrame frame;
  /**
   * A vector of container objects into which this action is placed; may be a toolbar
   * or popup menu, for example.
   */
  private final Vector contexts;
  /**
   * A vector of icon names used by this action; just their file names (not full paths),
   * retained so they can be unregistered when this action is unregistered; Strings are used
   * because the names in the icon cache are always strings.
   */
  private final Vector iconNames;
  // Whether to display button texts for command buttons (false by default).
  private boolean buttonTextDisplayed = false;
  // A string containing the names of the permissions necessary to access this 
  // action; names separated by the PERMISSION_SEPARATOR; a name prefixed
  // with ~ withdraws that permission; the default value is empty.
  private String permissions = "";
  // The resource bundle from which text will be loaded.
  private String resourceBundleName = "VueFrame";
  // A Counter allowing the action to wait for its work to be done
  private Counter actionLock = new Counter(0);

  /**
   * Creates a new <code>AbstractVueAction</code> instance with all properties set to defaults.  This constructor is
   * called from the constructor of all inheriting classes.
   */
  public AbstractVueAction() {
    super();
    contexts = new Vector();
    iconNames = new Vector();
  }

  /**
   * Looks for the base path of the given resource path and retains it for all time; should be called once per resource
   * path argument provided.
   */
  public void setupPath(String path) {
    int loc;

    // keep everything up to and including the last slash
    if ((loc = path.lastIndexOf('/')) != -1) {
      iconBasePath = path.substring(0, loc) + PATH_SEPARATOR;
    } else {
      iconBasePath = null;
    }
  }

  /**
   * @param frame
   * the frame this action will perform on
   */
  public void setFrame(VueFrame frame) {
    this.frame = frame;
  }

  /**
   * @return <code>VueFrame</code> on which implementation performs
   */
  public VueFrame getFrame() {
    return frame;
  }

  /**
   * @return the idle task handler from the frame this action is associated with
   */
  public IdleTaskScheduler getIdleTaskHandler() {
    IdleTaskScheduler handler = null;
    VueFrame frame = getFrame();

    if (frame != null) {
      handler = frame.getIdleTaskHandler();
    }
    return handler;
  }

  /**
   * @return <code>VueBean</code> on which the implementation of this
   * <code>VueAction</code> will perform its action (may be null for certain types of AbstractVueActions)
   */
  public VueBean getPerformer() {
    // the frame's active view will be the performer
    if ((getFrame() == null) || (getFrame().getActiveView() == null)) {
      return null;
    }

    return getFrame().getActiveView().getVueBean();
  }

  /**
   * @return the Profile from the frame
   */
  protected Profile getProfile() {
    return getFrame().getProfile();
  }

  /**
   * @return VueMouseToolManager associated with this AbstractVueAction's performer
   * <br> may be null if no VueMouseToolManger available
   */
  protected VueMouseToolManager getMouseToolManager() {
    VueBean bean = getPerformer();

    return ((bean != null) ? bean.getMouseToolManager() : null);
  }

  /**
   * @return the Component holding the graphics source of the bean targeted by this AVA
   */
  protected Component getPerformersGraphicSource() {
    return getPerformer().getClientArea();
  }

  /**
   * @return VueBean in a CompareFrame or the performer itself
   */
  protected VueBean getMainPerformer() {
    try {
      // If it's a CompareFrame then we have to go to the main CompareBean
      if (getFrame().getActiveView() instanceof CompareFrame) {
        return ((CompareFrame) (getFrame().getActiveView())).getCompareBean();
      }
    } catch (Exception ex) {
    }

    return getPerformer();
  }

  /**
   * @return MarkupBean in MarkupView or null
   */
  protected MarkupBean getMarkupBean() {
    if (!(getFrame().getActiveView() instanceof MarkupVueFrame)) {
      return null;
    }

    MarkupVueFrame    mkupFrame = (MarkupVueFrame) (getFrame().getActiveView());

    if (!mkupFrame.isMarkupModeEnabled()) {
      return null;
    }

    return mkupFrame.getMarkupBean();
  }

  /**
   * Implementation will register with context at this time
   */
  public abstract void register();

  /**
   * Implementation will unregister itself from its contexts
   */
  public abstract void unregister();

  /**
   * Implementation will place itself into given context
   * @param context
   * To which it will be added; context may be a Component (misc.), a toolbar (JToolBar), a popup menu
   * (JPopupMenu), or some other container (JPanel, etc.)
   * @param cond
   * Condition to determine whether or not the views are to be managed in the context
   * Generally cond is a list of views which are to be managed by the action
   */
  public abstract void addViewToContext(Object context, String cond);

  public final void addViewToContext(Object context) {
    addViewToContext(context, null);
  }

  /**
   * This method is called to perform the intended action of the class.
   * @param dummyCT
   * - dummy context as string for a menu item
   */
  public abstract void invoke(String dummyCT);

  /**
   * Determines if the given context should be added to this action with the given condition.
   * The context is added when the condition or the context is null, when the context has no
   * <code>PATH_SEPARATOR</code> separated tokens, or when the condition is among those tokens.
   * @param condition
   * String specifies the condition to test with
   * @param context
   * String specifies the context name to test
   * @return boolean value which is true when the context can be added with this action,
   * otherwise false
   */
  protected final boolean shouldAddView(String condition, String context) {
    return
        ((condition == null)
         || (context == null)
         || !StringUtil.hasNonBlankToken(context, PATH_SEPARATOR)
        || StringUtil.containsToken(context, PATH_SEPARATOR, condition));
  }

  /**
   * @return a list of all contexts to which this action is currently attached;
   * note that the test condition for shared instances of the node are not returned, so
   * some contexts may not apply to the current VueBean; callers must be responsible
   * for determining whether a context is applicable or not
   */
  protected Enumeration getContexts() {
    return contexts.elements();
  }

  /**
   * @param context
   * To register another context with this action; used by subclasses
   * that support this action being placed in multiple contexts
   */
  protected void registerContext(Object context) {
    if (contexts.indexOf(context) < 0) {
      contexts.addElement(context);
    }
  }

  /**
   * Removes the view bean from all the managed contexts and forgets them.
   */
  public void removeViewFromAllContexts() {
    Enumeration allContexts = getContexts();

    // removes this view from all the contexts
    while (allContexts.hasMoreElements()) {
      removeViewFromContext(allContexts.nextElement());
    }

    contexts.removeAllElements();
  }

  /**
   * Removes the bean from the supplied context. Does nothing here;
   * subclasses implement the removal.
   * @param context
   * to be removed. The method for removal is context specific which is
   * passed in as an opaque entity.
   */
  public void removeViewFromContext(Object context) {
  }

  /**
   * Removes a component from a supplied parent if the parent is a Container.
   * @param context
   * The parent component that holds the child component to be removed
   * @param cc
   * The component to be removed
   */
  protected void removeComponentFromContext(Object context, CComponent cc) {
    if ((context instanceof Container) && (cc != null)) {
      ((Container) context).remove((Component) cc);
    }
  }

  /**
   * @return returns the permissions string
   */
  protected String getPermissions() {
    return permissions;
  }

  /**
   * Sets the permissions string
   */
  protected void setPermissions(String perm) {
    permissions = perm;
  }

  /**
   * Adds this permission to the permission string
   */
  public void addPermissions(String perm) {
    permissions += PERMISSION_SEPARATOR + perm;
  }

  /**
   * returns true if the permissions string grants the specified permission
   */
  protected boolean hasPermission(String perm) {
    StringTokenizer st = new StringTokenizer(getPermissions(), PERMISSION_SEPARATOR);
    boolean permission = false;
    String value = "";

    while (st.hasMoreTokens()) {
      value = st.nextToken();

      if (value.equals("PERM_NONE")) {
        permission = true;
      }

      if (value.equals(perm)) {
        permission = true;
      }

      if (value.equals("~" + perm)) {
        permission = false;
      }
    }

    return permission;
  }

  /**
   * Sets the resource bundle used by the resource utilities to load text using only the resource key string.
   * @param bundleName
   * Bundle from which to load resources
   */
  protected void setResourceBundle(String bundleName) {
    if (bundleName == null) {
      throw new IllegalArgumentException("Bundle name is null");
    }

    resourceBundleName = bundleName;
  }

  /**
   * @return the name of the resource bundle currently in use by this action
   */
  protected String getResourceBundleName() {
    return resourceBundleName;
  }

  /**
   * Utility function used to set up the UI for a text field.
   * @param pane
   * the text pane to be set up
   * @param length
   * the number of columns of the pane
   */
  protected void setupPane(CTextField pane, int length) {
    pane.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray, Color.gray));
    pane.setEditable(false);
    pane.setColumns(length);
  }

  /**
   * Returns a <code>CIcon</code> object given a file path.  This method first attempts to load the icon
   * relative to the base path set by setupPath; if that fails, it loads the icon by the given name.
   * @param fileName
   * the icon file name, possible with a relative path such as vueaction/blank.gif
   * @return The CIcon based upon path provided
   */
  protected CIcon getIconFromPath(String fileName) {
    CIcon icon = null;

    if ((fileName == null) || (fileName.length() == 0)) {
      return null;
    }

    if (iconBasePath != null) {
      try {
        icon = IconCache.loadIcon("URL:" + iconBasePath + fileName);
      } catch (Exception e) {
      }
    }

    if (icon == null) {
      icon = IconCache.loadIcon(fileName);
    }

    if ((icon != null) && !iconNames.contains(fileName)) {
      iconNames.addElement(fileName);
    }

    return icon;
  }

  /**
   * Releases any icon resources that are no longer needed because the action is being unregistered.
   */
  protected void releaseIconResources() {
    for (Enumeration e = iconNames.elements(); e.hasMoreElements(); ) {
      IconCache.releaseIcon((String) e.nextElement());
    }

    iconNames.removeAllElements();
  }

  /**
   * Sets whether to display button texts for command buttons for abstract buttons
   */
  public void setButtonTextDisplayed(boolean textDisplayed) {
    buttonTextDisplayed = textDisplayed;
  }

  /**
   * @return whether to display button texts for command buttons for abstract buttons
   */
  private boolean isButtonTextDisplayed() {
    return buttonTextDisplayed;
  }

  /**
   * Utility function used to initialize a <code>CAbstractButton</code>.  Sets the icon, text, mnemonic, tool tip,
   * and key accelerator.
   * @param b
   * button to be initialized
   * @param text
   * resource key from which the text and mnemonic are looked up, optionally followed by a backslash (\)
   * and an accelerator token whose first character is skipped and whose rest has the form MODIFIER+KEY
   * (modifier one of CTRL, ALT, SHIFT or META); may be null
   * @param icon
   * icon path as accepted by getIconFromPath; may be null
   * @param toolTip
   * text as shown as the tool tip for the button (not used for menu items); may be null
   */
  protected void setupAbstractButton(CAbstractButton b, String text, String icon, String toolTip) {
    String labelText = null;
    char mnemonic = '\u0000';
    CKeyStroke keyStroke = null;

    if ((text != null) && (text.length() != 0)) {
      text = text.trim(); // remove leading/trailing white space
      StringTokenizer tokens = new StringTokenizer(text, "\\");
      String token = null;

      token = tokens.nextToken();

      labelText = Resources.getText(token);

      mnemonic = Resources.getMnemonic(token);

      if (tokens.hasMoreTokens()) {
        token = tokens.nextToken();

        String[] accel = new String[2];
        parseKeyStroke(token, accel);

        // create the keystroke
        try {
          int modifierMask = getModifierMask(accel[0]);
          String keyString = accel[1];

          keyString = keyString.toUpperCase();

          keyStroke = GUIFactory.createKeyStroke().getCKeyStroke(Resources.getKeyboardKey(keyString), modifierMask);
        } catch (Exception e) {
          Messages.debugMsg(e.toString());
          Messages.debugMsg("undefined key for accessing the KeyMap");
          Messages.debugMsg("for string :  \"" + accel[1] + "\" " + "there is no entry in KeyMap");
        }
      }
    }

    CIcon imageIcon = getIconFromPath(icon);

    if (imageIcon != null) {
      b.setIcon(imageIcon);
    }

    if (b instanceof CMenuItem) {
      if (keyStroke != null) {
        ((CMenuItem) b).setAccelerator(keyStroke);
      }

      if (labelText != null) {
        b.setText(labelText);
      }

      if (mnemonic != '\u0000') {
        b.setMnemonic(mnemonic);
      }
    } else {
      if ((toolTip != null) && !toolTip.equals("")) {
        b.setToolTipText(toolTip);
      }

      if (b instanceof CButton) {
        b.setMargin(new Insets(1, 1, 1, 1));
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);

        if (imageIcon == null) {
          imageIcon = getIconFromPath("empty.gif");

          if (imageIcon != null) {
            b.setIcon(imageIcon);
          }

          b.setText(labelText + " "); // needed to separate image from mnemonic

          if (mnemonic != '\u0000') {
            b.setMnemonic(mnemonic);
          }
        }
        // here we have to check for the whether the text is to be set
        // for the buttons of command buttons or not.
        // also we have to trim all the "..." from the contents which has
        // to be striped off when this is set here
        else if (isButtonTextDisplayed() && (labelText != null)) {
          int idx = labelText.indexOf("...");
          if (idx > 0) {
            labelText = labelText.substring(0, idx);
          }
          b.setText(labelText + " ");
        }
      }
    }
  }

  private boolean isModifierKey(String token) {
    token = token.toUpperCase().trim(); // ignore case for modifiers
    return (token.equals("CTRL") || token.equals("ALT") || token.equals("SHIFT") || token.equals("META"));
  }

  private int parseKeyStroke(String stroke, String[] strings) {
    int count = 0;

    // skip the first character of the stroke
    stroke = stroke.substring(1);

    StringTokenizer tokens = new StringTokenizer(stroke, "+");

    if (!tokens.hasMoreTokens()) // just separator+
    {
      strings[1] = "+";
      ++count; // assume separator itself is the key
    } else {
      String t = tokens.nextToken();

      // a single token: a modifier alone means the modifier plus the separator key,
      // anything else is taken to be the key
      if (!(tokens.hasMoreTokens())) {
        if (isModifierKey(t)) {
          strings[0] = t;
          strings[1] = "+";
          count += 2;
        } else {
          strings[1] = t; // just this token; assume it is the key (e.g., M)
          ++count;
        }
      } else {
        strings[0] = t.toUpperCase(); // set modifier
        strings[1] = tokens.nextToken(); // set key
        count += 2;
      }
    }

    return count;
  }

  private int getModifierMask(String modifier) {
    if (modifier == null) {
      return 0;
    }

    if (modifier.equals("CTRL")) {
      return ActionEvent.CTRL_MASK;
    } else if (modifier.equals("SHIFT")) {
      return ActionEvent.SHIFT_MASK;
    } else if (modifier.equals("ALT")) {
      return ActionEvent.ALT_MASK;
    } else if (modifier.equals("META")) {
      return ActionEvent.META_MASK;
    } else {
      return 0;
    }
  }

  /**
   * Broadcasts a message having the state of the action so related components can react.  The EventBroadcaster
   * object used for the broadcast is attained from the performer bean at the time this method is
   * called.
   * @param act
   * action whose state has changed
   * @param state
   * message of state in which the action is placed
   */
  protected void sendStateMessage(AbstractVueAction act, String state) {
    VueEvent e = new VueEvent(4, 9003, act, state);
    getPerformer().getVueEventBroadcaster().notifyListeners(e);
  }

  protected void setEnabled(CComponent cc, boolean state) {
    if (cc != null) {
      cc.setEnabled(state);
    }
  }

  protected void setEnabled(Component component, boolean state) {
    if (component != null) {
      component.setEnabled(state);
    }
  }

  protected void setSelected(CAbstractButton abstractButton, boolean state) {
    if (abstractButton == null) {
      return;
    }

    abstractButton.setSelected(state);

    // set borders for command buttons only
    if (abstractButton instanceof CButton) {
      if (state) {
        abstractButton.setBorderPainted(true);
      } else {
        abstractButton.setBorderPainted(false);
      }
    }
  }

  protected boolean isSelected(CAbstractButton abstractButton) {
    boolean isSelected = false;

    if (abstractButton != null) {
      isSelected = abstractButton.isSelected();
    }

    return isSelected;
  }

  private Point getScreenPoint(MouseEvent e) {
    Component source = e.getComponent();
    Point p = source.getLocationOnScreen();
    Point event = new Point(e.getX(), e.getY());

    event.translate(p.x, p.y);
    return event;
  }

  protected boolean isOnPerformer(MouseEvent e) {
    Point loc = getPerformer().getClientArea().getLocationOnScreen();
    Dimension size = getPerformer().getClientArea().getSize();

    Point event = getScreenPoint(e);

    return ((event.x < (loc.x + size.width)) &&
        (event.x > loc.x) &&
        (event.y < (loc.y + size.height)) &&
        (event.y > loc.y));
  }

  protected Point getRelativeToPerformer(MouseEvent e) {
    Point event = getScreenPoint(e);
    Point loc = getPerformer().getClientArea().getLocationOnScreen();

    event.translate(-loc.x, -loc.y);
    return event;
  }

  /**
   * @return true if the file exists on the server; otherwise shows a warning and returns false
   */
  protected boolean fileExist(String fileName) {
    if (getFrame().getServerControl().fileExist(fileName)) {
      return true;
    } else {
      showWarningMessage(loadResourceString("FILE_NOTFOUND"));
      return false;
    }
  }

  /**
   * Displays a warning message on the performer, using the usual short application name as title.
   * @param msg
   * Message to display to the user
   */
  protected void showWarningMessage(String msg) {
    showWarningMessage(msg, loadResourceString("JVUE_SHORTNAME"));
  }

  /**
   * Displays a warning message on the performer with the title supplied.
   * @param msg
   * Message to display to the user
   * @param title
   * Title of the warning message
   */
  protected void showWarningMessage(String msg, String title) {
    GUIFactory.createOptionPane().showMessageDialog(
        getPerformersGraphicSource(),
        msg,
        title,
        2);
  }

  /**
   * Displays an error message on the performer with the title supplied.
   * @param msg
   * Message to display to the user
   * @param title
   * Title of the error message
   */
  protected void showErrorMessage(String msg, String title) {
    GUIFactory.createOptionPane().showMessageDialog(
    		getPerformersGraphicSource(),
        msg,
        title,
        0);
  }

  /**
   * Displays a plain message on the performer with the title supplied.
   * @param msg
   * Message to display to the user
   * @param title
   * Title of the message
   */
  protected void showPlainMessage(String msg, String title) {
    GUIFactory.createOptionPane().showMessageDialog(
    		getPerformersGraphicSource(),
        msg,
        title,
        -1);
  }

  /**
   * Displays a plain message on the performer, using the usual short application name as title.
   * @param msg
   * Message to display to the user
   */
  protected void showPlainMessage(String msg) {
    showPlainMessage(msg, loadResourceString("JVUE_SHORTNAME"));
  }

  /**
   * Creates a text field for an action.
   * @param text
   * initial text of the field
   * @return the text field
   */
  protected CTextField createTextField(String text) {
    CTextField tf;

    tf = GUIFactory.createTextField();
    tf.setText(text);
    return tf;
  }

  /**
   * Creates a menu for an action.
   * @param name
   * the name of the menu, used by the user to access the menu
   * @return the menu
   */
  protected CMenu createMenu(String name) {
    CMenu vm = GUIFactory.createMenu();
    vm.setText(name);
    return vm;
  }

  /**
   * Utility function for accessing a resource string from any bundle, given a key.
   * @param key
   * resource lookup key
   * @param bundleName
   * Bundle from which to load
   * @return the string value as returned by Resources.loadString
   */
  protected String loadResourceString(String key, String bundleName) {
    return Resources.loadString(key, bundleName);
  }

  /**
   * Utility function for accessing a resource string from the resource bundle in use by this action.
   * @param key
   * resource lookup key
   * @return the string value as returned by Resources.loadString
   */
  protected String loadResourceString(String key) {
    return Resources.loadString(key, getResourceBundleName());
  }

  /**
   * Utility function for loading a StringBuffer for a action from the resource bundle in use by this
   * action.  The implementation uses the Resources.loadStringBuffer() method; see that method for more details.
   */
  protected StringBuffer loadResourceStringBuffer(String key) {
    return Resources.loadStringBuffer(key, getResourceBundleName());
  }

  protected StringBuffer loadResourceStringBuffer(String key, String bundleName) {
    return Resources.loadStringBuffer(key, bundleName);
  }

  // waits for the action lock to be set to zero
  private void waitForActionLock() {
    synchronized (actionLock) {
      while (actionLock.getCount() == 1) {
        try {
          actionLock.wait();
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  // releases the action lock
  protected void releaseActionLock() {
    synchronized (actionLock) {
      actionLock.setCount(0);
      actionLock.notify();
    }
  }

  // performs an action asynchronously.
  protected void asyncAction() {
    // set the action lock
    actionLock.setCount(1);
    getPerformer().getRootJobGroup().add(new Job(getClass().getName()) {
      @Override
      public void doWork() {
        try {
          doAsyncAction();
        } catch (Exception ex) {
          Messages.error("Unexpected exception executing asynchronous action", ex);
        } finally {
          releaseActionLock();
        }
      }
    });

    // wait for the action to complete before returning
    waitForActionLock();
  }

  /**
   * The action to perform asyncronously.
   */
  protected void doAsyncAction() {
  }
  
  /**
   * Get the feature table associated with this product.
   * @return the feature table
   */
  protected final FeatureTable getProduct() {
    return getFrame().getProduct();
  }
  
  /**
   * Get the root frame and all of its descendant frames.
   * @return array of frames.
   */
  protected VueFrame[] getAllFrames() {
    VueFrame frame = getFrame();
    // get the root frame.
    while (frame.getParentFrame() != null) {
      frame = frame.getParentFrame();
    }
    // build up a list of frames starting with the root.
    List frames = new ArrayList();
    frames.add(frame);
    // find all child frames, recursively.
    collectChildFrames(frame, frames);
    // convert the list to an array.
    return (VueFrame[])frames.toArray(new VueFrame[frames.size()]);
  }
  
  /**
   * Find all child frames of a VueFrame, recursively.
   * @param frame the frame who's child frames will be searched for.
   * @param frames list to add the child frames to.
   */
  private void collectChildFrames(VueFrame frame, List frames) {
    VueFrame[] child = frame.getChildFrames();
    if (child != null) {
      for (int i = 0; i < child.length; i++) {
        frames.add(child[i]);
        collectChildFrames(child[i], frames);
      }
    }
  }

}

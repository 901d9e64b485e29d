package com.melsanor.vueaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.GUIFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An action made of one or more named sub-actions, each loaded from its own resource key.
 * <p/>
 * To create a simple action that does one thing, use the constructor taking a resource key and a resource
 * bundle and override <code>perform()</code>.  To create an action with several sub-items, use the constructor
 * taking only a resource bundle, call <code>defineSubAction</code> for each sub-item and override
 * <code>performSubAction(String)</code>.
 */
public abstract class VueAction extends VueActionMultiMenu {
  // The name given to the implicit sub-action created by the VueAction(String resourceKey, String resourceBundle)
  // constructor.
  private static final String DEFAULT_SUB_ACTION_NAME = "_myAction";

  // list of type SubAction
  private List subActions = new ArrayList();
  // array of resource keys used to create this action
  private String[] resourceKeys = null;
  // array of sub-action names
  private String[] subActionNames = null;
  // whether or not this instance accepts calls to defineSubAction; false for an action with a single implicit
  // sub-action
  private boolean acceptingSubActions = true;

  // A Set of ExclusiveGroup objects; this list represents all of the exclusive sub-action groups defined
  // by calls to defineExclusiveGroup.
  private Set exclusiveGroups = null;

  // maps a sub-action name to the ExclusiveGroup containing it
  private Map buttonToGroup = null;

  /**
   * Holds the state of one sub-action as kept before and after the menu items exist.
   */
  private static class SubAction {

    // name of the sub-action
    private String name;

    // resource key of the sub action
    private String resourceKey;

    // whether the sub-action is shown as a check item; false by default
    private boolean selectable = false;

    // whether or not this sub-action is enabled
    private boolean enabled = true;

    public SubAction(String name, String resourceKey) {
      this.name = name;
      this.resourceKey = resourceKey;
    }

    public String getResourceKey() {
      return resourceKey;
    }

    public String getName() {
      return name;
    }

    public void setSelectable(boolean select) {
      selectable = select;
    }

    public boolean isSelectable() {
      return selectable;
    }

    public void setEnabled(boolean enable) {
      enabled = enable;
    }

    public boolean isEnabled() {
      return enabled;
    }

  } //  class SubAction

  /**
   * Holds the names of one radio group and the button currently selected in it. The button is
   * tracked by setButtonState.
   */
  private static class ExclusiveGroup {
    private String[] subActionNames = null;
    private CAbstractButton selectedButton = null;

    // Creates a new ExclusiveGroup for the specified sub-action names.
    public ExclusiveGroup(String[] names) {
      subActionNames = names;
    }

    public String[] getSubActionNames() {
      return subActionNames;
    }

    public void setSelectedButton(CAbstractButton selButt) {
      selectedButton = selButt;
    }

    public CAbstractButton getSelectedButton() {
      return selectedButton;
    }
  } // class ExclusiveGroup

  /**
   * Creates a new VueAction with one sub-action, using the resource key provided for that
   * sub-action.  No further sub-actions can be defined on an action created this way.
   *
   * @param actionName     the resource key for this sub-action
   * @param resourceBundle the resource bundle from which the action data will be loaded
   */
  public VueAction(String actionName, String resourceBundle) {
    this(resourceBundle);

    // The implicit sub-action must be defined before the flag is cleared, or defineSubAction would
    // throw.
    defineSubAction(DEFAULT_SUB_ACTION_NAME, actionName);
    // From here on, choiceAction(int) calls perform() rather than performSubAction.
    acceptingSubActions = false;
  }

  /**
   * Creates a new VueAction with no initial sub-items defined.  Sub-items are added by calling
   * <code>defineSubAction</code> one or more times.
   *
   * @param resourceBundle the resource bundle from which the action data will be loaded; may be null
   */
  public VueAction(String resourceBundle) {
    // With null the inherited default bundle stays, because setResourceBundle rejects null.
    if (resourceBundle != null) {
      setResourceBundle(resourceBundle);
    }
  }

  /**
   * Defines a sub-item for this action.  It must be called before the resources are initialized or an
   * illegal state exception will be thrown.
   *
   * @param name        the name to be used to identify this sub-action
   * @param resourceKey the resource key to be used to load the sub-action data
   */
  public void defineSubAction(String name, String resourceKey) {
    // The flag is cleared only by the single-action constructor, after it has defined its one
    // implicit sub-action.
    if (!acceptingSubActions)
      throw new IllegalStateException("defineSubAction cannot be called after calling VueAction(String " +
              "resourceKey, String resourceBundle) which creates an action with no sub-actions. " +
              " To create an action that does more than one thing, call the VueAction(String " +
              "resourceBundle) constructor.");

    // Once resources are parsed, the cached arrays and the menu items exist for a fixed count, so
    // a later sub-action would have no item.
    if (isResourceInitialized())
      throw new IllegalStateException("VueAction.defineSubAction cannot be called after resource " +
              "parsing has been completed.  Call it in the action constructor.");

    subActions.add(new SubAction(name, resourceKey));
  }

  /**
   * Defines an exclusive (radio button) group of sub-actions with the given sub-action names.  All of the
   * named sub-actions are made selectable.
   *
   * @param subActionNames the list of the sub-action names to be used to identify this sub-actions
   */
  public void defineExclusiveGroup(String[] subActionNames) {
    // all menu items that will be in the button group must be selectable
    for (int i = 0; i < subActionNames.length; i++) {
      // This throws on the first unknown name before the group is recorded, though names earlier
      // in the array have already been made selectable.
      setSelectable(subActionNames[i], true);
    }

    addExclusiveGroup(subActionNames);
  }

  /**
   * Sets all sub-actions to be selectable or not.
   *
   * @param select true if the sub-item should be selectable (e.g., a menu check item).
   */
  public void setSelectable(boolean select) {
    for (int i = 0; i < subActions.size(); i++) {
      setSelectable(((SubAction) subActions.get(i)).getName(), select);
    }
  }

  /**
   * Sets a specific item as selectable or not.  If this method is called after the resource is parsed,
   * the menu items are synchronized with the action immediately.
   *
   * @param subActionName the name of the item to set, as defined originally by defineSubAction.
   * @param select        true to make the item selectable; false to make it a regular menu item
   */
  public void setSelectable(String subActionName, boolean select) {
    int actionNumber = indexOfSubAction(subActionName);

    if (actionNumber < 0) {
      throw new IllegalArgumentException("Unrecognized sub-action name '" + subActionName + "'.");
    }

    ((SubAction) subActions.get(actionNumber)).setSelectable(select);

    // Before initialization, only the stored flag changes, and initSubActionState applies it
    // later. Afterwards the menu item is updated immediately.
    if (isResourceInitialized()) {
      setCheckbox(actionNumber, select);
    }
  }

  /**
   * Checks for selectability of this menu item.  This method can only be called for menu items that have one
   * and only one sub-item.  Menu items with multiple sub-items must call another form of this method.
   *
   * @throws IllegalStateException thrown if there is more than one sub-item (subaction); use the
   *                               version of the method that takes a string argument to avoid this.
   * @return true if selectable; false if not.
   */
  public boolean isSelectable() {
    // With zero sub-actions this check passes, and the call then reads index 0 of an empty list
    // and fails there instead.
    if (subActions.size() > 1) {
      throw new IllegalStateException("Ambiguous call to isSelectable() for an action with sub-actions.  " +
              "Use isSelectable(String subActionName).");
    }

    return isSelectable(DEFAULT_SUB_ACTION_NAME);
  }

  /**
   * Returns whether the named sub-action is selectable.
   *
   * @param subActionName the sub-action name to check
   * @return true if selectable; false if not.
   */
  public boolean isSelectable(String subActionName) {
    int actionNumber = indexOfSubAction(subActionName);

    if (actionNumber < 0) {
      throw new IllegalArgumentException("Unrecognized sub-action name '" + subActionName + "'.");
    }

    return ((SubAction) subActions.get(actionNumber)).isSelectable();
  }


  /**
   * Sets all menu items to be selected or not at once.
   *
   * @param select true to set selected, false to remove selection
   */
  public void setSelected(boolean select) {
    for (int i = 0; i < subActions.size(); i++) {
      setSelected(((SubAction) subActions.get(i)).getName(), select);
    }
  }

  /**
   * Makes a specific menu item selected or unselected.  Has no effect before the resources are initialized.
   *
   * @param subActionName the sub action to set
   * @param select        true to set selected, false to remove selection
   */
  public void setSelected(String subActionName, boolean select) {
    int actionNumber = indexOfSubAction(subActionName);

    if (actionNumber < 0) {
      throw new IllegalArgumentException("Unrecognized sub-action name '" + subActionName + "'.");
    }

    // Unlike the selectable and enabled flags, the selection is not stored, so a call made before
    // initialization is lost.
    if (isResourceInitialized()) {
      setChoice(actionNumber, select);
    }
  }

  public boolean isSelected() {
    if (subActions.size() > 1) {
      throw new IllegalStateException("Ambiguous call to isSelected() for an action with sub-actions.  " +
              "Use isSelected(String subActionName).");
    }

    return isSelected(DEFAULT_SUB_ACTION_NAME);
  }

  public boolean isSelected(String subActionName) {
    int actionNumber = indexOfSubAction(subActionName);

    if (actionNumber < 0) {
      throw new IllegalArgumentException("Unrecognized sub-action name '" + subActionName + "'.");
    }

    return getChoice(actionNumber);
  }

  @Override
  public void setEnabled(boolean enabled) {
    for (int i = 0; i < subActions.size(); i++) {
      setEnabled(((SubAction) subActions.get(i)).getName(), enabled);
    }
  }

  /**
   * Sets a sub-item enabled or disabled.
   *
   * @param subActionName the sub-item to modify
   * @param enabled       true to enable; false to disable
   */
  public void setEnabled(String subActionName, boolean enabled) {
    int actionNumber = indexOfSubAction(subActionName);

    if (actionNumber < 0) {
      throw new IllegalArgumentException("Unrecognized sub-action name '" + subActionName + "'.");
    }

    ((SubAction) subActions.get(actionNumber)).setEnabled(enabled);

    // The flag is stored either way, so a call made before initialization still takes effect
    // through initSubActionState.
    if (isResourceInitialized()) {
      setEnabledChoice(actionNumber, enabled);
    }
  }

  /**
   * Empty method the subclass overrides to perform the action.
   */
  public void perform() {
  }

  /**
   * Empty method the subclass overrides to perform an individual sub-action.
   *
   * @param subActionName the sub action to perform
   */
  public void performSubAction(String subActionName) {
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Resource keys
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * From resource keys, return the menu keys.
   */
  @Override
  protected String[] getMenuResourceKeys() {
    return getResourceKeys();
  }

  /**
   * From resource keys, return the toolbar keys.
   */
  @Override
  protected String[] getToolbarResourceKeys() {
    return getResourceKeys();
  }

  /**
   * From resource keys, return the popup keys.
   */
  @Override
  protected String[] getPopupResourceKeys() {
    return getResourceKeys();
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // Overridden methods
  //////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns an array of strings, each a sub-action name.
   * The array is built once and cached (clients are discouraged from modifying the returned array).
   */
  @Override
  protected String[] getSubActionNames() {
    // The array is built on the first call and never rebuilt. This is consistent only because
    // defineSubAction refuses to run after resources are initialized.
    if (subActionNames == null) {
      subActionNames = new String[subActions.size()];

      for (int i = 0; i < subActions.size(); i++) {
        SubAction sub = (SubAction) subActions.get(i);
        subActionNames[i] = sub.getName();
      }
    }

    return subActionNames;
  }

  /**
   * Returns an array of resource keys as strings.  The array is built once and cached
   * (clients are discouraged from modifying the returned array).
   *
   * @return a list of resource keys.
   */
  protected String[] getResourceKeys() {
    // The cache is filled once, like the sub-action name array. The i-th key belongs to the i-th
    // sub-action, so choice indexes line up with resource keys.
    if (resourceKeys == null) {
      resourceKeys = new String[subActions.size()];

      for (int i = 0; i < subActions.size(); i++) {
        SubAction sub = (SubAction) subActions.get(i);
        resourceKeys[i] = sub.getResourceKey();
      }
    }
    return resourceKeys;
  }

  /**
   * Initializes the enabled and selectable state of each sub-action.
   */
  @Override
  protected void initSubActionState() {
    for (int i = 0; i < subActions.size(); i++) {
      SubAction sub = (SubAction) subActions.get(i);

      // Both flags are copied from the stored sub-action state, indexed by list position.
      setEnabledChoice(i, sub.isEnabled());
      setCheckbox(i, sub.isSelectable());
    }
  }

  @Override
  protected final void setupExclusiveMenuGroups(CAbstractButton[] buttons) {
    if (exclusiveGroups == null) {
      return;
    }

    Iterator iter = exclusiveGroups.iterator();

    while (iter.hasNext()) {
      ExclusiveGroup group = (ExclusiveGroup) iter.next();
      String[] actionNames = group.getSubActionNames();
      CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

      for (int i = 0; i < actionNames.length; i++) {
        int actionNumber = indexOfSubAction(actionNames[i]);

        // Group names are only checked here, at menu setup. defineExclusiveGroup already threw for
        // an unknown name through setSelectable.
        if (actionNumber < 0) {
          throw new IllegalArgumentException("Unrecognized sub-action name '" + actionNames[i] + "'.");
        }

        // A new button group is made for each exclusive group on every call, and buttons are
        // indexed by sub-action position.
        buttonGroup.add(buttons[actionNumber]);
      }
    }
  }

  // marks this action as a VueAction
  @Override
  final boolean isVueAction() {
    return true;
  }

  @Override
  protected void invoke() {
    // Goes to the no-argument choiceAction, which always calls perform(), even when sub-actions
    // are defined.
    choiceAction();
  }

  /**
   * This method is called to perform the intended action of the class.
   */
  @Override
  protected final void choiceAction() {
    perform();
  }

  /**
   * Performs the given choice: <code>perform()</code> for an action with a single implicit sub-action,
   * otherwise <code>performSubAction</code> with the name of the chosen sub-action.
   *
   * @param choice the index of the chosen sub-action
   */
  @Override
  protected final void choiceAction(int choice) {
    // A single-sub-action action dispatches to perform() whatever the choice index is. Only
    // multi-sub-action actions map the index to a name, and that mapping throws on an index out of
    // range.
    if (!acceptingSubActions) {
      perform();
    } else {
      performSubAction(subActionNameAt(choice));
    }
  }

  /**
   * Sets the state of the button at the given position.  The button is either the sub-action or one
   * of the sub-items of a menu list.
   *
   * @param buttonObj the button (CAbstractButton)
   * @param choice    the choice on the menu
   * @param select    whether the button should be selected or not
   */
  @Override
  protected final void setButtonState(Object buttonObj, int choice, boolean select) {
    // The child item is chosen by the choice index within the given container object.
    CAbstractButton button = getChildItem(buttonObj, choice);

    if (buttonToGroup != null) {
      String actionName = subActionNameAt(choice);
      ExclusiveGroup group = (ExclusiveGroup) buttonToGroup.get(actionName);

      if (group != null) {
        CAbstractButton selectedButton = group.getSelectedButton();

        // Unselecting the remembered button clears the memory. Selecting it again changes nothing,
        // so a button that is already selected is not toggled off by its own reselection.
        if (button == selectedButton) {
          if (select == false) {
            group.setSelectedButton(null);
          }
        } else if (select == true) {
          // Clear the group's previously selected button and remember
          // this one as selected.
          setSelected(selectedButton, false);
          // The previous selection was unselected just before this point, so at most one button
          // per group is remembered as selected. When nothing was remembered, setSelected receives
          // null and returns at once.
          group.setSelectedButton(button);
        }
      }
    }

    // This always runs, grouped or not, so the requested state reaches the button itself even
    // after the group bookkeeping above.
    setSelected(button, select);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Private
  //////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the index of the sub-action.
   *
   * @param subActionName the name of the sub-action to find.
   * @return the index of the sub-action; returned values less than zero always indicate a failure.
   */
  private int indexOfSubAction(String subActionName) {
    int actionNumber = -1;

    // The implicit name always resolves to index 0, even in an action built with defineSubAction
    // only. For example, isSelectable() on an action with exactly one named sub-action still reads
    // that sub-action.
    if (subActionName.equals(DEFAULT_SUB_ACTION_NAME)) {
      actionNumber = 0;
    } else {
      for (int i = 0; i < subActions.size(); i++) {
        if (subActionName.equals(((SubAction) subActions.get(i)).getName())) {
          actionNumber = i;
          break;
        }
      }
    }

    return actionNumber;
  }

  /**
   * Converts a menu item choice to a name.
   *
   * @param choice the menu choice to look up in the list of sub-actions associated with this action.
   * @throws IllegalArgumentException if the choice passed in is not a legal value.
   */
  private String subActionNameAt(int choice) {
    // The upper bound is the number of defined sub-actions, so for 3 sub-actions only choices 0 to
    // 2 are valid.
    if (choice < 0 || choice >= subActions.size()) {
      throw new IllegalArgumentException("invalid choice=" + choice + " passed to convertChoiceToName.");
    }

    return ((SubAction) subActions.get(choice)).getName();
  }

  /**
   * Adds an exclusive group of sub-actions to this object's set of exclusive groups, which is used by
   * <code>setupExclusiveMenuGroups()</code> and <code>setButtonState()</code>.
   *
   * @param subActionNames a list of the sub-action names
   * @throws IllegalArgumentException throws if you try to add a subaction to more than one group.
   */
  private void addExclusiveGroup(String[] subActionNames) {
    if (exclusiveGroups == null) {
      exclusiveGroups = new HashSet();
    }

    ExclusiveGroup group = new ExclusiveGroup(subActionNames);
    // This is an identity-based set, so defining the same names twice yields two groups, and the
    // second definition throws on the names they share.
    exclusiveGroups.add(group);

    if (buttonToGroup == null) {
      buttonToGroup = new Hashtable();
    }

    for (int i = 0; i < subActionNames.length; i++) {
      String actionName = subActionNames[i];
      // The put replaces any earlier mapping, so a repeated name stays bound to the newest group.
      // A name already in another group throws, but that group and every earlier name of the new
      // group have already been rebound and stay so.
      ExclusiveGroup oldGroup = (ExclusiveGroup) buttonToGroup.put(actionName, group);

      if (oldGroup != null && oldGroup != group) {
        throw new IllegalArgumentException("Sub-action named '" + actionName + "' cannot belong to more " +
                "than one exclusive group of sub-actions.");
      }
    }
  }

}

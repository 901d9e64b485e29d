package com.melsanor.vueaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An action made of one or more choices, each shown as a menu item, a popup (RMB) menu item or a
 * tool bar button, according to the context it is added to.
 * <p>
 * Every choice has a resource key per kind of context (menu, tool bar, popup); the value of a key
 * is <code>text,icon,tooltip</code> (see {@link Resources#nextPart(StringBuffer)}). A null key
 * leaves the choice out of that kind of context. A choice may be a check item
 * (<code>setCheckbox</code>); check items are mutually exclusive when exclusion is on
 * (<code>setExclusion</code>). Selecting a choice calls {@link #choiceAction(int)}.
 * <p>
 * The resources are read when the action is first placed in a context; from then on the number of
 * choices is fixed ({@link #isResourceInitialized()}).
 */
public abstract class VueActionMultiMenu extends VueActionAbstractMenu {

	/** Context type of menus of the menu bar. */
	protected static final byte MENU_CONTEXT = 0;
	/** Context type of tool bars, button menus and status bars. */
	protected static final byte TOOLBAR_CONTEXT = 1;
	/** Context type of popup (right mouse button) menus. */
	protected static final byte POPUP_CONTEXT = 2;

	/** Resource part holding the text of an item. */
	protected static final byte TEXT_PART = 0;
	/** Resource part holding the icon file of an item. */
	protected static final byte ICON_PART = 1;
	/** Resource part holding the tool tip of an item. */
	protected static final byte TOOLTIP_PART = 2;

	/** Item view flag: show the text. */
	protected static final int VIEW_TEXT = 1;
	/** Item view flag: show the icon. */
	protected static final int VIEW_ICON = 2;

	// key of the sub-menu holding the choices in menus; null puts the choices in the menu itself
	private final String menuKey;
	// key of the tool tip of the sub-menus
	private final String titleKey;
	// key of the sub-menu holding the choices in popup menus
	private final String rmbKey;
	// resource keys per choice for menus, tool bars and popups
	private final String[] menuKeys;
	/**
	 * Parallel to menuKeys, indexed by choice; a null entry leaves that choice out of tool bars.
	 */
	private final String[] toolbarKeys;
	private final String[] popupKeys;
	// names of the choices, used by the sub-action conditions and by invoke(String)
	private final String[] choiceNames;

	// whether the resources were read and the number of choices is fixed
	private boolean resourceInitialized = false;
	// the choices are check items unless set otherwise per choice
	private boolean checkboxes = false;
	// per-choice check item setting that overrides the checkboxes flag
	private final Hashtable checkboxChoices = new Hashtable();
	// whether check items exclude each other
	private boolean exclusion = true;
	// selected and disabled choices
	private final BitSet selectedChoices = new BitSet();
	/**
	 * Bits beyond the choice count may be set; setEnabledAllChoices clears them too.
	 */
	private final BitSet disabledChoices = new BitSet();
	// whether the items are shown
	private boolean visible = true;
	// VIEW_TEXT/VIEW_ICON flags per context type
	private final int[] itemViews = { VIEW_TEXT, VIEW_ICON, VIEW_TEXT };
	// the items built for each context (context -> ContextView)
	private final Hashtable views = new Hashtable();

	/**
	 * The items of one context: one per choice (null where the choice is not shown) and the
	 * sub-menus that hold them.
	 */
	private static class ContextView {
		/**
		 * Indexed by choice; targets[i] is the menu or sub-menu items[i] was added to, so removal
		 * uses the same container.
		 */
		CAbstractButton[] items;
		Object[] targets;
		CMenu[] subMenus = new CMenu[0];

		ContextView(int count) {
			items = new CAbstractButton[count];
			targets = new Object[count];
		}

		/**
		 * Each addViewToContext call with a sub-menu key builds a new sub-menu, so the array grows
		 * by one per call.
		 */
		void addSubMenu(CMenu menu) {
			CMenu[] list = new CMenu[subMenus.length + 1];
			System.arraycopy(subMenus, 0, list, 0, subMenus.length);
			list[subMenus.length] = menu;
			subMenus = list;
		}
	}

	/**
	 * Creates an action without choices of its own; subclasses supply the keys and names by
	 * overriding the key and name getters.
	 */
	public VueActionMultiMenu() {
		this(null, null, null, null, null, null, null);
	}

	/**
	 * Creates an action with a single choice.
	 *
	 * @param key the resource key of the choice
	 */
	public VueActionMultiMenu(String key) {
		// Names are null, so the key also names the choice for invoke(String) and conditions.
		this(null, null, new String[] { key }, null);
	}

	/**
	 * @param menuKey key of the sub-menu holding the choices in menus, or null
	 * @param keys resource keys of the choices
	 * @param names names of the choices, or null to use the keys
	 */
	public VueActionMultiMenu(String menuKey, String[] keys, String[] names) {
		this(menuKey, null, null, keys, keys, keys, names);
	}

	/**
	 * @param menuKey key of the sub-menu holding the choices in menus, or null
	 * @param titleKey key of the tool tip of the sub-menu, or null
	 * @param keys resource keys of the choices
	 * @param names names of the choices, or null to use the keys
	 */
	public VueActionMultiMenu(String menuKey, String titleKey, String[] keys, String[] names) {
		this(menuKey, titleKey, null, keys, keys, keys, names);
	}

	/**
	 * @param menuKey key of the sub-menu holding the choices in menus, or null
	 * @param titleKey key of the tool tip of the sub-menus, or null
	 * @param rmbKey key of the sub-menu holding the choices in popup menus, or null
	 * @param keys resource keys of the choices
	 * @param names names of the choices, or null to use the keys
	 */
	public VueActionMultiMenu(String menuKey, String titleKey, String rmbKey, String[] keys, String[] names) {
		this(menuKey, titleKey, rmbKey, keys, keys, keys, names);
	}

	/**
	 * @param menuKey key of the sub-menu holding the choices in menus, or null
	 * @param titleKey key of the tool tip of the sub-menus, or null
	 * @param rmbKey key of the sub-menu holding the choices in popup menus, or null
	 * @param keys resource keys of the choices in menus
	 * @param toolbarKeys resource keys of the choices in tool bars
	 * @param rmbKeys resource keys of the choices in popup menus
	 * @param names names of the choices, or null to use the keys
	 */
	public VueActionMultiMenu(String menuKey, String titleKey, String rmbKey, String[] keys, String[] toolbarKeys,
			String[] rmbKeys, String[] names) {
		this.menuKey = menuKey;
		this.titleKey = titleKey;
		this.rmbKey = rmbKey;
		this.menuKeys = keys;
		this.toolbarKeys = toolbarKeys;
		this.popupKeys = rmbKeys;
		this.choiceNames = names;
	}

	//
	// Keys and names
	//

	/** @return the resource keys of the choices in menus */
	protected String[] getMenuResourceKeys() {
		return menuKeys;
	}

	/** @return the resource keys of the choices in tool bars */
	protected String[] getToolbarResourceKeys() {
		return toolbarKeys;
	}

	/** @return the resource keys of the choices in popup menus */
	protected String[] getPopupResourceKeys() {
		return popupKeys;
	}

	/** @return the names of the choices, or null when the keys name them */
	protected String[] getSubActionNames() {
		return choiceNames;
	}

	/** @return whether this action is a VueAction */
	boolean isVueAction() {
		return false;
	}

	/**
	 * @return the number of choices, from the names or else the longest list of keys
	 */
	private int getChoiceCount() {
		// Non-null names decide the count even when key lists are longer or shorter. Without
		// names, menu keys of 3 and tool bar keys of 2 give 3 choices.
		String[] names = getSubActionNames();
		if (names != null) {
			return names.length;
		}
		return Math.max(length(getMenuResourceKeys()),
				Math.max(length(getToolbarResourceKeys()), length(getPopupResourceKeys())));
	}

	private static int length(String[] list) {
		return (list == null) ? 0 : list.length;
	}

	/**
	 * @return the name of a choice: its name, or else its menu, tool bar or popup key
	 */
	private String getChoiceName(int choice) {
		// Fallback order is name, menu key, tool bar key, popup key. The first non-null entry
		// wins, so a choice missing from menus is still named by its other keys.
		String name = entry(getSubActionNames(), choice);
		if (name == null) {
			name = entry(getMenuResourceKeys(), choice);
		}
		if (name == null) {
			name = entry(getToolbarResourceKeys(), choice);
		}
		if (name == null) {
			name = entry(getPopupResourceKeys(), choice);
		}
		return name;
	}

	private static String entry(String[] list, int index) {
		return (list != null && index >= 0 && index < list.length) ? list[index] : null;
	}

	/**
	 * @return the keys used in the given type of context
	 */
	private String[] getResourceKeys(byte type) {
		switch (type) {
			case TOOLBAR_CONTEXT:
				return getToolbarResourceKeys();
			case POPUP_CONTEXT:
				return getPopupResourceKeys();
			default:
				return getMenuResourceKeys();
		}
	}

	/**
	 * Returns one part of the resource of a choice.
	 *
	 * @param type the context type (MENU_CONTEXT, TOOLBAR_CONTEXT or POPUP_CONTEXT)
	 * @param child the choice
	 * @param part TEXT_PART, ICON_PART or TOOLTIP_PART
	 * @return the part, or null when the choice has no key or the part is empty
	 */
	protected String getChildResource(byte type, int child, byte part) {
		return getResourcePart(entry(getResourceKeys(type), child), part);
	}

	private String getResourcePart(String key, byte part) {
		if (key == null) {
			return null;
		}
		// Reloaded on every call because nextPart consumes the buffer; text, icon and tool tip
		// each read from a fresh copy.
		StringBuffer value = loadResourceStringBuffer(key);
		if (value == null) {
			// a missing resource shows the key itself as the text
			return (part == TEXT_PART) ? key : null;
		}
		String token = Resources.nextPart(value);
		// A part is the (part + 1)th token. For ICON_PART, two tokens are read and the second is
		// kept.
		for (int i = 0; i < part; i++) {
			token = Resources.nextPart(value);
		}
		return token;
	}

	/**
	 * @return the type of a context: POPUP_CONTEXT for popup menus, MENU_CONTEXT for menus and the
	 * menu bar, TOOLBAR_CONTEXT for anything else
	 */
	protected byte contextType(Object context) {
		// Popup menus are tested before menus, so a popup is never typed MENU_CONTEXT.
		if (context instanceof CPopupMenu) {
			return POPUP_CONTEXT;
		}
		if ((context instanceof CMenu) || (context instanceof CMenuBar)) {
			return MENU_CONTEXT;
		}
		// Tool bars, button menus, status bars and plain containers all share the tool bar keys
		// and view.
		return TOOLBAR_CONTEXT;
	}

	/**
	 * Sets what the items show in one type of context.
	 *
	 * @param type the context type
	 * @param view VIEW_TEXT, VIEW_ICON or both
	 */
	protected void setItemView(byte type, int view) {
		// The type indexes itemViews directly, so it must be 0, 1 or 2.
		itemViews[type] = view;
	}

	//
	// Resource initialization
	//

	/**
	 * @return whether the resources have been read, after which the choices are fixed
	 */
	protected boolean isResourceInitialized() {
		return resourceInitialized;
	}

	private void initResources() {
		if (resourceInitialized) {
			return;
		}
		// Set before the callback runs, so a nested addViewToContext or invoke from
		// initSubActionState does not run it again.
		resourceInitialized = true;
		initSubActionState();
	}

	/**
	 * Called once when the resources are read; subclasses set the initial state of their choices
	 * here.
	 */
	protected void initSubActionState() {
	}

	/**
	 * Called after the items of a menu context are built; subclasses group the items that must
	 * behave as radio buttons.
	 *
	 * @param buttons the items, one per choice, null where a choice is not shown
	 */
	protected void setupExclusiveMenuGroups(CAbstractButton[] buttons) {
	}

	//
	// Contexts
	//

	/**
	 * Adds the items of the choices named in the condition to the context. A null or empty
	 * condition adds every choice; otherwise the condition lists choice names separated by '/'.
	 *
	 * @param context a menu, popup menu, button menu, tool bar or status bar; null reads the
	 *        resources only
	 * @param cond the names of the choices to add
	 */
	@Override
	public void addViewToContext(Object context, String cond) {
		// Runs before the count is read, so checkbox settings and initial state made in
		// initSubActionState apply to the first items built.
		initResources();
		if (context == null) {
			return;
		}
		registerContext(context);
		int count = getChoiceCount();
		ContextView view = (ContextView) views.get(context);
		// A view sized for an older choice count is replaced; its items are no longer tracked.
		if (view == null || view.items.length != count) {
			view = new ContextView(count);
			views.put(context, view);
		}
		byte type = contextType(context);
		String[] keys = getResourceKeys(type);
		// The view stays registered with all-null items, so getMenuChild returns nulls rather than
		// an empty array for this context.
		if (keys == null) {
			return;
		}

		Object target = context;
		// Tool bar contexts never get a sub-menu; the choices go straight into the tool bar.
		String subMenuKey = (type == MENU_CONTEXT) ? menuKey : ((type == POPUP_CONTEXT) ? rmbKey : null);
		if (subMenuKey != null) {
			CMenu subMenu = GUIFactory.createMenu();
			setupAbstractButton(subMenu, getResourcePart(subMenuKey, TEXT_PART), null, null);
			if (titleKey != null) {
				subMenu.setToolTipText(getResourcePart(titleKey, TEXT_PART));
			}
			// The sub-menu is disabled only when every choice below count is disabled.
			subMenu.setEnabled(isAnyChoiceEnabled(count));
			subMenu.setVisible(visible);
			addItem(context, subMenu);
			view.addSubMenu(subMenu);
			target = subMenu;
		}

		// Items become menu items whenever the target is a menu of any kind, including a sub-menu
		// built for the menu bar; otherwise they become buttons.
		boolean menuItems = (target instanceof CMenu) || (target instanceof CPopupMenu)
				|| (target instanceof CButtonMenu);
		for (int i = 0; i < count; i++) {
			// A choice is skipped when it has no key in this context or the condition does not
			// name it; its slot stays null.
			if (i >= keys.length || keys[i] == null || !shouldAddView(getChoiceName(i), cond)) {
				continue;
			}
			CAbstractButton item = createItem(type, i, menuItems, target instanceof CButtonMenu);
			addItem(target, item);
			view.items[i] = item;
			view.targets[i] = target;
		}
		if (menuItems) {
			// Called once per context, after all items exist, so subclasses see the complete item
			// array.
			setupExclusiveMenuGroups(view.items);
		}
	}

	/**
	 * Builds the item of one choice.
	 */
	private CAbstractButton createItem(byte type, int choice, boolean menuItem, boolean withIcon) {
		String key = getResourceKeys(type)[choice];
		String text = getResourcePart(key, TEXT_PART);
		String icon = getResourcePart(key, ICON_PART);
		String toolTip = getResourcePart(key, TOOLTIP_PART);
		int itemView = itemViews[type];
		// Button menus keep the icon whatever the item view says.
		if (!withIcon && (itemView & VIEW_ICON) == 0) {
			icon = null;
		}
		if (toolTip == null && text != null) {
			// Without a tool tip part, the text before the first backslash is looked up. "Open \
			// Ctrl+O" looks up "Open".
			toolTip = Resources.getText(text.split("\\\\")[0].trim());
		}

		CAbstractButton item;
		if (menuItem) {
			CMenuItem menu = isCheckbox(choice) ? (CMenuItem) GUIFactory.createCheckBoxMenuItem()
					: GUIFactory.createMenuItem();
			menu.setName(getChoiceName(choice));
			menu.addActionListener(this);
			item = menu;
		} else {
			CButton button = GUIFactory.createButton();
			button.addActionListener(this);
			item = button;
		}
		setupAbstractButton(item, text, icon, toolTip);
		// A tool bar button shows text only when text is in the item view and it has an icon. The
		// trailing space separates the text from the icon.
		if (!menuItem && icon != null && (itemView & VIEW_TEXT) != 0 && text != null) {
			item.setText(Resources.getText(text.split("\\\\")[0].trim()) + " ");
		}
		item.setEnabled(!disabledChoices.get(choice));
		item.setVisible(visible);
		// The selection is applied after setupAbstractButton, so the item starts in the stored
		// state in every new context.
		if (isCheckbox(choice)) {
			setSelected(item, selectedChoices.get(choice));
		}
		return item;
	}

	private static void addItem(Object target, CAbstractButton item) {
		// Menu-like targets take only menu items. A menu bar accepts only a CMenu, so a plain item
		// given to it is not added.
		if (target instanceof CMenu) {
			((CMenu) target).add((CMenuItem) item);
		} else if (target instanceof CPopupMenu) {
			((CPopupMenu) target).add((CMenuItem) item);
		} else if (target instanceof CButtonMenu) {
			((CButtonMenu) target).add((CMenuItem) item);
		} else if ((target instanceof CMenuBar) && (item instanceof CMenu)) {
			((CMenuBar) target).add((CMenu) item);
		} else if (target instanceof CToolBar) {
			((CToolBar) target).add((CComponent) item);
		} else if (target instanceof CStatusBar) {
			((CStatusBar) target).add((CComponent) item);
		} else if (target instanceof Container) {
			((Container) target).add((Component) item);
		}
	}

	private static void removeItem(Object target, CAbstractButton item) {
		if (target instanceof CMenu) {
			((CMenu) target).remove((CMenuItem) item);
		} else if (target instanceof CToolBar) {
			((CToolBar) target).remove((CComponent) item);
		} else if (target instanceof CStatusBar) {
			((CStatusBar) target).remove((CComponent) item);
		} else if (target instanceof Container) {
			((Container) target).remove((Component) item);
		}
	}

	/**
	 * Removes the items of this action from the context.
	 */
	@Override
	public void removeViewFromContext(Object context) {
		// Removed first, so later state updates no longer reach this context. The super call runs
		// even when no view was built.
		ContextView view = (ContextView) views.remove(context);
		if (view != null) {
			for (int i = 0; i < view.items.length; i++) {
				CAbstractButton item = view.items[i];
				if (item == null) {
					continue;
				}
				if (item instanceof CMenuItem) {
					((CMenuItem) item).removeActionListener(this);
				} else {
					((CButton) item).removeActionListener(this);
				}
				// Items are removed from the container they went into, then their sub-menus from
				// the context itself.
				removeItem(view.targets[i], item);
			}
			for (int i = 0; i < view.subMenus.length; i++) {
				removeItem(context, view.subMenus[i]);
			}
		}
		super.removeViewFromContext(context);
	}

	/**
	 * @return the items of this action in the context, one per choice, null where a choice is not
	 * shown; an empty array when the action is not in the context
	 */
	protected CAbstractButton[] getMenuChild(Object context) {
		ContextView view = (ContextView) views.get(context);
		if (view == null) {
			return new CAbstractButton[0];
		}
		// A copy, so callers cannot replace the items this action tracks.
		return view.items.clone();
	}

	/**
	 * @return the item of a choice in the context, or null
	 */
	protected CAbstractButton getChildItem(Object context, int choice) {
		ContextView view = (ContextView) views.get(context);
		if (view == null || choice < 0 || choice >= view.items.length) {
			return null;
		}
		return view.items[choice];
	}

	/**
	 * Makes the item of the choice with the given tool bar key the one a button menu shows.
	 */
	protected void setButtonPopupDefaultItem(CButtonMenu menu, String key) {
		String[] keys = getToolbarResourceKeys();
		for (int i = 0; keys != null && i < keys.length; i++) {
			if (key != null && key.equals(keys[i])) {
				// Only the first choice with a matching tool bar key is considered. An index below
				// zero leaves the shown item unchanged.
				int index = menu.getItemIndex(getChildItem(menu, i));
				if (index >= 0) {
					menu.setSelectedIndex(index);
				}
				return;
			}
		}
	}

	/**
	 * Cuts a part out of a sub-action condition.
	 *
	 * @param flags the condition
	 * @param begin start of the part
	 * @param end end of the part (exclusive)
	 * @param separator index of the separator next to the part; outside the condition means there
	 * is no such part
	 * @return the part, or "" when there is none
	 */
	protected String getFlagsSubString(String flags, int begin, int end, int separator) {
		// The part is empty when the separator lies outside the condition or the range is empty.
		// With flags "a/b", begin 2, end 10 and separator 1, the end is clamped to 3 and the
		// result is "b".
		if (separator < 0 || separator >= flags.length() || begin >= end) {
			return "";
		}
		return flags.substring(begin, Math.min(end, flags.length()));
	}

	//
	// State of the choices
	//

	/**
	 * Makes all choices check items, or none.
	 */
	protected void setCheckboxes(boolean check) {
		checkboxes = check;
		// Per-choice overrides are dropped, so the flag applies to every choice.
		checkboxChoices.clear();
	}

	/**
	 * Makes one choice a check item or a plain item. Items already built keep their kind.
	 */
	protected void setCheckbox(int choice, boolean check) {
		checkboxChoices.put(new Integer(choice), Boolean.valueOf(check));
	}

	private boolean isCheckbox(int choice) {
		Boolean check = (Boolean) checkboxChoices.get(new Integer(choice));
		// A per-choice setting wins over the global flag.
		return (check != null) ? check.booleanValue() : checkboxes;
	}

	/**
	 * Sets whether selecting a check item clears the others.
	 */
	protected void setExclusion(boolean exclusive) {
		exclusion = exclusive;
	}

	/**
	 * @return whether the choice is selected
	 */
	protected boolean getChoice(int choice) {
		return selectedChoices.get(choice);
	}

	/**
	 * Selects the choice.
	 */
	protected void setChoice(int choice) {
		setChoice(choice, true);
	}

	/**
	 * Selects or clears a choice in every context. With exclusion on, selecting a check item
	 * clears the other check items. A negative choice (none) does nothing.
	 */
	protected void setChoice(int choice, boolean select) {
		// A negative choice means none. BitSet would throw on it below.
		if (choice < 0) {
			return;
		}
		if (select && exclusion && isCheckbox(choice)) {
			// Clearing bit i does not disturb the loop, since the next search starts at i + 1.
			// Plain items that are set stay selected.
			for (int i = selectedChoices.nextSetBit(0); i >= 0; i = selectedChoices.nextSetBit(i + 1)) {
				if (i != choice && isCheckbox(i)) {
					selectedChoices.clear(i);
					updateButtons(i, false);
				}
			}
		}
		// With exclusion on, a check item is set only after the others are cleared. Deselecting
		// never touches other choices.
		selectedChoices.set(choice, select);
		updateButtons(choice, select);
	}

	private void updateButtons(int choice, boolean select) {
		for (Enumeration e = views.keys(); e.hasMoreElements();) {
			setButtonState(e.nextElement(), choice, select);
		}
	}

	/**
	 * Shows the selection of a choice on its item in one context.
	 *
	 * @param context the context
	 * @param choice the choice
	 * @param select whether the choice is selected
	 */
	protected void setButtonState(Object context, int choice, boolean select) {
		setSelected(getChildItem(context, choice), select);
	}

	/**
	 * Enables or disables a choice in every context.
	 */
	protected void setEnabledChoice(int choice, boolean enabled) {
		// A negative choice throws IndexOutOfBoundsException from BitSet.
		disabledChoices.set(choice, !enabled);
		for (Enumeration e = views.elements(); e.hasMoreElements();) {
			ContextView view = (ContextView) e.nextElement();
			if (choice < view.items.length && view.items[choice] != null) {
				view.items[choice].setEnabled(enabled);
			}
			for (int i = 0; i < view.subMenus.length; i++) {
				// Sub-menus are refreshed in every context, since one choice can change whether
				// any choice is enabled.
				view.subMenus[i].setEnabled(isAnyChoiceEnabled(view.items.length));
			}
		}
	}

	/**
	 * Enables or disables every choice.
	 */
	protected void setEnabledAllChoices(boolean enabled) {
		// Covers disabled bits beyond the choice count. With 3 choices and bit 5 set, length() is
		// 6, so choices 0 to 5 are updated.
		int count = Math.max(getChoiceCount(), disabledChoices.length());
		for (int i = 0; i < count; i++) {
			setEnabledChoice(i, enabled);
		}
	}

	private boolean isAnyChoiceEnabled(int count) {
		// For example, with choices 0 and 1 disabled, nextClearBit is 2: true for count 3, false
		// for count 2, and always false for count 0.
		return disabledChoices.nextClearBit(0) < count;
	}

	/**
	 * Enables or disables every choice of the action.
	 */
	@Override
	protected void setEnabled(boolean enabled) {
		setEnabledAllChoices(enabled);
	}

	/**
	 * Shows or hides every item of the action.
	 */
	public void setVisible(boolean show) {
		visible = show;
		for (Enumeration e = views.elements(); e.hasMoreElements();) {
			ContextView view = (ContextView) e.nextElement();
			for (int i = 0; i < view.items.length; i++) {
				if (view.items[i] != null) {
					view.items[i].setVisible(show);
				}
			}
			for (int i = 0; i < view.subMenus.length; i++) {
				view.subMenus[i].setVisible(show);
			}
		}
	}

	//
	// Performing
	//

	/**
	 * Runs the choice whose item was pressed. A check item takes the state of its item (a tool bar
	 * button toggles) before the choice runs. An event of any other component goes to
	 * {@link #unrecognizedAction(ActionEvent)}.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		for (Enumeration en = views.elements(); en.hasMoreElements();) {
			ContextView view = (ContextView) en.nextElement();
			for (int i = 0; i < view.items.length; i++) {
				// Matched by identity. The first matching item runs, so one event performs one
				// choice.
				if (view.items[i] != null && view.items[i] == source) {
					if (isCheckbox(i)) {
						// A check box menu item has already toggled itself, so its state is taken.
						// A button has no state, so the stored selection is flipped.
						boolean select = (source instanceof CCheckBoxMenuItem)
								? ((CCheckBoxMenuItem) source).getState() : !getChoice(i);
						setChoice(i, select);
					}
					choiceAction(i);
					return;
				}
			}
		}
		unrecognizedAction(e);
	}

	/**
	 * Handles an action event of a component that is not an item of a choice, such as a tree or a
	 * button the action built itself. Subclasses implement what it does.
	 *
	 * @param e the event
	 */
	public void unrecognizedAction(ActionEvent e) {
	}

	/**
	 * Runs a choice by name, as if its item were pressed. A null name runs {@link #invoke()}.
	 *
	 * @param subAction the name of the choice
	 */
	@Override
	public void invoke(String subAction) {
		// Ensures initSubActionState has run before a choice performs, even if the action was
		// never placed in a context.
		initResources();
		if (subAction == null) {
			invoke();
			return;
		}
		int count = getChoiceCount();
		for (int i = 0; i < count; i++) {
			// The first choice with the name wins. An unknown name throws IllegalArgumentException
			// rather than being ignored.
			if (subAction.equals(getChoiceName(i))) {
				performChoice(i);
				return;
			}
		}
		throw new IllegalArgumentException("Sub-action " + subAction + " is not defined for this action "
				+ getClass().getName() + ".");
	}

	/**
	 * Runs the action without a choice: the first choice, if there is one.
	 */
	protected void invoke() {
		if (getChoiceCount() > 0) {
			performChoice(0);
		}
	}

	private void performChoice(int choice) {
		if (isCheckbox(choice)) {
			// Toggles like a click, so choiceAction sees the new state.
			setChoice(choice, !getChoice(choice));
		}
		choiceAction(choice);
	}

	/**
	 * Performs the action when no choice is given: the first choice.
	 */
	protected void choiceAction() {
		choiceAction(0);
	}

	/**
	 * Performs a choice. Subclasses implement what their choices do.
	 *
	 * @param choice the index of the choice
	 */
	protected void choiceAction(int choice) {
	}
}

/*
 * Implements the toolkit's tabbed-pane interface as a JPanel with a CardLayout that shows one
 * child at a time and draws no tabs. An ordered list of components mirrors the cards. Each card is
 * registered under its list position as a string key, so selecting index n shows the card named
 * "n". Inserting or removing in the middle empties the panel and re-adds every component in the
 * new order, which renumbers the keys. The selection is then restored, shifted so it follows the
 * component that was selected before.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.border.CBorder;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class CardTabbedPane extends JPanel implements CTabbedPane
{
	/**
	 * Tab order. A component's position in this list must equal its card key, because every
	 * selection by index depends on that.
	 */
	private List tabComponents = new ArrayList();
	/**
	 * -1 means nothing has been selected yet. getSelectedIndex turns it into 0 once tabs exist.
	 */
	private int selectedTabIndex = -1;
	
	public CardTabbedPane()
	{
		super(new CardLayout());
	}
	
	/**
	 * Per-tab colours are read and written directly on the tab's component. An index outside the
	 * list throws from List.get.
	 */
	public Color getForegroundAt(int index) {
		return ((Component) tabComponents.get(index)).getForeground();
	}

	public Color getBackgroundAt(int index) {
		return ((Component) tabComponents.get(index)).getBackground();
	}

	public void setBackgroundAt(int index, Color background) {
		((Component) tabComponents.get(index)).setBackground(background);
	}

	public void setForegroundAt(int index, Color foreground) {
		((Component) tabComponents.get(index)).setForeground(foreground);
	}
		
	public void addTab(String tabName, CIcon icon,
					   CComponent component, String tip)
	{
			// The key is the tab count before adding, so the new card's key equals its index. With
			// three tabs, the next one is registered as "3".
			String key = Integer.toString(tabComponents.size());
			tabComponents.add(component);
			// The String argument picks the constraints overload, which CardLayout uses as the
			// card name. It does not reach this class's add(Component, int).
			super.add((Component)component, key);
	}
	
	public Component add(Component component)
	{
		// A plain add becomes a new last tab. The component must also implement CComponent, or the
		// cast fails.
		addTab(null, null, (CComponent)component, null);
		return component;
	}
	
	public Component add(Component component, int index)
	{
		// -1 means append at the end.
		if (index == -1)
		{
			this.add(component);
		}
		else if ((index >= -1) && (index < tabComponents.size()))
		{
			final int currentSelectedIndex = this.getSelectedIndex();
			// The copy is taken before removeAll clears the list.
			final List tempTabs = new ArrayList(tabComponents);
			
			// Clearing and re-adding in order renumbers every card key, so keys keep matching
			// positions.
			this.removeAll();
			
			int i = 0;
			for (i = 0; i < index; ++i)
			{
				this.add((Component)tempTabs.get(i));
			}
			
			this.add(component);
			
			for (i = index; i < tempTabs.size(); ++i)
			{
				this.add((Component)tempTabs.get(i));
			}
			
			int currentIndex = currentSelectedIndex;
			if (currentIndex < 0)
			{
				currentIndex = 0;
			}
			else
			{
				// Example: with tabs A,B,C and B selected (1), inserting X at 0 gives X,A,B,C and
				// the selection moves to 2, still B. Inserting at 2 leaves it at 1.
				if (currentIndex >= index)
				{
					++currentIndex;
				}
			}
			// Re-selecting is required because removeAll reset the stored index to -1.
			this.setSelectedIndex(currentIndex);
		}
		else
		{
			throw new IndexOutOfBoundsException();
		}
		
		return component;
	}
	
	public void remove(int index)
	{
		// An index outside the tab range is ignored without error.
		if ((index >= 0) && (index < this.getTabCount()))
		{
			final int currentSelectedIndex = this.getSelectedIndex();
			// This is captured before removeAll resets the selection.
			final boolean currentSelectedComponentRemoved =
				(currentSelectedIndex == index);
				
			final List tempTabs = new ArrayList(tabComponents);
			
			this.removeAll();
			
			int i = 0;
			for (i = 0; i < index; ++i)
			{
				this.add((Component)tempTabs.get(i));
			}
			
			for (i = index + 1; i < tempTabs.size(); ++i)
			{
				this.add((Component)tempTabs.get(i));
			}
			
			// Removing the selected tab selects the first remaining tab, or leaves no selection
			// when none remain.
			if (currentSelectedComponentRemoved)
			{
				if (this.getTabCount() <= 0)
				{
					this.selectedTabIndex = -1;
				}
				else
				{
					this.setSelectedIndex(0);
				}
			}
			else
			{
				int currentIndex = currentSelectedIndex;
				// Example: with tabs A,B,C and C selected (2), removing 0 leaves B,C and selection
				// 1, still C.
				if (currentIndex > index)
				{
					--currentIndex;
				}
				
				this.setSelectedIndex(currentIndex);
			}
		}
	}
	
	public void remove(Component component)
	{
		for (int i = 0; i < tabComponents.size(); ++i)
		{
			// Matches by identity and removes only the first match. An unknown component changes
			// nothing.
			if (tabComponents.get(i) == component)
			{
				remove(i);
				break;
			}
		}
	}
	
	public void removeAll()
	{
		super.removeAll();
		tabComponents.clear();
		selectedTabIndex = -1;
	}
	
	public void setSelectedComponent(Component component)
	{
		for (int i = 0; i < tabComponents.size(); ++i)
		{
			if (tabComponents.get(i) == component)
			{
				setSelectedIndex(i);
				break;
			}
		}
	}

	public void addChangeListener(CChangeListener listener) {}
	public void removeChangeListener(CChangeListener listener) {}
	public void setTitleAt(int tabIndex, String title) {}

	public int getSelectedIndex()
	{
		// Lazily selects the first tab when tabs exist but none was chosen, so a non-empty pane
		// never reports -1.
		if ((selectedTabIndex < 0) && (tabComponents.size() > 0))
		{
			selectedTabIndex = 0;
		}
			
		return(selectedTabIndex);
	}
		
	public void setSelectedIndex(int index)
	{
		// -1 leaves the current selection and shown card unchanged.
		if (index == -1) {
			return;
		}
		
		if ((index >= -1) && (index < tabComponents.size()))
		{
			selectedTabIndex = index;
		
			// Show the card registered under the selected index
			String key = Integer.toString(selectedTabIndex);
			((CardLayout)this.getLayout()).show(this, key); 	
		}
		else
		{
			// Any other index outside the list is rejected.
			throw new IndexOutOfBoundsException();
		}
	}

	public int getTabCount()
	{
		return(tabComponents.size());
	}
	
	public Component getComponentAt(int index)
	{
		return((Component)tabComponents.get(index));
	}
	
	public Component getSelectedComponent()
	{
		// Stays null when the pane has no tabs.
		Component selectedComponent = null;
		
		final int index = getSelectedIndex();
		if (index >= 0)
		{
			selectedComponent = getComponentAt(index);
		}
		
		return(selectedComponent);
	}
	
	public void setBorder(CBorder border)
	{
		super.setBorder((Border)border);
	}

	public void setTabPlacementTop(boolean top){
		//empty method
	}

}

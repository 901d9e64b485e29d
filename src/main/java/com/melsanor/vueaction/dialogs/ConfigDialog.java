package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Hashtable;

/* ----------------------------------------------------------- 
 *
 * Class Purpose:  The purpose of the ConfigDialog is to allow
 *   the user to specify the configuration values within the Vue system.
 * 
 * -----------------------------------------------------------
 */
public class ConfigDialog extends VueBasicDialog implements CChangeListener, ActionListener
{
	
	private Hashtable panelToDialog = new Hashtable();
	private CTabbedPane tabbedPane = GUIFactory.createTabbedPane();
	
	private PropertyPageBase currentDialog = null;
	/**
	 * This flag stops stateChanged from reacting to the tab switch it makes itself when moving
	 * back to a page that failed validation.
	 */
	private boolean suppressSelectionCheck = true;

	/**
	 * Creates a <code>ConfigDialog</code> for modifying client configurable Vue
	 * settings.
	 *
	 * @param parent
	 *                 The <code>Window</code> owner that the dialog will be created
	 *                 for.
	 */
	public ConfigDialog (Window parent)
	{
		super(parent, "CONFIG");
	} // end ConfiguDialog()



	/**
	 * Performs the buildDialog functionality.
	 */
	@Override
	protected void buildDialog()
	{
        super.buildDialog();
        addToCenter(tabbedPane);
        
		if (currentDialog == null)
		{
			// This needs at least one panel added before the dialog is built; getComponentAt(0)
			// throws on an empty tabbed pane.
			selectPanelByComponent(tabbedPane.getComponentAt(0));
			tabbedPane.setSelectedIndex(0);
		}
		
		// The listener is added only after the first selection, so that selection does not trigger
		// validation.
		tabbedPane.addChangeListener(this);
	} // end buildDialog()
	
	public void addPanel(PropertyPageBase panel)
	{
	    addPanel(panel, false);
	}

	public void addPanel(PropertyPageBase panel, boolean select)
	{
		// The panel component is the key, so stateChanged and OK can find the page from a tab's
		// component.
		panelToDialog.put(panel.getPanel(), panel);
		tabbedPane.add((Component)panel.getPanel());
		int index = tabbedPane.getTabCount() - 1;
		
		if (index >= 0)
		{
			tabbedPane.setTitleAt(index, panel.getTitle());
			if (select) 
			{
				tabbedPane.setSelectedIndex(index);
				activatePanel(panel);
			}
		}
	}

	/**
	 * The purpose of this method is to handle the action when the
	 * specified button is selected.
	 *
	 * @param  button  The index of the button selected.
	 */
	@Override
	protected void buttonAction(int button)
	{
		
		switch (button)
		{ 
		    case 0:
		        // Only apply the changes when the current page validates.
		        PropertyPageBase currentPropertyPage = getCurrentPanel();
                // Only the visible page is validated, but then every page saves its properties; if
                // it fails to validate, the dialog stays open and nothing is saved.
                if(currentPropertyPage != null && currentPropertyPage.validateProperties())
                {
                    int n = tabbedPane.getTabCount();
                    for (int i = 0; i < n; i++)
    				{
                        Object panel = panelToDialog.get(tabbedPane.getComponentAt(i));
    				    if (panel instanceof PropertyPageBase) {
    				        PropertyPageBase ppb = (PropertyPageBase) panel;
    				        ppb.updateProperties();
    				    }
    				}
                    super.buttonAction(button);
                }
		        break;
			default:
		        super.buttonAction(button);
		        break;
		}
	} // end buttonAction()

	private void activatePanel(PropertyPageBase propertyPage)
	{
		currentDialog = propertyPage;
		currentDialog.selectNotify();
	} // end activatePanel()
	
	/**
	 * Call the selectNotify method
	 *
	 * @param  componentKey  Component that is selected.
	 */
	private void selectPanelByComponent(Object componentKey)
	{
		currentDialog = (PropertyPageBase)panelToDialog.get(componentKey);
		
		if (currentDialog != null)
		{
			currentDialog.selectNotify();
		} // end if
		
	} // end selectPanelByComponent()
	
	private PropertyPageBase getCurrentPanel()
	{
		return currentDialog;

	} // end getCurrentPanel()

    /** {@inheritDoc} */
    @Override
    public void stateChanged(EventObject evt)
    {
        super.construct();
        if (suppressSelectionCheck)
        {
		    // A page that fails to validate keeps focus: the flag is cleared so switching back to
		    // it does not run this check again, then it is set again.
		    if (currentDialog.validateProperties())
		    {
		        selectPanelByComponent(tabbedPane.getSelectedComponent());
		    }
		    else
		    {
		        suppressSelectionCheck = false;
		        tabbedPane.setSelectedComponent((Component)currentDialog.getPanel());
		        suppressSelectionCheck = true;
		    }
        }
    }
    
}

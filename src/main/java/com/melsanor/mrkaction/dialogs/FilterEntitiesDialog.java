/*
 * Builds a tabbed filter dialog whose five tabs are property panels built from the constructor
 * arguments, each tab registered in panelsByComponent so a selected component can be mapped back
 * to its panel. buildDialog creates the tabs, makes the first one current and then pushes the
 * given filter properties into every panel. When the user switches tabs, stateChanged lets the
 * switch stand only if the panel being left validates; otherwise it moves the selection back. OK
 * validates the current panel and then has every panel write its values through updateProperties.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.markupbean.Markup;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.PropertiesPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Set;

/**
 * Tabbed dialog for filtering markup entities.
 */
public class FilterEntitiesDialog extends VueBasicDialog
        implements CChangeListener, ActionListener {
    
    /**
     * Maps each tab's component to the PropertiesPanel that owns it; filled by addTab and read
     * whenever a selected component must become a panel.
     */
    private Hashtable panelsByComponent;
    private CTabbedPane tabbedPane = GUIFactory.createTabbedPane();
    private String[] tabKeys = null;
    private Set entityClasses;
    private Set relationClasses;
    private int minValue;
    private int maxValue;
    private Markup[] markups;
    private MrkFilterProperties filterProperties = null;
    /**
     * Panel of the selected tab. stateChanged validates it without a null check, so it must be set
     * before the change listener is attached.
     */
    private PropertiesPanel currentPanel = null;

    /**
     * True while tab changes should be validated. Cleared only around the selection rollback in
     * stateChanged, so any change event that rollback raises skips validation.
     */
    private boolean suppressTabChange = true;

    public FilterEntitiesDialog(Window owner, String[] tabKeys,
            Set entityClasses, Set relationClasses,
            int min, int max, Markup[] markups,
            MrkFilterProperties props) {
        
        super(owner, "FILTER_ENTITIES");
        this.tabKeys =  tabKeys;
        this.entityClasses = entityClasses;
        this.relationClasses = relationClasses;
        this.minValue = min;
        this.maxValue = max;
        this.markups = markups;
        this.filterProperties = props;
    }

    @Override
    protected void buildDialog() {
        super.buildDialog();
        
        panelsByComponent = new Hashtable();
        
        addToCenter(tabbedPane, "Center");
        
        // tabKeys needs at least five entries, one per tab in this order; a shorter array throws
        // ArrayIndexOutOfBoundsException here.
        addTab(new AuthorFilterDialog(this, tabKeys[0], entityClasses));
        addTab(new EntityFilterDialog(this, tabKeys[1], relationClasses));
        addTab(new ModifiedDateFilterDialog(this, tabKeys[2]));
        addTab(new RangeFilterDialog(this, tabKeys[3], minValue, maxValue));
        addTab(new LayerFilterDialog(this, tabKeys[4], markups));
        
        // Selecting the first panel before the listener is attached sets currentPanel and calls
        // selectNotify without a validation pass.
        selectPanel(tabbedPane.getComponentAt(0));
        tabbedPane.addChangeListener(this);
        
        tabbedPane.setSelectedIndex(0);
        
        center();
        setProperties2(filterProperties);
    }
    
    /**
     * Show dialog starting with a certain tab.
     * @param tabIndex index of tab to initially show.
     */
    public void showTab(int tabIndex) {
        Dimension dim = getSize();
        // Makes the height four thirds of the current width, e.g. 300 wide gives 400 high.
        dim.height = 4 * dim.width / 3; 
        setSize(dim);
        // Making the target panel current before changing the index means the change event
        // validates the panel being shown, not the one shown before.
        selectPanel(tabbedPane.getComponentAt(tabIndex));
        tabbedPane.setSelectedIndex(tabIndex);
        show();
    }
    
    /**
     * Loads the icon named by the second part of the given dialog resource.
     */
    public CIcon loadTabIcon(String resource) {
        StringBuffer sb = 
            com.melsanor.util.Resources.loadDialogStringBuffer(
                resource);
        // Skips the first part of the resource string, so the icon name comes from its second
        // part.
        com.melsanor.util.Resources.nextPart(sb);
        return IconCache.loadIcon(
            com.melsanor.util.Resources.nextPart(sb));
    }
    
    private void addTab(PropertiesPanel panel) {
        panelsByComponent.put(panel.getPanel(), panel);
        tabbedPane.add((Component) panel.getPanel());
        // The panel was just appended, so its title belongs to the last tab index.
        int idx = tabbedPane.getTabCount() - 1;
        if (idx >=0) {
            tabbedPane.setTitleAt(idx, panel.getTitle());
        }
    }

    /**
     * Hands the same properties object to the panel of every tab, in tab order.
     */
    public void setProperties2(MrkFilterProperties filterProperties) {
        int componentCount = tabbedPane.getTabCount();
        for (int idx = 0; idx < componentCount; idx++) {
            Object component = tabbedPane.getComponentAt(idx);
            
            Object idsp = panelsByComponent.get(component);
            if (idsp instanceof PropertiesPanel) {
                ((PropertiesPanel) idsp).setProperties(filterProperties); 
            }
        }
    }
    
    @Override
    protected void buttonAction(int buttonType) {
        switch (buttonType) {
            case 0:
                // OK closes the dialog only when the current panel validates; otherwise the dialog
                // stays open and nothing is written back.
                if (getCurrentPanel() != null
                        && getCurrentPanel().validateProperties()) {
                    updateProperties2();
                    setResult(true);
                    close();
                }
                break;

            default:
                super.buttonAction(buttonType);
                break;
        }
    }
    
    /*
     * Note that this will initialize panels when they are selected in tabbedPane
     */
    private void selectPanel(Object c) {
        currentPanel = (PropertiesPanel) panelsByComponent.get(c);
        if (currentPanel != null) {
            currentPanel.selectNotify();
        }
    }
    
    private PropertiesPanel getCurrentPanel() {
        return currentPanel;
    }
    
    @Override
    public void stateChanged(EventObject eo) {
        super.construct();
                
        if (suppressTabChange) {
            // A valid panel allows the switch. An invalid one keeps the user on it by selecting
            // its component again, with validation turned off for that step.
            if (currentPanel.validateProperties()) {
                selectPanel(tabbedPane.getSelectedComponent());
            } else {
                suppressTabChange = false;
                tabbedPane.setSelectedComponent((Component) currentPanel.getPanel());
                suppressTabChange = true;
            }
        }        
    }
    
    private void updateProperties2() {
        // The current panel is validated again before every panel, visited or not, copies its
        // values through updateProperties.
        if (getCurrentPanel() != null
                && getCurrentPanel().validateProperties()) {
            int componentCount = tabbedPane.getTabCount();
            for (int idx = 0; idx < componentCount; idx++) {
                Object component = tabbedPane.getComponentAt(idx);
                
                Object idsp = panelsByComponent.get(component);
                if (idsp instanceof PropertiesPanel) {
                    ((PropertiesPanel) idsp).updateProperties();
                }
            }
        }
    }
}

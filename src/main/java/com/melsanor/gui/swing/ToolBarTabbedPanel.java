package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.SwingConstants;

/**
 * Tool bar that holds its components in a tabbed pane, with a resize
 * separator placed on the side facing away from its preferred location.
 */
 class ToolBarTabbedPanel
    extends SwingToolBar
    implements CTabbedPane
{
    
    
    /**
     * ToolBarTabbedPanel constructor using a standard tabbed pane.
     *
     * @param parent The frame to use as the parent
     */
    ToolBarTabbedPanel( Frame parent )
    {
        // Defaults to a standard tabbed pane rather than a card tabbed pane.
        this( parent, true );
    }

    /**
     * ToolBarTabbedPanel constructor.
     *
     * @param parent               The frame to use as the parent
     * @param standardOrCardLayout true for a standard tabbed pane, false for a card tabbed pane
     */
    ToolBarTabbedPanel( Frame parent, boolean standardOrCardLayout )
    {
        super(parent);
       // Goes to the superclass because this class's own setLayout ignores its argument.
       super.setLayout( new BorderLayout() );
       if( standardOrCardLayout )
           tabs = new TabbedPane();
       else
           tabs = new CardTabbedPane();
        // Tabs sit at the bottom of the panel.
        tabs.setTabPlacementTop( false );

        // Only the tabbed pane and the resize separator are added directly to the panel; every
        // other add goes into the tabs.
        super.add( (Component) tabs, BorderLayout.CENTER );
 
    }
    
    
    /**
     * The layout is fixed; this method does nothing.
     *
     * @param layout ignored
     */
    public void setLayout(LayoutManager layout)
    {
    }

    /**
     * Places the resize separator on the side opposite the preferred location.
     */
    protected void updateToolBarPlacement()
    {
        if( toolBar != null )
        {
            // remove before re-adding at the new location
            super.remove( (Component) toolBar ); 

            // The separator goes on the edge facing away from the docking side: docked west puts
            // it at the east edge. A location other than the four letters leaves the separator out
            // of the panel.
            if( this.getPreferredLocation() == 'w' )
            {
                toolBar.setOrientation( SwingConstants.VERTICAL );
                // Forward is set to true for west and south docking and to false for east and
                // north.
                toolBar.setForward( true );
                super.add( toolBar, BorderLayout.LINE_END );
            }
            else if( this.getPreferredLocation() == 'e' )
            {
                toolBar.setOrientation( SwingConstants.VERTICAL );
                toolBar.setForward( false );
                super.add( toolBar, BorderLayout.LINE_START );
            }
            else if( this.getPreferredLocation() == 's' )
            {
                toolBar.setOrientation( SwingConstants.HORIZONTAL );
                toolBar.setForward( true );
                super.add( toolBar, BorderLayout.PAGE_START );
            }
            else if( this.getPreferredLocation() == 'n' )
            {
                toolBar.setOrientation( SwingConstants.HORIZONTAL );
                toolBar.setForward( false );
                super.add( toolBar, BorderLayout.PAGE_END );
            }
        }
    }

    /**
     * Sets the preferred location and repositions the resize separator.
     *
     * @param location 's', 'e', 'n', 'w'
     */
    public void setPreferredLocation(char location)
    {
        super.setPreferredLocation( location );
        updateToolBarPlacement();
    }

    /**
     * @see CContainer#add
     */
    public Component add( CComponent c )
    {
        // Delegates to the Component overload, so the component becomes a tab rather than a direct
        // child.
        return add( (Component) c );
    }

    /**
     * Overloaded add to add to the tabbed pane
     *
     * @param c The <code>Component</code> to add
     *
     * @return the inserted <code>Component</code>
     */
    public Component add( Component c )
    {
        
        return ( tabs.add( c ));
    }

    public Component add( Component c,  int idx)
    {
     
            	  return ( tabs.add( c, idx ));
      
    }
    /**
     * @see CContainer#add
     */
    public void remove( CComponent c )
    {
        remove( (Component) c );
    }

    public void remove( Component c )
    {
        tabs.remove( c );
        // Hides the panel once the last tab is gone.
        if (tabs.getComponentCount() <= 0)
          setVisible( false ); 
    }

    /**
     * removes all tabs
     */
    public void removeAll()
    {
        // The panel stays visible here even though it is now empty.
        tabs.removeAll();
    }

    /**
     * Number of components in the tabbed pane
     *
     * @return the number of tabs
     */
    public int getToolbarComponentCount()
    {
        // Guards against calls made during superclass construction, which happen before tabs is
        // assigned.
        if( tabs != null )
        {
            return tabs.getComponentCount();
        }
        return 0;
    }

    /**
     * set the background color and a brighter color for the
     * resize separator
     *
     * @param color The <code>Color</code>
     */
    public void setBackground(Color color)
    {
        super.setBackground( color );
        // Reads back the effective background, since the colour passed in may be null.
        Color background = super.getBackground();
        // The separator is drawn slightly brighter so it stands out from the panel.
        if( toolBar != null && background != null)            
           toolBar.setBackground( background.brighter() );
    }

    /**
     * Make this index visible
     *
     * @param index The <code>int</code> to set the tab to visible
     */
    public void setSelectedIndex(int index)
    {
        tabs.setSelectedIndex( index );
    }

    /**
     * Returns selected index
     *
     * @return the index of the choosen tab
     */
    public int getSelectedIndex()
    {
        return tabs.getSelectedIndex();
    }

    /**
     * Make this components as visible tab
     *
     * @param c The <code>Component</code> to make visible
     */
    public void setSelectedComponent(Component c)
    {
        tabs.setSelectedComponent( c );
    }

    /**
     * Return the visible tab
     *
     * @return the visible tab
     */
    public Component getSelectedComponent()
    {
        return tabs.getSelectedComponent();
    }

    /**
     * Set the title for the tab at this index
     *
     * @param idx   The index of the tab
     * @param title The <code>String</code> tab title
     */
    public void setTitleAt(int idx, String title)
    {
        tabs.setTitleAt( idx, title );
    }

    /**
     * Add a change listener
     *
     * @param l The change listener to add
     */
    public void addChangeListener(CChangeListener l)
    {
        tabs.addChangeListener( l );
    }

    /**
     * Remove a change listener
     *
     * @param l The <code>CChangeListener</code> to remove
     */
    public void removeChangeListener(CChangeListener l)
    {
        tabs.removeChangeListener( l );
    }

    /**
     * Number of tabs
     *
     * @return the number of tabs
     */
    public int getTabCount()
    {
        return tabs.getTabCount();
    }

    /**
     * Returns the component at the given tab index
     *
     * @param index The index of the tab
     */
    public Component getComponentAt( int index)
    {
        return  tabs.getComponentAt( index ) ;
                
    }


    /**
     * set whether the tab is visible
     *
     * @param isTop Whether the tabs are top of the pane
     */
    public void setTabPlacementTop(boolean isTop)
    {
        tabs.setTabPlacementTop( isTop );
    }

    public void setVisible( boolean newV)
    {
        // an empty panel is never shown
        if( tabs.getComponentCount() == 0)
        {
               newV = false;
 
        }
        super.setVisible( newV);
        // Only the selected tab's component follows the requested visibility; the other tabs'
        // components are always hidden.
        for( int i=0; i < tabs.getTabCount(); i++)
        {
               if( tabs.getSelectedIndex() == i)
               {
                     
                     tabs.getComponentAt( i).setVisible( newV);
               }
              else
              {
                  tabs.getComponentAt( i).setVisible( false);
              }
        }
    }

    /**
     * Adds the component as a tab; title, icon and tip are ignored.
     *
     * @param title ignored
     * @param icon  ignored
     * @param panel the component to add
     * @param tip   ignored
     */
    public void addTab(String title, CIcon icon, CComponent panel, String tip)
    {
        // The tab is added without any title, icon or tip.
        add( panel );
    }
    
    /**
     * Set the tab background
     *
     * @param idx   The index
     * @param color The <code>Color</code>
     */
    public void setBackgroundAt(int idx, Color color)
    {
        tabs.setBackgroundAt( idx, color );
    }

    /**
     * Get the background of this tab
     *
     * @param idx The index of the tab to get
     *
     * @return the tabs background
     */
    public Color getBackgroundAt(int idx)
    {
        return tabs.getBackgroundAt( idx);
    }

    /**
     * Set the foreground of this tab
     *
     * @param i     The index of the tab
     * @param color THe <code>Color</code>
     */
    public void setForegroundAt(int i, Color color)
    {
        tabs.setForegroundAt( i, color);
    }

    /**
     * Get the foreground of this tab
     *
     * @param i The index
     *
     * @return the foreground color
     */
    public Color getForegroundAt(int i)
    {
        return tabs.getForegroundAt( i);
    }

    /*======================================================================*
     | BODY: Private data
     *
     *======================================================================*/

    private CTabbedPane tabs = null;

    private final ResizeSeparator toolBar = new ResizeSeparator();

}

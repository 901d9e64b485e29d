/*
 * Shows the search fields of a document-management search definition as an edit panel, with a
 * search button and a hidden progress bar beneath them. applyEditProperties loads the fields from
 * the definition's "Edit" section. startSearch queues a job that sends the entered values to the
 * PropertyLoader. It hands any matches to DmsSearchBrowser, which puts them in a new result
 * folder, and then points the file chooser at that folder. buildDialog creates searchButton, so it
 * must run before addSearchListener is called.
 */
package com.melsanor.dialogs;

import com.melsanor.core.GUIElement;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.border.BevelBorder;

public class DmsSearchPanel  extends ElementEditPanel
{

 private PropertyTreeDialog controller=null;
  PropertyLoader propertyLoader;
  CProgressBar progressBar =null;
  private VueFrame frame = null;
  private CButton searchButton;
  private boolean searching = false;
  
    public DmsSearchPanel(VueFrame vueFrame, PropertyLoader propertyLoader)
    {

        this.frame = vueFrame;
        this.propertyLoader =propertyLoader;
        initProgressBar();
    }
  /**
   * The bar is indeterminate, so it animates without progress values; it stays hidden until
   * startSearch shows it and the job hides it again.
   */
  private void initProgressBar()
  {
    progressBar =  GUIFactory.createProgressBar();
    progressBar.setIndeterminate(true);
    progressBar.setBorder(GUIFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.gray));
    progressBar.setForeground(Color.green);
    progressBar.setBackground(Color.lightGray);
    progressBar.setPreferredSize(new Dimension(100, 20));
    progressBar.setStringPainted(false);
    progressBar.setVisible(false);
  }

  @Override
  protected void buildDialog()
  {
    super.buildDialog();
    CPanel panel = GUIFactory.createPanel(new BorderLayout());
    searchButton = GUIFactory.createButton(resolveKey("DMS_SEARCH"));
   
    panel.add((Component) searchButton,BorderLayout.LINE_END);
    panel.add((Component) progressBar,BorderLayout.CENTER);
   
    // The row has no label component; the button sits at the line end and the progress bar takes
    // the remaining width.
    addRow((CComponent) null, (CComponent) panel);
    addToFirstPanel(GUIFactory.createLabel(resolveKey("DMS_SEARCH_CRITERIA")));
  }

  /**
   * Uses the first child named "Edit"; its children become the panel's elements, so each must be a
   * GUIElement or the cast fails. For example, children [Columns, Edit(a, b)] give two elements
   * and true. A null root, no children or no Edit child returns false and leaves the elements
   * untouched.
   */
  public boolean applyEditProperties(Property rootProperty)
  {
    if(rootProperty != null)
    {
      Property[] properties = rootProperty.getChildren();
      if(properties != null)
      {
        for(int i = 0; i < properties.length; i++)
        {
          if(properties[i].getName().equals("Edit"))
          {
            Property[] editProperties = properties[i].getChildren();
            GUIElement[] elements = new GUIElement[editProperties.length];
            for(int j = 0; j < editProperties.length; j++)
            {
              elements[j] = (GUIElement) editProperties[j];
            }
            setElements(elements);
            return true;

          }
        }
      }
    }
    return false;
  }
    public void startSearch(final CFileChooser fileChooser, final DmsSearchBrowser dmsSearchBrowser)
    {
        progressBar.setVisible(true);
        Job job =new Job("DMS Search")
        {
            public void doWork()
            {
                boolean foundMatches = false;
                try
                {
                    Property[] searchProperties = getProperties();
                    // The current field values are wrapped in one "CSI_Search" property; the
                    // loader's reply lists the matching documents as its children.
                    final Property searchProperty = new Property("CSI_Search", searchProperties);
                    Property loadedProperties = propertyLoader.loadProperty(searchProperty);
                    if(loadedProperties != null)
                    {
                      Property [] propertyMatches = loadedProperties.getChildren();
                      if(propertyMatches != null && propertyMatches.length > 0)
                      {
                        // Each call adds a fresh numbered result folder under the browser's root
                        // and fills it with the matches.
                        final RemoteFile searchFolder =dmsSearchBrowser.search(propertyMatches);
                        if(searchFolder != null)
                        {
                          // The directory change is deferred through invokeLater rather than made
                          // directly inside the job.
                          GUIFactory.createUtilities().invokeLater(
                              new Runnable()
                          {
                              public void run()
                              {
                                  fileChooser.setCurrentDirectory(searchFolder);
                              }

                          });
                        }
                        // This is set even when no folder came back, so the no-matches message
                        // appears only for an empty or missing reply or an exception.
                        foundMatches = true;
                      }

                   }
                }
                catch(Exception ex)
                {
                    // The failure is only logged at debug level; the user then sees the no-matches
                    // message.
                    Messages.debugMsg("Could not Execute Search",ex);
                }
                // Because the exception is caught above, the bar is hidden on every path.
                progressBar.setVisible(false);
                if(!foundMatches)
                {
                    showMessage(resolveKey("DMS_NO_MATCHING_DOCUMENTS"));
                }
            }
        };
        frame.getActiveVueBean().getRootJobGroup().add(job);
    }

    private void showMessage(String message)
    {
        GUIFactory.createOptionPane().showMessageDialog(getContainer(),
            message,Resources.loadFrameString("JVUE_SHORTNAME"),
            2);

    }

    public Property[] getSearchProperties()
    {
       return getProperties(); 
    }
    /**
     * Besides storing the flag, this passes the state on as the controller's multi-select mode,
     * when a controller is set.
     */
    public void setSearching(boolean state)
    {
        searching = state;
        if(controller != null)
        {
            controller.setMultiSelect(state);
        }
    }
    public boolean isSearching()
    {
        return searching;
    }
    /**
     * Depends on searchButton, which exists only after buildDialog.
     */
    public void addSearchListener(ActionListener l)
    {
        searchButton.addActionListener(l);
    }
}

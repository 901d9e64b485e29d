/*
 * A non-modal dialog that shows a client clone of a source VueBean and keeps it in step with
 * remote collaboration events. initHandlers must run first: it creates the clone lazily, plus
 * markup, view and model updaters whose anonymous overrides read clientBean when called. The
 * handle methods pass events to those updaters, and all but state events are dropped while the
 * dialog is hidden. restoreCheckPoint replays the page, options, view or model events and markup
 * events saved in the collaboration bean's checkpoint. The menu offers quit and a background
 * colour choice, and close destroys the clone and detaches the model listener.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.CollaborationViewListener;
import com.melsanor.collaboration.MarkupUpdater;
import com.melsanor.collaboration.ModelUpdater;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrameEventBroadcaster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;

/**
 * CollaborationViewDialog shows a client clone of a VueBean that
 * follows the remote view, model and markup events of a
 * collaboration session.
 */

public class CollaborationViewDialog extends VueDialog implements ActionListener
{

  /**
   * The bean being mirrored; its collaboration bean supplies the session for the updaters and the
   * checkpoint.
   */
  private VueBean sourceBean = null;
  /**
   * The clone made by createClient; it stays null until initHandlers runs.
   */
  private VueBean clientBean = null;
  private MarkupUpdater markupHandler = null;
  private ModelUpdater modelHandler = null;
  private CollaborationViewListener viewHandler = null;

  /**
   * Builds only the menu bar; the clone is added later by initHandlers. pack sizes the dialog from
   * getPreferredSize.
   */
  public CollaborationViewDialog(Window owner, String title, VueBean vueBean)
  {
    super(owner);
    setModal(false);
    sourceBean = vueBean;
    getContentPane().setLayout(new BorderLayout());
    createMenuBar();

    setResizable(true);
    setLocation(50, 50);
    pack();
    setTitle(title);
  }

  /**
   * Markup events arriving while hidden are dropped; restoreCheckPoint can replay the saved ones.
   */
  public void handleMarkupEvent(RemoteMarkupEvent event)
  {
    if (markupHandler != null && isVisible())
      markupHandler.dispatchMarkupEvent(event);
  }

  /**
   * Unlike the other handlers, this one dispatches state events even while the dialog is hidden.
   */
  public void handleStateEvent(RemoteStateEvent event)
  {
    if (markupHandler != null)
      markupHandler.dispatchStateEvent(event);
  }

  public void handleViewEvent(RemoteViewEvent event)
  {
    if (viewHandler != null && isVisible())
      viewHandler.syncView(event, true);
  }

  public void handleModelEvent(RemoteModelEvent event)
  {
    if (modelHandler != null && isVisible())
      modelHandler.handleModelEvent(event);
  }

  /**
   * Each part is created only when missing, so repeated calls keep the same clone and handlers.
   * pack runs again after the clone is added.
   */
  public void initHandlers()
  {
    if (getClientBean() == null) {
      getContentPane().add(createClient(sourceBean), BorderLayout.CENTER);
      pack();
    }
    if (markupHandler == null) {
      // The override reads clientBean at call time, so the updater always targets the current
      // clone.
      markupHandler = new MarkupUpdater(getCollaborationBean3()) {
        public MarkupBean getMarkupBean()
        {
          return clientBean.getMarkupBean();
        }
      };
    }

    if (viewHandler == null) {
      viewHandler = new CollaborationViewListener(getCollaborationBean3()) {
        public VueBean getVueBean()
        {
          return clientBean;
        }
      };
    }

    if (modelHandler == null) {
      modelHandler = new ModelUpdater(getCollaborationBean3()) {
        public VueBean getVueBean()
        {
          return clientBean;
        }
      };
    }
  }

  /**
   * Needs initHandlers to have run, because it uses the clone and all three handlers. It returns
   * early when there is no checkpoint or the saved page is -1. Mouse wheel listeners are removed
   * again after the page change, as createClient also does.
   */
  public void restoreCheckPoint(boolean clearMarkupPanel)
  {
    CheckPoint checkPoint = getCollaborationBean3().getCheckPoint();
    ClbBeanID beanID      = getCollaborationBean3().getClbBeanID();
    if (checkPoint == null || checkPoint.getCurrentPage(beanID)==-1) {
      return;
    }
    getClientBean().setPage(checkPoint.getCurrentPage(beanID));
    removeMouseWheelListeners(getClientBean());
    getClientBean().doLayout();
    // apply the options event first
    RemoteEvent optionsEvent = checkPoint.getOptionsRemoteEvent(beanID);
    if (optionsEvent != null) {
      viewHandler.syncView((RemoteViewEvent) optionsEvent, true);
    }
    RemoteEvent viewEvents[] = checkPoint.getRemoteModelViewEvents(beanID);
    if (viewEvents != null) {
      for (int i = 0; i < viewEvents.length; i++) {
        if (viewEvents[i] instanceof RemoteViewEvent) {
          // View events with code 7001 are skipped during replay.
          if (viewEvents[i].getEvent() != 7001) {
            viewHandler.syncView((RemoteViewEvent) viewEvents[i], true);
          }
        } else if (getClientBean().is3dPage() && (viewEvents[i] instanceof RemoteModelEvent)) {
          modelHandler.handleModelEvent((RemoteModelEvent) viewEvents[i]);
        }
      }
    }
    // Clearing first means the replayed markup is not added on top of entities already shown.
    if (clearMarkupPanel) {
      clearMarkup();
    }
    RemoteEvent markupEvents[] = checkPoint.getRemoteMarkupEvents(beanID);
    if (markupEvents != null) {
      for (int i = 0; i < markupEvents.length; i++) {
        markupHandler.dispatchMarkupEvent((RemoteMarkupEvent) markupEvents[i]);
      }
    }
  }

  /**
   * Removes the entities of each layer in the clone's active markup; it does nothing when there is
   * no clone.
   */
  public void clearMarkup()
  {
    if (getClientBean() == null) return;
    MarkupLayer layers[] =
            (getClientBean().getMarkupBean()).getActiveMarkup().getLayers();
    MarkupBean markupBean = (getClientBean()).getMarkupBean();
    for (int i = 0; layers != null && i < layers.length; i++) {
      markupBean.removeMarkupEntities(layers[i]);
    }
  }

  /**
   * Returns null when there is no clone or no file info.
   */
  public String getFileName()
  {
    if (getClientBean() == null)
      return null;
    PAN_CtlFileInfo fileInfo = (getClientBean()).getFileInfo();
    String fileName = null;
    if (fileInfo != null) {
      fileName = fileInfo.getFileName();
    }
    return fileName;
  }

  /**
   * Acts by menu item name. For the background colour, a 3D page reads and writes the 3D
   * controller settings, while a 2D page sets the bean background and regenerates it. Cancelling
   * the colour dialog leaves the colour unchanged.
   */
  public void actionPerformed(ActionEvent ae)
  {
    Object source = ae.getSource();
    if (source instanceof CMenuItem) {
      if (((CMenuItem) source).getName().equals("file_quit")) {
        this.close();    }
      /*--------------------Start OPTIONS Menu------------------*/
      else if (((CMenuItem) source).getName().equals("options_bgcolor")) {
        if (getClientBean() == null) return;
        ColorChooserDialog colorDialog = new ColorChooserDialog(this);
        if (clientBean.is3dPage()) {
          colorDialog.setColor(
                  clientBean.getController()
                          .get3DController()
                          .getSettings().getOptionBackgroundColor());
        }
        else {
          colorDialog.setColor(clientBean.getBackground());
        }
        colorDialog.show();
        if (colorDialog.getResult()) {
          if (clientBean.is3dPage()) {
            clientBean.getController().get3DController().getSettings().setOptionBackgroundColor(colorDialog.getColor());
          }
          else {
            clientBean.setBackground(colorDialog.getColor());
            clientBean.regenerate(true);
          }
        }
      }
/*--------------------END OPTIONS Menu------------------*/
    }
  }

  /**
   * Cleanup errors are only logged, so super.close runs in every case.
   */
  public void close()
  {
    try {
      if (getClientBean() != null) {
        (getClientBean()).destroy();
      }
      if (modelHandler != null) modelHandler.detachListener();
    } catch (Exception e) {
      Messages.error("Dialog dispose exception: " + e);
    }
    super.close();
  }


  /**
   * The dialog always asks for 400 by 300, whatever its content.
   */
  public Dimension getPreferredSize()
  {
    return new Dimension(400, 300);
  }


  private VueBean getSourceBean()
  {
    return sourceBean;
  }

  private VueBean getClientBean()
  {
    return clientBean;
  }

  private CollaborationBean getCollaborationBean3()
  {
    return (getSourceBean().getCollaborationBean());
  }


  /**
   * Configures the clone with its own event broadcaster and the source's heavyweight setting,
   * turns look-ahead off, sets scrollbar policy 2, and strips its mouse wheel listeners.
   */
  private VueBean createClient(VueBean sourceBean)
  {
    clientBean = sourceBean.createClientClone(true);
    VueFrameEventBroadcaster vueEventBroadcaster = new VueFrameEventBroadcaster();
    clientBean.setVueEventBroadcaster(vueEventBroadcaster);
    clientBean.setClientAreaToHeavyWeight(sourceBean.isClientAreaHeavyWeight());
    clientBean.setLookAheadEnabled(false);
    clientBean.setScrollbarPolicy(2);
    clientBean.setDefaultScrollbarPolicy(2);
    removeMouseWheelListeners(clientBean);
    return clientBean;
  }

  /**
   * Builds two menus with one item each; both items send their actions to actionPerformed, which
   * tells them apart by name.
   */
  private void createMenuBar()
  {
    CMenuBar menuBar = GUIFactory.createMenuBar();
    CMenu fileMenu = null;
    fileMenu = createMenu("file_menu");
    configureButton(fileMenu, Resources.loadFrameString("CLB_FILE"), null, null);
    CMenuItem menuItem = null;
    menuItem = GUIFactory.createMenuItem();
    menuItem.setName("file_quit");
    configureButton(menuItem, Resources.loadFrameString("CLB_FILE_QUIT"), null, null);
    menuItem.addActionListener(this);
    fileMenu.add(menuItem);
    menuBar.add(fileMenu);
    /*----------------------------End FILE Menu---------------------*/
    /*-------------OPTIONS Menu---------------------------------*/
    CMenu optionsMenu = createMenu("options_menu");
    configureButton(optionsMenu, Resources.loadFrameString("CLB_OPTIONS"), null, null);
    menuItem = GUIFactory.createMenuItem();
    menuItem.setName("options_bgcolor");
    configureButton(menuItem, Resources.loadDialogString("BGCOLOR"), null, null);
    menuItem.addActionListener(this);
    optionsMenu.add(menuItem);
    menuBar.add(optionsMenu);
    /*-----------------END OPTIONS Menu--------------------------------*/
    getCRootPane().setCMenuBar(menuBar);
  }

  /**
   * The label comes from Resources.getText on the trimmed key. Menu items get the label as their
   * text. Other buttons get the tooltip when it is non-empty, and a CButton also gets a bevel
   * border with border and focus painting turned off.
   */
  protected void configureButton(CAbstractButton button, String key,
                                 String id, String toolTip)
  {
    CKeyStroke accelerator = null;
    CIcon icon = null;
    int mnemonic = 0;
    String label = null;

    if (key != null && !(key.length() == 0)) {
      label = Resources.getText(key.trim());
    }
    if (icon != null) {
      button.setIcon(icon);
    }
    if (button instanceof CMenuItem) {
      if (accelerator != null) {
        ((CMenuItem) button).setAccelerator(accelerator);
      }
      if (label != null) {
        button.setText(label);
      }
      if (mnemonic != 0) {
        button.setMnemonic((char) mnemonic);
      }
    }
    else {
      if (toolTip != null && !toolTip.equals("")) {
        button.setToolTipText(toolTip);
      }
      if (button instanceof CButton) {
        CBevelBorder bevelBorder = GUIFactory.createBevelBorder(1, Color.white, Color.lightGray, Color.black, Color.darkGray);

        ((CButton) button).setBorder(bevelBorder);
        button.setBorderPainted(false);
        button.setFocusPainted(false);

        if (icon == null) {
          button.setText(label);
          if (mnemonic != 0) {
            button.setMnemonic((char) mnemonic);
          }
        }
      }
    }
  }

  /**
   * The menu text starts as the raw key; configureButton then replaces it with the resource label.
   */
  private CMenu createMenu(String key)
  {
    CMenu menu = GUIFactory.createMenu();
    menu.setText(key);
    return menu;
  }

    /**
     * Resets the mouse tool manager, then removes every registered wheel listener. Any Throwable
     * is only logged, which also covers platforms without mouse wheel support.
     */
    private void removeMouseWheelListeners(VueBean vueBean)
    {
        if (vueBean == null) return;
        vueBean.getMouseToolManager().reset();
        try {
            //remove any mouse wheel listener registered by the new bean instance
            MouseWheelListener[] listeners = vueBean.getMouseWheelListeners();
            for (int i = 0; listeners != null && i < listeners.length; i++) {
                vueBean.removeMouseWheelListener(listeners[i]);
            }
        } catch (Throwable te) {
          Messages.debugMsg(10,"Failed to remove mouse wheel listeners or mouse wheel not supported!");
        }
    }


}

package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.NodeModifier;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueModelEvent;

import javax.swing.JOptionPane;

/**
 * Menu item that displays entity visibility choices.
 */
@SuppressWarnings("serial")
public class SMActionEntityVisibility extends VueActionMultiMenu {

  /**
   * Keys and labels are parallel arrays; their order must match the SHOW, HIDE and HIDE_REST
   * indexes below.
   */
  private static final String[] menuKeys =
  { "SMVIEW_MODEL_TREE_SHOW",
    "SMVIEW_MODEL_TREE_HIDE",
    "SMVIEW_MODEL_TREE_HIDEREST" };
  private static final String[] menuLabels =
  { "Show",
    "Hide",
    "Hide Rest" };

  /**
   * Choice indexes passed to choiceAction and setEnabledChoice; they are positions in menuKeys.
   */
  private static final int SHOW_CHOICE      = 0;
  private static final int HIDE_CHOICE      = 1;
  private static final int HIDE_REST_CHOICE = 2;

  /**
   * Class variable initialization.
   */
  public SMActionEntityVisibility() {
    super(null, null, menuKeys, menuLabels);

    setItemView((byte) 0, 1);
    setModelListener(true);
    setCollaborationEventListener(true);
  }

  /**
   * Shows or hides selected entities.
   *
   * @param choiceIndex Index of the menu choice to process.
   */
  @Override
  public void choiceAction(int choiceIndex) {
    switch (choiceIndex) {
    case SHOW_CHOICE:
      setEntitiesVisibility(true, false);
      break;

    case HIDE_CHOICE:
      setEntitiesVisibility(false, false);
      break;

    case HIDE_REST_CHOICE:
      setEntitiesVisibility(true, true);
      break;

    default:
      break;
    }
  }

  /**
   * Returns an array of selected entities.
   */
  private VueEntity[] getSelectedEntities() {
    return getPerformer().getController().get3DController().
      getSelector().get();
  }

  /**
   * If specified, makes all the selected entities visible, otherwise hides
   * them.  If hide rest is specified the top-level assembly is hidden
   * so that only the selected entities stay visible.
   * @param visible  true if entities should be visible, false otherwise.
   * @param hideRest true if remaining entities should be hidden.
   */
  private void setEntitiesVisibility(boolean visible, boolean hideRest) {
    VueEntity[] entities = getSelectedEntities();
    // A null selection does nothing; an empty selection still sends an array, of length 1 for hide
    // rest or 0 otherwise.
    if (entities != null) {
      // With hide rest one extra slot is reserved at index 0 for the top-level assembly, so
      // selected entities start at offset count.
      int count = hideRest ? 1 : 0;
      NodeModifier[] modifiers = new NodeModifier[entities.length + count];

      if (hideRest) {
        //
        // Hide the top-level assembly.
        //
        VueEntity topEntity = getPerformer().getController().
            get3DController().getVueEntity();

        // The top assembly modifier comes first so the selected entities listed after it are shown
        // again on top of the hidden whole.
        modifiers[0] = new NodeModifier(topEntity.getID(), 1);
        modifiers[0].setVisibility(false);
      }

      for (int i = 0; i < entities.length; i++ ) {
        modifiers[i + count] = new NodeModifier(entities[i].getID(), 1);
        modifiers[i + count].setVisibility(visible);
      }
      getPerformer().getController().get3DController().setModifiers(modifiers,
          0);
    }
  }

  /**
   * Deletes the currently selected entities.
   */
  private void deleteSelectedEntities() {
    String messageStr = Resources.loadFrameString("CONFIRM_DELETE");
    String title = Resources.loadFrameString("AV_LONGNAME");
    // Only a return value of 0 counts as confirmation; any other answer or a closed dialog leaves
    // the selection untouched.
    int answer = GUIFactory.createOptionPane().showConfirmDialog(getPerformersGraphicSource(), messageStr, title, JOptionPane.OK_CANCEL_OPTION);

    //
    // If the user does not confirm, return
    //
    if(answer != JOptionPane.OK_OPTION) {
      return;
    }

    VueEntity[] entities = getPerformer().getController().get3DController().
        getSelector().get();
    // Deleting is skipped for a null or empty selection, so delete is never called with nothing to
    // remove.
    if (entities != null && entities.length > 0)
      getPerformer().getController().get3DController().delete(entities);
  }

  /**
   * Handle model events.
   */
  @Override

  public void onModelEvent(VueModelEvent e) {
    int type = e.getType();

    switch (type) {
    // For event type 5 the menu is refreshed only when the visibility attribute changed, not on
    // every attribute change.
    case 5:
      //
      // Update the menu according to the visibility of the
      // selected entity
      //
      Object argument = e.getArgument();
      if (VueEntityAttributes.ATTRIB_VISIBILITY.equals(argument)) {
        setEnabledByCurrentState();
      }

      break;

    case 9:
    case 28:
      setEnabledByCurrentState();
      break;
    default:
      break;
    }
  }

  /**
   * Enables and disables choices depending on the visibility
   * of the selected entities.
   * If all selected entities are visible then 'Show' is disabled.
   * If all selected entities are hidden then 'Hide' is disabled.
   * 'Hide Rest' needs at least one selected entity.
   */
  @Override
  protected void enableAll() {
    if (!getPerformer().is3dPage()) {
      setEnabled(false);
      return;
    }

    //
    // Get the top-level assembly and the selected entities
    //

    VueEntity topEntity = getPerformer().getController().get3DController().
        getVueEntity();
    VueEntity[] entities = getSelectedEntities();

    boolean allHidden = true;
    boolean allShown = true;
    boolean enabled = true;
    boolean hasEntities = true;

    // hasEntities is false only for a null selection; an empty array leaves it true but disables
    // Hide Rest below.
    if (entities == null) {
      hasEntities = false;
    }

    //
    // Find out whether all the selected entities are shown or hidden.
    //
    for (int i = 0; entities != null && i < entities.length; i++) {
      if (Vue3DUtil.isVisible(entities[i])) {
        allHidden = false;
      } else {
        allShown = false;
      }
      // Selecting the top-level assembly itself clears enabled, as does a viewer that is not the
      // collaboration controller.
      if (entities[i] == topEntity) {
        enabled = false;
      }
    }

    CollaborationBean collabBean = getPerformer().getCollaborationBean();
    if (collabBean != null && collabBean.isInSession()) {
      if (!collabBean.isController()) {
        enabled = false;
      }
    }

    //
    // If all selected Entities are visible then disable
    // 'Show'. If all Entities are hidden then disable
    // 'Hide'.
    //
    setEnabledChoice(SHOW_CHOICE, !allShown);
    setEnabledChoice(HIDE_CHOICE, !allHidden);
    setEnabledChoice(HIDE_REST_CHOICE, (entities != null && entities.length > 0));

    if (hasEntities == false) {
      enabled = false;
    }
    if (!enabled) {
      setEnabled(false);
    }
  }
}

package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Point;

/**
 * The special view modes: a magnifier lens that follows the mouse, a magnifier window, panning by
 * dragging, and an overview dialog of the whole page. One mode is active at a time; choosing the
 * active mode again, or a right click in it, ends it.
 */
public class VueActionViewSpecialViewModes extends VueActionMultiMenu
{
  /** The magnifier lens shown under the mouse while the left button is down. */
  private static final int POPUP_MAGNIFIER_CHOICE = 0;
  /** The magnifier window showing the area around the last click. */
  private static final int WINDOW_MAGNIFIER_CHOICE = 1;
  /** Panning by dragging with the left button. */
  private static final int PAN_CHOICE = 2;
  /** The overview dialog of the whole page. */
  private static final int OVERVIEW_CHOICE = 3;

  /**
   * Indexed by the choice constants above, so the order here, in CHOICE_NAMES and in the constants
   * must stay the same; clearChoice also takes its count from this array.
   */
  private static final String[] MENU_KEYS = { "VIEW_MAGNIFIER_POPUP",
                                              "VIEW_MAGNIFIER_WINDOW",
                                              "VIEW_PAN",
                                              "VIEW_OVERVIEW" };
  private static final String[] CHOICE_NAMES = { "PopupMagnifier",
                                                 "WindowMagnifier",
                                                 "Pan",
                                                 "Overview" };
  /** Keys of the overview dialog's menu and of its dynamic pan item. */
  private static final String[] OVERVIEW_MENU_KEYS = { "VIEW_OVERVIEW_VIEW", "VIEW_OVERVIEW_DYNAMIC_PAN" };

  /** The active mode, or null. */
  private ViewMode viewMode = null;
  /** The markup action mode suspended while a mode runs, or 0. */
  private char suspendedActionMode = 0;
  /** The point the magnifier looks at, in client coordinates, or null. */
  private PAN_CtlPoint magnifierCenter = null;

  public VueActionViewSpecialViewModes()
  {
    super(null, null, MENU_KEYS, CHOICE_NAMES);
    // The modes are check items that exclude each other.
    setCheckboxes(true);
    setExclusion(true);
    setCollaborationEventListener(true);
  }

  /**
   * Starts the chosen mode, or ends it when its item was cleared.
   */
  @Override
  public void choiceAction(int choice)
  {
    // A cleared check item ends the active mode, whichever item it was.
    if (!getChoice(choice))
    {
      setViewMode(null);
      return;
    }
    switch (choice)
    {
      case POPUP_MAGNIFIER_CHOICE:
        // The old mode is closed before the new one is built, and the magnifier point is cleared,
        // so a new mode never starts at the point of the one before.
        setViewMode(null);
        setViewMode(new MagnifierPopup(this));
        break;
      case WINDOW_MAGNIFIER_CHOICE:
        setViewMode(null);
        setViewMode(new MagnifierWindow(this, getChoiceText(WINDOW_MAGNIFIER_CHOICE)));
        break;
      case PAN_CHOICE:
        setViewMode(null);
        setViewMode(new PanViewMode(this));
        break;
      case OVERVIEW_CHOICE:
        setViewMode(null);
        String[] menuNames = { loadResourceString(OVERVIEW_MENU_KEYS[0]),
                               loadResourceString(OVERVIEW_MENU_KEYS[1]) };
        setViewMode(new ViewSpecialModesDialog(this, getChoiceText(OVERVIEW_CHOICE), menuNames));
        break;
      default:
        break;
    }
  }

  /** @return the menu text of a choice, without its mnemonic marker */
  private String getChoiceText(int choice)
  {
    String text = getChildResource(MENU_CONTEXT, choice, TEXT_PART);
    // The split is on a single backslash; only the text before the first one is looked up, e.g.
    // "Pan \P" gives "Pan".
    return (text == null) ? null : Resources.getText(text.split("\\\\")[0].trim());
  }

  /**
   * Makes the mode the active one, closing the one active before.
   *
   * @param mode the new mode, or null to end the active one
   */
  void setViewMode(ViewMode mode)
  {
    ViewMode old = viewMode;
    // The field is set before the old mode closes, so a close that calls back into
    // stopPopupMagnifier or stopWindowMagnifier finds the new mode and does not end it again.
    viewMode = mode;
    // Setting the active mode again leaves it open.
    if (old != null && old != mode)
    {
      old.close();
    }
    if (mode == null)
    {
      magnifierCenter = null;
    }
  }

  /** Clears the items of all modes. */
  void clearChoice()
  {
    for (int i = 0; i < MENU_KEYS.length; i++)
    {
      setChoice(i, false);
    }
  }

  /** Ends the active mode and clears its item. */
  void cancelViewMode()
  {
    clearChoice();
    setViewMode(null);
  }

  /** Ends the magnifier lens, if it is the active mode. */
  void stopPopupMagnifier()
  {
    if (viewMode instanceof MagnifierPopup)
    {
      cancelViewMode();
    }
  }

  /** Ends the magnifier window, if it is the active mode. */
  void stopWindowMagnifier()
  {
    if (viewMode instanceof MagnifierWindow)
    {
      cancelViewMode();
    }
  }

  /**
   * Records the point the magnifier looks at, so it can look there again when the page is
   * reloaded.
   *
   * @param center the point in client coordinates, or null when the magnifier looks nowhere
   */
  void setMagnifierCenter(PAN_CtlPoint center)
  {
    magnifierCenter = center;
  }

  /**
   * Suspends the markup action mode, so the mouse works for the view mode only.
   */
  void removeMarkupActionMode()
  {
    MarkupBean markupBean = getMarkupBean();
    // Only the first call saves the mode; a second call would otherwise save ACTION_MODE_DISABLE
    // and lose the real mode.
    if (markupBean != null && suspendedActionMode == 0)
    {
      suspendedActionMode = markupBean.getActionMode();
      markupBean.setActionMode(MarkupBean.ACTION_MODE_DISABLE);
    }
  }

  /**
   * Restores the markup action mode suspended by removeMarkupActionMode.
   */
  void restablishMarkupActionMode()
  {
    MarkupBean markupBean = getMarkupBean();
    if (markupBean != null && suspendedActionMode != 0)
    {
      markupBean.setActionMode(suspendedActionMode);
    }
    // Cleared even without a markup bean, so the next suspension saves the mode afresh.
    suspendedActionMode = 0;
  }

  /**
   * Redraws the active mode when a page was loaded, looking again at the last magnifier point.
   */
  @Override
  public void onFileEvent(VueEvent event)
  {
    super.onFileEvent(event);
    if (viewMode == null)
    {
      return;
    }
    switch (event.getEvent())
    {
      case 6:
      case 16:
        cancelViewMode();
        break;
      case 18:
        // The mode is reset first, then pointed at the last magnifier point, truncated to whole
        // pixels; false is passed on to pointAt as given.
        viewMode.reset();
        if (magnifierCenter != null)
        {
          viewMode.pointAt(new Point((int) magnifierCenter.x, (int) magnifierCenter.y), false);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Ends the active mode when the action is taken off the frame.
   */
  @Override
  public void unregister()
  {
    // The mode ends before super.unregister(), while the action is still attached.
    cancelViewMode();
    super.unregister();
  }
}

/*
 * Positions up to three windows, keyed by id strings, inside a compare frame: two document windows
 * side by side on top and a third centred below. Any of them can also be minimized to a strip
 * along the bottom or stretched to fill the container. Callers register windows with
 * addLayoutComponent and change their state through restoreWindow, maximizeWindow and
 * minimizeWindow, which set bounds directly and record them in a per-id table. On each
 * layoutContainer call the recorded bounds are first reduced to state markers judged from current
 * sizes, then every window is placed again for the new container size. The container must be a
 * CompareFrame whose three beans supply the window ids.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CComponent;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lays out the windows of a compare frame: the two compared documents and the compare result.
 */
public class CompareLayoutManager implements LayoutManager {

  /**
   * Window id to component; the ids that CompareFrame beans are matched against are the decimal
   * string of each bean's hash code.
   */
  private final Hashtable<String, Component> components = new Hashtable<>();

  /**
   * Holds either a concrete rectangle or one of the three marker rectangles below; relayoutWindow
   * tells the markers apart by reference identity, not by value.
   */
  private final Hashtable<String, Rectangle> windowBounds = new Hashtable<>();
  private final Hashtable<String, Object> savedStates = new Hashtable<>();

  private Dimension containerSize = null;
  /**
   * Number of occupied minimized slots along the bottom; it sets the x position of the next slot
   * and is capped at 3 by minimizeWindow.
   */
  private int minimizedCount = 0;
  private Rectangle defaultBounds = new Rectangle(0, 0, 0, 0);
  private Rectangle minimizedBounds = new Rectangle(-1, -1, -1, -1);
  private Rectangle maximizedBounds = new Rectangle(20, 20, 20, 20);
  /**
   * Counts default-sized windows placed in the current arrangeWindows pass: 0 gives top-left, 1
   * top-right, anything higher bottom-centre.
   */
  private int layoutCounter = 0;

  /** Runs through the hash and marks each window as minimized, full width or default based on its current size. */
  private void updateStoredBounds()
  {
    Enumeration windowIds = windowBounds.keys();
    while (windowIds.hasMoreElements())
    {
      String nextWindow = (String) windowIds.nextElement();
      // The minimized test runs first, so a window whose width is a third of the container is
      // marked minimized before the full-width test is tried.
      if (isWindowMinimized(nextWindow))
      {
        windowBounds.remove(nextWindow);
        windowBounds.put(nextWindow, minimizedBounds);
      } else if (isWindowFullWidth(nextWindow))
      {
        windowBounds.remove(nextWindow);
        windowBounds.put(nextWindow, maximizedBounds);
      } else
      {
        windowBounds.remove(nextWindow);
        windowBounds.put(nextWindow, defaultBounds);
      }
    }
  }

  public void layoutContainer(Container parent)
  {
    // Recorded even when no windows exist, so preferredLayoutSize can report the container's size.
    if (containerSize == null)
    {
      containerSize = parent.getSize();
    }
    if (components.size() <= 0)
    {
      return;
    }

    // Runs before containerSize is refreshed, so each window is classified against the size of the
    // previous layout and keeps its state across a resize.
    updateStoredBounds();
    containerSize = parent.getSize();
    // relayoutWindow increments the count for each minimized window, so slots are handed out again
    // from x = 0.
    minimizedCount = 0;
    try
    {
      // A parent that is not a CompareFrame throws ClassCastException here, which is only logged.
      arrangeWindows((CompareFrame) parent);
    } catch (Exception ex)
    {
      Messages.debugMsg("Exception caught in CompareLayoutManager", ex);
    }
  }
  public boolean isWindowHalfSize(String winid)
  {
    if (containerSize == null)
    {
      return false;
    }

    boolean retVal = false;
    // Exact integer match: in a 900x600 container only a 450x300 window counts as half size.
    int half_width = (containerSize.width / 2);
    int half_height = (containerSize.height / 2);
    Object win = components.get(winid);

    if (win != null)
    {
      try
      {
        Component w = (Component) (win);
        Dimension m = w.getSize();

        if (half_width == m.width)
        {
          if (half_height == m.height)
          {
            retVal = true;
          } else
          {
            retVal = false;
          }
        } else
        {
          retVal = false;
        }
      } catch (Exception ex)
      {
        Messages.debugMsg("Exception in isWindowMaximized", ex);
      }
    }
    return retVal;
  }

  public boolean isWindowFullWidth(String winid)
  {
    if (containerSize == null)
    {
      return false;
    }
    // When no component is registered under winid this returns true.
    boolean retVal = true;
    int half_width = containerSize.width;
    Object win = components.get(winid);

    if (win != null)
    {
      try
      {
        Component w = (Component) (win);
        Dimension m = w.getSize();
        if (half_width == m.width)
        {
          retVal = true;
        } else
        {
          retVal = false;
        }
      } catch (Exception ex)
      {
        Messages.debugMsg("Exception in isWindowMaximized", ex);
      }
    }
    return retVal;
  }

  public boolean isWindowMinimized(String winid)
  {
    if (containerSize == null)
    {
      return false;
    }
    // Only width is compared: with a 900-wide container any 300-wide window counts as minimized,
    // and an unknown id returns true.
    boolean retVal = true;
    Object win = components.get(winid);
    if (win != null)
    {
      try
      {
        Component w = (Component) (win);
        Dimension m = w.getSize();
        int third_width = (containerSize.width / 3);
        if (m.width != third_width)
        {
          retVal = false;
        }
      } catch (Exception ex)
      {
        Messages.debugMsg("Exception in isWindowMinimized", ex);
      }
    }
    return retVal;
  }

  public boolean restoreWindow(String winid, VueBean bean, CompareFrame cfframe)
  {
    // Already in a quadrant, so nothing changes and false is returned.
    if (isWindowHalfSize(winid))
    {
      return false;
    }
    if (isWindowMinimized(winid))
    {
      // The window leaves its bottom slot; the other minimized windows keep their positions.
      minimizedCount--;
    }
    boolean retVal = false;
    try
    {
      Component w = components.get(winid);
      if (w != null)
      {
        // The slot comes from the window's bean, so the window returns to the same quadrant
        // whatever order windows are restored in.
        Rectangle newBounds = quadrantBoundsFor(winid, cfframe);
        w.setBounds(newBounds);
        windowBounds.remove(winid);
        windowBounds.put(winid, newBounds);

        retVal = true;
      }
    } catch (Exception ex)
    {
      Messages.debugMsg("Exception in doRestoreWindow", ex);
    }
    return retVal;
  }

  public boolean maximizeWindow(String winid, VueBean bean)
  {
    if (isWindowFullWidth(winid))
    {
      return false;
    }
    if (isWindowMinimized(winid))
    {
      minimizedCount--;
    }
    boolean retVal = false;
    try
    {
      Component w = components.get(winid);
      if (w != null)
      {
        Rectangle bounds = fullBounds();
        w.setBounds(bounds);
        windowBounds.remove(winid);
        windowBounds.put(winid, bounds);
        retVal = true;
      }
    } catch (Exception ex)
    {
      Messages.debugMsg("Exception in doMaximizeWindow", ex);
    }
    return retVal;
  }

  public boolean minimizeWindow(String winid, VueBean bean)
  {
    // Three slots fill the width at a third each, so a fourth minimized window is refused.
    if ((isWindowMinimized(winid)) || (minimizedCount == 3))
    {
      return false;
    }
    boolean retVal = false;
    try
    {
      CComponent w = (CComponent) components.get(winid);
      if (w != null)
      {
        // The slot index is minimizedCount before the increment: in 900x600 the first window gets
        // (0,580,300,20), the second (300,580,300,20).
        Rectangle bounds = minimizedSlotBounds();
        w.setBounds(bounds);
        minimizedCount++;
        retVal = true;
        windowBounds.remove(winid);
        windowBounds.put(winid, bounds);
      }
    } catch (Exception ex)
    {
      Messages.debugMsg("Exception in doMinimizeWindow", ex);
    }
    return retVal;
  }

  private Rectangle nextDefaultBounds()
  {
    Dimension parentSize = containerSize;
    int width = parentSize.width;
    int height = parentSize.height;
    int half_width = (width / 2);
    int half_height = (height / 2);
    Rectangle topLeft = new Rectangle(0, 0, half_width, half_height);
    Rectangle topRight = new Rectangle(0 + half_width, 0, half_width, half_height);
    // For 900x600: top-left (0,0,450,300), top-right (450,0,450,300), bottom-centre
    // (225,300,450,300).
    Rectangle bottomCentre = new Rectangle(0 + (half_width / 2), 0 + half_height, half_width, half_height);
    if (layoutCounter == 0)
    {
      layoutCounter++;
      return topLeft;
    } else if (layoutCounter == 1)
    {
      layoutCounter++;
      return topRight;
    } else
    {
      layoutCounter++;
      return bottomCentre;
    }
  }

  private Rectangle quadrantBoundsFor(String winid, CompareFrame cfframe)
  {
    Dimension parentSize = containerSize;
    int width = parentSize.width;
    int height = parentSize.height;
    int half_width = (width / 2);
    int half_height = (height / 2);
    Rectangle topLeft = new Rectangle(0, 0, half_width, half_height);
    Rectangle topRight = new Rectangle(0 + half_width, 0, half_width, half_height);
    Rectangle bottomCentre = new Rectangle(0 + (half_width / 2), 0 + half_height, half_width, half_height);
    // Any id other than the first or second bean's, including the compare bean's, gets the bottom
    // slot.
    if (winid.equals("" + cfframe.getFirstBean().hashCode()))
    {
      return topLeft;
    } else if (winid.equals("" + cfframe.getSecondBean().hashCode()))
    {
      return topRight;
    } else
    {
      return bottomCentre;
    }
  }

  private Rectangle minimizedSlotBounds()
  {
    int xcoord = 0 + (minimizedCount * (containerSize.width / 3));
    int ycoord = (containerSize.height - 20);
    int width = (containerSize.width / 3);
    return new Rectangle(xcoord, ycoord, width, 20);
  }

  private Rectangle fullBounds()
  {
    int x = 0;
    int y = 0;
    int width = containerSize.width;
    int height = containerSize.height;
    return new Rectangle(x, y, width, height);
  }

  private void arrangeWindows(CompareFrame cfframe)
  {
    try
    {
      String firstId = "" + cfframe.getFirstBean().hashCode();
      String secondId = "" + cfframe.getSecondBean().hashCode();
      String compareId = "" + cfframe.getCompareBean().hashCode();

      // First bean is laid out before the second, so default-sized windows get the same slots
      // as restoreWindow gives them: first top-left, second top-right.
      layoutCounter = 0;
      relayoutWindow(firstId, cfframe);
      relayoutWindow(secondId, cfframe);
      relayoutWindow(compareId, cfframe);
      // Reset so the next pass starts from the top-left slot again.
      layoutCounter = 0;
    }
    // initial called before components assigned
    catch (NullPointerException npe)
    {
      Messages.debugMsg("Null pointer exception handled in setPreferredSize");
    } catch (Exception ex)
    {
      Messages.debugMsg("Exception in setPreferredSize", ex);
    }
  }

  private void relayoutWindow(String winid, CompareFrame cfframe)
  {
    Rectangle bounds = windowBounds.get(winid);
    // Identity comparison: once this method stores a concrete rectangle, the marker is gone until
    // updateStoredBounds runs again, which is why layoutContainer calls it first.
    if (bounds == minimizedBounds)
    {
      Rectangle bounds1 = minimizedSlotBounds();
      windowBounds.put(winid, bounds1);
      // An id with no component throws NullPointerException, which arrangeWindows catches,
      // skipping the windows after it.
      components.get(winid).setBounds(bounds1);
      minimizedCount++;
    } else
      if (bounds == maximizedBounds)
      {
        Rectangle bounds1 = fullBounds();
        windowBounds.put(winid, bounds1);
        components.get(winid).setBounds(bounds1);
      } else
      {
        Rectangle bounds1 = nextDefaultBounds();
        windowBounds.put(winid, bounds1);
        components.get(winid).setBounds(bounds1);
      }
  }

  public void addLayoutComponent(String fkey, Component comp)
  {
    // A new id starts with the default marker so its first layout gives it the next default slot;
    // a repeated id only swaps the component and keeps its recorded bounds.
    if (components.get(fkey) == null)
    {
      components.put(fkey, comp);
      windowBounds.put(fkey, defaultBounds);
    } else
    {
      components.remove(fkey);
      components.put(fkey, comp);
    }
  }

  public Dimension preferredLayoutSize(Container parent)
  {

    Dimension dim = containerSize;
    if (dim == null)
    {
      // Before the first layout there is no container size, so a fixed 100x100 is reported.
      dim = new Dimension(100, 100);
    }
    return dim;
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  public void removeLayoutComponent(Component comp)
  {
    // The key is rebuilt from the component's hash code, so only entries added under that string
    // are removed.
    components.remove(
        "" + String.valueOf(comp.hashCode()));
    windowBounds.remove("" + String.valueOf(comp.hashCode()));
  }

  public void setOtherWindowsVisible(String winid, boolean value)
  {
    Enumeration windowIds = windowBounds.keys();
    CComponent win = null;
    while (windowIds.hasMoreElements())
    {
      String nxt = (String) windowIds.nextElement();
      // Keys come from windowBounds, so only windows with recorded bounds are shown or hidden; the
      // named window is left as it is.
      if (nxt.equals(winid))
      {
        // skip the given window
      } else
      {
        try
        {
          win = (CComponent) components.get(nxt);
          if (win != null)
          {
            win.setVisible(value);
          }
        } catch (Exception ex)
        {
          Messages.debugMsg("Exception in hideOtherTwoWindows", ex);
        }
      }
    }
  }
}

/*
 * Lets a user select, move, resize, draw and delete rectangular hotspots over a VueBean view,
 * previewing each edit through two off-screen images. Prepare or Prepare2 fills m_dcMemClean with
 * the view without hotspots. DrawObject and ShowObjects copy that image into m_dcMemReady, paint
 * hotspots on top and copy the result onto the bean. The mouse handlers drive m_interactMode: a
 * press records the press point and the original rectangle, each move redraws a preview from them,
 * and release converts the selected rectangle to world coordinates and returns to selecting.
 * OnViewCompleted restarts a one-shot 250 ms timer whose handler runs FullUpdate, so a burst of
 * view changes leads to a single rebuild.
 */
package com.bc.amviewxbeans;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

// Container for hotspots interactive editor (implements events handlers)

public class HotSpotEditor implements ComponentListener, ActionListener
{
    
    /**
     * Values held in m_interactMode; each mouse handler switches on it, and a press in
     * MODE_SELECTING moves to MODE_MOVING or MODE_RESIZING until release returns to
     * MODE_SELECTING.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_SELECTING = 0;
    public static final int MODE_RUBBERBANDING = 1;
    public static final int MODE_MOVING = 2;
    public static final int MODE_RESIZING = 3;
    public static final int MODE_DRAWING = 4;
    public static final int MODE_BGRESIZING = 5;
    
    public int m_interactMode = MODE_SELECTING;
    /**
     * Bit flags: edits set it to RED_DIRTY, and DeleteSelection ORs in RED_EMPTY when the last
     * hotspot is removed, giving 3.
     */
    public int m_nEditState = 0;
    public static final int REG_UNCHANGED = 0; 
    public static final int RED_DIRTY = 1;
    public static final int RED_EMPTY = 2;
    
    /**
     * During a resize, holds the hit code (2 to 9) of the grabbed corner or edge, which
     * ResizeObject switches on.
     */
    public int m_subMode = 0;
    
    public VueBean m_VueBean = null;
    
    // Hot Spots items
    public ArrayList<HotSpotHolder> m_arrHotSpots = new ArrayList<>();
    
    /**
     * Drag state: m_ptStart is the press point, m_ptCurrent the latest pointer position and
     * m_rctOriginal the selected hotspot's client rectangle at press time, so each preview is
     * computed from the press state rather than from the previous preview.
     */
    private Point m_ptStart = new Point(0, 0);
    private Point m_ptCurrent = new Point(0, 0);
    private Rectangle m_rctOriginal = new Rectangle();
    // Fill color for drawing rect
    public Color m_clrFill = new Color(0, 0, 255, 64);
    
    // Default cursor object
    public Cursor m_cursorDefault = null;
    // Current selected hotspot object
    private HotSpotHolder m_hsSelected = null;
    // Pointer at temporary contexts
    private BufferedImage m_dcMemClean = null;
    /**
     * Compositing buffer that receives a copy of m_dcMemClean plus the hotspots before it is shown
     * on the bean; both buffers stay null until Prepare or Prepare2 runs, and while either is null
     * nothing is drawn.
     */
    private BufferedImage m_dcMemReady = null;
    
    private int m_nViewCompletedCounter = 0;
    /**
     * Used only to show status messages; every use checks it for null first.
     */
    public JVueWrapper m_pOwner = null;
    
    public HotSpotEditor(VueBean vb)
    {
        super();
        
        m_VueBean = vb;
        // Save default cursor
        m_cursorDefault = m_VueBean.getCursor();
        
        // The component callbacks below only log, so resizing or moving the bean does not rebuild
        // the buffers.
        m_VueBean.addComponentListener(this);
        
        // m_Timer is created by its field initializer before this body runs, even though it is
        // declared further down; making it one-shot lets OnViewCompleted use it as a restartable
        // delay.
        m_Timer.setRepeats(false);
    }
    
    public void SetOwner(JVueWrapper pOwner)
    {
        m_pOwner = pOwner;
    }
    
    /**
     * Fills both buffers with a screen capture of the bean's area instead of rendering it, so they
     * hold whatever is currently painted there.
     */
    public void Prepare2()
    {
        if (m_VueBean != null)
        {
            Rectangle rctVueBean = m_VueBean.getBounds();
            // Only the rectangle's origin is converted; width and height stay the bean's size.
            ClientToScreen(rctVueBean);
            
            try 
            {
                // Create screen robot object
                Robot RobotTmp = new Robot();
                
                try
                {
                    // Capture screen of vueBean object
                    m_dcMemClean = RobotTmp.createScreenCapture(rctVueBean);
                    
                    // A second capture gives an independent image, so drawing into m_dcMemReady
                    // never alters the clean copy.
                    m_dcMemReady = RobotTmp.createScreenCapture(rctVueBean);
                }
                catch (Exception ex)
                {
                    System.out.println("HotSpotEditor: RobotTmp.createScreenCapture Exception" + ex.toString());
                    ex.printStackTrace();
                }

            } 
            catch (Exception ex) 
            {
                System.out.println("HotSpotEditor: Create Robot Exception" + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns an RGB int for the current file type, read as a decimal string from the profile's
     * "UI COLORS" section; it falls back to 0xC0C0C0 when there is no bean, no profile, an
     * unlisted type or an empty value.
     */
    int GetBackgroundColor()
    {
        int nRes = 0xC0C0C0;
        if (m_VueBean != null)
        {
            Profile prf = m_VueBean.getProfile();
            if (prf != null)
            {
                int nType = m_VueBean.getFileType();
                String strColor = "";
                switch (nType)
                {
                    case 2: // Vector
                        strColor = prf.getString("UI COLORS", "BKCOLORVECTOR", "");
                        break;
                    case 1: // Raster
                        strColor = prf.getString("UI COLORS", "BKCOLORCOLORRASTER", "");
                        break;
                    case 4: // Spreadsheet
                        strColor = prf.getString("UI COLORS", "BKCOLORSPREADSHEET", "");
                        break;
                    case 5: // Document
                        strColor = prf.getString("UI COLORS", "BKCOLORDOCUMENT", "");
                        break;
                }
                if (!strColor.isEmpty())
                {
                    // A value such as "16777215" gives 0xFFFFFF; a non-numeric value throws
                    // NumberFormatException, which the catch in Prepare reports.
                    nRes = Integer.parseInt(strColor);
                }
            }
        }
        return nRes;
    }
    
    /**
     * Renders the bean's current view extents over a background filled with GetBackgroundColor
     * into m_dcMemClean, producing the base image that every later frame starts from.
     */
    public void Prepare()
    {
        if (m_VueBean != null)
        {
            try
            {
                if (m_pOwner != null)
                    m_pOwner.ShowInfoMsg("Prepare!!!!");
                
                Rectangle rctVueBean = m_VueBean.getBounds();
                
                PAN_CtlRange src = m_VueBean.getViewExtents();

                // The buffers take the bean's current size; a later resize is only reflected when
                // Prepare runs again.
                int nWid = rctVueBean.width;
                int nHeight = rctVueBean.height;
                // Create temporary buffer
                // Create graphic object
                m_dcMemClean = new BufferedImage(nWid, nHeight, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D graphics = m_dcMemClean.createGraphics();

                graphics.setClip(0, 0, nWid, nHeight);

                int nColor = GetBackgroundColor();
                Color clr = new Color(nColor);
                graphics.setColor(clr);
                graphics.fillRect(0, 0, nWid, nHeight);

                // The renderer gets the view extents as source, the bean's bounds as destination
                // and the same background color with filling on, so its background matches the
                // fill above.
                RenderOptions renderOpts = m_VueBean.getRenderOptions();
                renderOpts.setSource(src);
                renderOpts.setDestination(rctVueBean);
                renderOpts.setBackground(nColor);
                
                renderOpts.setFillBackground(true);

                m_VueBean.renderOntoGraphics(graphics, renderOpts);

                // m_dcMemReady is only allocated here, at the same size; it receives content when
                // DrawObject or ShowObjects copy m_dcMemClean into it.
                m_dcMemReady = new BufferedImage(nWid, nHeight, BufferedImage.TYPE_3BYTE_BGR);
                // This Graphics2D targets m_dcMemClean again, so the render below repeats onto the
                // clean image.
                graphics = m_dcMemClean.createGraphics();

                graphics.setClip(0, 0, nWid, nHeight);

                m_VueBean.renderOntoGraphics(graphics, renderOpts);
            }
            catch (Exception ex)
            {
                // Any failure, including a bad profile color, is reported to the owner and
                // printed; buffers assigned before the failure keep their new values.
                if (m_pOwner != null)
                    m_pOwner.ShowInfoMsg("HotSpotEditor: Prepare Exception" + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hit tests, overlap checks and drawing all read the cached m_rctClient, so this refresh from
     * each holder's drawing rectangle must run after the view changes, before the repaint below.
     */
    public void Update()
    {
        // For all hot spots lets cpmpute client rect
        for(int i = 0; i < m_arrHotSpots.size(); i++)
        {
            HotSpotHolder pHolder = m_arrHotSpots.get(i);
            if (pHolder != null)
            {
                // Compute rect of hot spot on client area
                Rectangle rctClient = pHolder.DrawingRectToClient();
                pHolder.m_rctClient = rctClient;
            }
        }
        // Show all objects
        ShowObjects(true);
    }
    
    public void ClientToScreen(Rectangle rct)
    {
        // Converts the origin in place relative to m_VueBean; the caller's rectangle is changed,
        // not copied.
        Point pt = new Point(rct.x, rct.y);
        
        SwingUtilities.convertPointToScreen(pt, m_VueBean);
        
        rct.x = pt.x;
        rct.y = pt.y;        
    }

    /**
     * Add hot spots objects to list
     * Create copy for every object
     * @param hsList 
     */
    public void SetHotspotsList(ArrayList<HotSpotHolder> hsList)
    {
        // Entries are appended without clearing m_arrHotSpots, so a second call adds another set;
        // null entries and holders with m_fManual false are skipped.
        if (hsList != null)
        {
            int nLen = hsList.size();
            for (int i = 0; i < nLen; i++)
            {
                HotSpotHolder pHolder = hsList.get(i);
                if (pHolder != null)
                    if (pHolder.m_fManual)
                    {
                        // Create Copy !!!!!!!!!!
                        HotSpotHolder pNewHolder = new HotSpotHolder(pHolder);
                        // The list receives a new HotSpotHolder built by the copy constructor, so
                        // field assignments made by this editor land on that object rather than on
                        // the caller's one.
                        m_arrHotSpots.add(pNewHolder);
                    }
            }
        }
    }
    
    public void DeselectHotspots()
    {
        // Clears only the m_fSelected flags; m_hsSelected and the screen are left as they were, so
        // callers repaint and reset m_hsSelected themselves, as OnHSEvent does.
        for(int i = 0; i < m_arrHotSpots.size(); i++)
        {
            HotSpotHolder pHolder = m_arrHotSpots.get(i);
            if (pHolder != null)
            {
                pHolder.m_fSelected = false;
            }
        }
    }
    
    /**
     * Function gets hotspot object from point
     * @param pt - point for hit test
     * @return object pointer or null
     */
    public HotSpotHolder GetHotSpotFromPoint(Point pt)
    {
        // Returns the first holder in list order whose rectangle contains pt, so with overlaps the
        // earlier entry wins; Rectangle.contains counts the left and top edges but not the right
        // and bottom ones, and m_lPageNum is not checked.
        for(int i = 0; i < m_arrHotSpots.size(); i++)
        {
            HotSpotHolder pHolder = m_arrHotSpots.get(i);
            if (pHolder != null)
            {
                // Lets get rect of hotspot on client area
                Rectangle rctClient = pHolder.m_rctClient;
                if (rctClient.contains(pt))
                    return pHolder;
            }
        }
        return null;
    }
    
    /**
     * Returns the first nonzero hit code reported by any holder, not only the selected one, or 0
     * when nothing is hit or the list is empty.
     */
    public int GetHitCodeFromPoint(Point pt)
    {
        int nHitCode = 0;
        
        for (int nHS = 0; nHS < m_arrHotSpots.size(); nHS++)
        {
            HotSpotHolder pHotSpot = m_arrHotSpots.get(nHS);
            if (pHotSpot != null)
            {
                nHitCode = pHotSpot.GetHitCode(pt);
                if (nHitCode != 0)
                    return nHitCode;
            }
        }
        return nHitCode;
    }    
    
    public Cursor GetCursorFromPoint(Point pt)
    {
        // Selecting mode picks the cursor from the hit code, drawing mode shows a crosshair, and
        // every other mode keeps the cursor saved at construction.
        Cursor hCursorRes = m_cursorDefault;
        
        switch(m_interactMode)
        {
            case MODE_SELECTING:
                int nHitCode = GetHitCodeFromPoint(pt);
                hCursorRes = GetCursorForHitCode(nHitCode);
                break;
            case MODE_DRAWING:
                hCursorRes = new Cursor(Cursor.CROSSHAIR_CURSOR);
                break;
        }
        return hCursorRes;
    }
    
    public Cursor GetCursorForHitCode(int nHitCode)
    {
        // Codes 1 to 9 map to move and resize cursors; 0 or any other value gives the default
        // cursor. A new Cursor is built on each call.
        Cursor cursor = m_cursorDefault;
        
        switch(nHitCode)
        {
            case 1: // Move
                cursor = new Cursor(Cursor.MOVE_CURSOR);
                break;
            case 2: // Top-left corner
                cursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
                break;
            case 3: // Top edge
                cursor = new Cursor(Cursor.N_RESIZE_CURSOR);
                break;
            case 4: // Top-right corner
                cursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
                break;
            case 5: // Bottom-left corner
                cursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
                break;

            case 6: // Bottom edge
                cursor = new Cursor(Cursor.S_RESIZE_CURSOR);
                break;
            case 7: // Bottom-right corner
                cursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
                break;
            case 8: // Left edge
                cursor = new Cursor(Cursor.W_RESIZE_CURSOR);
                break;
            case 9: // Right edge
                cursor = new Cursor(Cursor.E_RESIZE_CURSOR);
                break;
        }
        return cursor;
    }
    
    
    void ResizeObject(HotSpotHolder pObj)
    {
        // Builds a preview rectangle for the handle in m_subMode from m_rctOriginal, m_ptStart and
        // the current pointer, draws it and marks the state dirty; the holder's rectangle is not
        // assigned here. A sub-mode without a case, such as 0, draws nothing. Nothing clamps the
        // size, so dragging a side past the opposite one gives a negative width or height.
        if (pObj != null)
        {
            Rectangle rctObj = new Rectangle(m_rctOriginal);
            Point ptTmp = new Point(m_ptCurrent);

            switch(m_subMode)
            {
                // The pointer becomes the origin and the size grows by the pointer's offset from
                // the press point: original (100,100,50,40) pressed at (100,100) and dragged to
                // (90,95) gives (90,95,60,45).
                case 2: // Top-left corner
                    Point ptStart = new Point(ptTmp);                    
                    Dimension dimRect = new Dimension(m_rctOriginal.width + (m_ptStart.x - ptTmp.x), 
                            m_rctOriginal.height + (m_ptStart.y - ptTmp.y));
                    
                    Rectangle cShowRect = new Rectangle(ptStart, dimRect);
                    // Draw object
                    DrawObject(pObj, cShowRect);
                    break;
                // The top moves to the pointer's y and the height absorbs the difference: original
                // y 100 and height 40 with the pointer at y 90 gives y 90, height 50.
                case 3: // Top edge
                    cShowRect = new Rectangle(m_rctOriginal.x, ptTmp.y,
                            m_rctOriginal.width, m_rctOriginal.height + (m_rctOriginal.y - ptTmp.y));
                    DrawObject(pObj, cShowRect);
                    break;
                // x stays, y follows the pointer, the width grows by the rightward offset and the
                // height by the upward offset from the press point.
                case 4: // Top-right corner
                    ptStart = new Point(m_rctOriginal.x, ptTmp.y);
                    dimRect = new Dimension(m_rctOriginal.width + (ptTmp.x - m_ptStart.x), 
                            m_rctOriginal.height + (m_ptStart.y - ptTmp.y));
                    
                    cShowRect = new Rectangle(ptStart, dimRect);
                    // Draw object
                    DrawObject(pObj, cShowRect);
                    break;
                // y stays, x follows the pointer, the width grows by the leftward offset and the
                // height by the downward offset from the press point.
                case 5: // Bottom-left corner
                    ptStart = new Point(ptTmp.x, m_rctOriginal.y);                    
                    dimRect = new Dimension(m_rctOriginal.width + (m_ptStart.x - ptTmp.x), 
                            m_rctOriginal.height + (ptTmp.y - m_ptStart.y));
                    
                    cShowRect = new Rectangle(ptStart, dimRect);
                    // Draw object
                    DrawObject(pObj, cShowRect);
                    break;
                // Only the height changes, by the vertical offset from the press point: height 40
                // pressed at y 140 and dragged to y 150 gives 50.
                case 6: // Bottom edge
                    ptStart = new Point(m_rctOriginal.x, m_rctOriginal.y);                    
                    dimRect = new Dimension(m_rctOriginal.width, 
                            m_rctOriginal.height + (ptTmp.y - m_ptStart.y));
                    
                    cShowRect = new Rectangle(ptStart, dimRect);
                    // Draw object
                    DrawObject(pObj, cShowRect);
                    break;
                // The pointer itself becomes the bottom-right corner: original origin (100,100)
                // with the pointer at (170,150) gives width 70, height 50.
                case 7: // Bottom-right corner
                    rctObj.width = ptTmp.x - rctObj.x;
                    rctObj.height = ptTmp.y - rctObj.y;
                    DrawObject(pObj, rctObj);
                    break;
                // The left side moves to the pointer's x and the width absorbs the difference,
                // mirroring the top-edge case.
                case 8: // Left edge
                    cShowRect = new Rectangle(ptTmp.x, m_rctOriginal.y, 
                            m_rctOriginal.width + (m_rctOriginal.x - ptTmp.x), m_rctOriginal.height);
                    DrawObject(pObj, cShowRect);
                    break;
                // The width stretches so the right side sits at the pointer's x.
                case 9: // Right edge
                    rctObj.width = ptTmp.x - rctObj.x;
                    DrawObject(pObj, rctObj);
                    break;
            }
            m_nEditState = RED_DIRTY;
        }
    }

    /**
     * Translates the press-time rectangle by the pointer's offset since the press: original
     * (100,100), press (110,110), pointer (130,105) gives (120,95). The prints go to standard
     * output.
     */
    public void MoveObject(HotSpotHolder pObj)
    {
        if (pObj != null)
        {
            Rectangle rctObj = new Rectangle(m_rctOriginal);

            rctObj.x += m_ptCurrent.x - m_ptStart.x;
            rctObj.y += m_ptCurrent.y - m_ptStart.y;
            
            System.out.println("Dx = " + (m_ptCurrent.x - m_ptStart.x));
            System.out.println("Dy = " + (m_ptCurrent.y - m_ptStart.y));
            
            System.out.println("Original Rect X=" + m_rctOriginal.x + " Y=" + m_rctOriginal.y);
            DrawObject(pObj, rctObj);
            System.out.println("Client Rect X=" + rctObj.x + " Y=" + rctObj.y);

            m_nEditState = RED_DIRTY;
        }
    }    

    public void OnMouseLButtonDown(MouseEvent me)
    {
        // In selecting mode a press on a hotspot starts a drag; in drawing mode it creates a new
        // hotspot on the current page.
        Point pt = me.getPoint();
        
        switch(m_interactMode)
        {
            case MODE_SELECTING: // Selecting mode
                // Lets find object first
                int nHitCode = 0;
                // Any hit first counts as code 1 (move); the real hit code is requested only when
                // the press falls inside the already selected hotspot, so an unselected hotspot
                // can only be moved on its first press and resizing needs a press on the selected
                // one.
                HotSpotHolder pObj = GetHotSpotFromPoint(pt);
                if (pObj != null)
                    nHitCode = 1;
                
                if (nHitCode != 0)
                {
                    // If is selected object 
                    if (m_hsSelected != null)
                    {
                        // Lets check hit code
                        Rectangle rctSelected = m_hsSelected.m_rctClient;
                        
                        if (rctSelected.contains(pt))
                        {
                            pObj = m_hsSelected;
                            // If this returns 0, the drag below enters MODE_RESIZING with sub-mode
                            // 0, for which ResizeObject draws nothing.
                            nHitCode = GetHitCodeFromPoint(pt);
                        }
                    }
                    
                    if (pObj != null)
                    {
                        // If object is not selected
                        if (pObj != m_hsSelected)
                            // Lets select them
                            SelectObject(pObj, true);
                        m_ptStart = pt;
                        m_ptCurrent = pt;
                        // Copied so the drag keeps working from the press-time rectangle whatever
                        // happens to the holder's rectangle during the drag.
                        m_rctOriginal = new Rectangle(m_hsSelected.m_rctClient);
                        m_VueBean.setCursor(GetCursorFromPoint(pt));
                        // Hit code 1 means moving, any other means resizing
                        m_interactMode = nHitCode == 1 ? MODE_MOVING : MODE_RESIZING;
                        m_subMode = nHitCode;
                        if (m_pOwner != null)
                            m_pOwner.ShowInfoMsg("HitCode=" + nHitCode + "InteractMode= " + m_interactMode);
                    }
                }
                break;
            case MODE_DRAWING: // Drawing mode
                // Start and current both begin at the press point, so the first rubber band has
                // zero size.
                m_ptStart = pt;
                m_ptCurrent = pt;
                HotSpotHolder hsNew = new HotSpotHolder();
                hsNew.m_VueBean = m_VueBean;
                hsNew.m_fVisible = true;
                hsNew.m_fDrawn = false;
                // Compute page number
                hsNew.m_lPageNum = m_VueBean.getPage() - 1;
                m_VueBean.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                // Add object to temporary drawing array
                m_arrHotSpots.add(hsNew);
                // Lets redraw all with new one 
                SelectObject(hsNew, true);
                break;
        }
    }
    
    public void OnMouseMove(MouseEvent me)
    {
        // Lets recompute hot spot rectangle
        Point pt = me.getPoint();
        
        // During a drag only m_ptCurrent changes; MoveObject and ResizeObject recompute the
        // preview from the press state each time.
        switch(m_interactMode)
        {
            case MODE_SELECTING:
                m_VueBean.setCursor(GetCursorFromPoint(pt));
                break;
            case MODE_MOVING:
                if (m_hsSelected != null)
                {
                    m_ptCurrent = pt;
                    MoveObject(m_hsSelected);
                    m_nEditState = RED_DIRTY;
                }
                break;
            case MODE_RESIZING:
                if (m_hsSelected != null)
                {
                    m_ptCurrent = pt;
                    ResizeObject(m_hsSelected);
                    m_nEditState = RED_DIRTY;
                }
                break;
            case MODE_DRAWING:
                // Rubber-band drawing needs both the bean and the holder selected at the press.
                if (m_VueBean != null)
                if (m_hsSelected != null)
                {
                    m_ptCurrent = pt;
                    DrawObject(m_hsSelected);
                    m_nEditState = RED_DIRTY;
                }
                break;
        }
    }
    
    private void DrawObject(HotSpotHolder hsSelected)
    {
        // Lets compute dimensions
        int nWid = Math.abs(m_ptCurrent.x - m_ptStart.x);
        int nHeight = Math.abs(m_ptCurrent.y - m_ptStart.y);
        // Start point
        int nX = Math.min(m_ptCurrent.x, m_ptStart.x);
        int nY = Math.min(m_ptCurrent.y, m_ptStart.y);
        // Rect
        Rectangle rctHotSpot = new Rectangle(nX, nY, nWid, nHeight);
        DrawObject(hsSelected, rctHotSpot);
    }
    
    private void DrawObject(HotSpotHolder hsSelected, Rectangle rctHotspot)
    {
        // Get graphics
        Graphics2D dc = (Graphics2D) m_VueBean.getGraphics();
        // Get vueBean rect
        Rectangle rctVueBean = m_VueBean.getBounds();
        
        // If one of memory contexes is null then go out
        if ((m_dcMemClean != null) && (m_dcMemReady != null))
        {
            Graphics2D dcDraw = m_dcMemReady.createGraphics();
            if (dcDraw != null)
            {
                // Draw all to backup DC
                dcDraw.drawImage(m_dcMemClean, rctVueBean.x, rctVueBean.y, null);

                for (int i = 0; i < m_arrHotSpots.size(); i++)
                {
                    HotSpotHolder pHolder = m_arrHotSpots.get(i);
                    if (pHolder != null)
                    {
                        // The active holder is skipped here and drawn last at its preview
                        // rectangle, so it appears over the others.
                        if (hsSelected != pHolder)
                        {
                            Rectangle rctHolder = pHolder.m_rctClient;
                            pHolder.Draw(dcDraw, rctHolder);
                        }
                    }
                }
                // Draw active object
                hsSelected.Draw(dcDraw, rctHotspot);
                // Draw all result from temporary DC to VueBean Object
                dc.drawImage(m_dcMemReady, rctVueBean.x, rctVueBean.y, null);
            }
        }            
    }
    
    /**
     * Acts only when the flag changes. Selecting a new object first deselects m_hsSelected through
     * a recursive call, which does nothing when there is none. Deselecting redraws the object but
     * leaves m_hsSelected pointing at it, so callers clear it themselves.
     */
    void SelectObject(HotSpotHolder pObj, boolean fSelect)
    {
        if (pObj != null)
            if (pObj.m_fSelected != fSelect)
            {
                // If is selecting new one object
                if (pObj != m_hsSelected)
                    // Unselect old one
                    SelectObject(m_hsSelected, false);

                pObj.m_fSelected = fSelect;
                // Compute current rectangle
                Rectangle rctCurrent = pObj.m_rctClient;
                DrawObject(pObj, rctCurrent);
                if (fSelect)
                    m_hsSelected = pObj;
            }
    }

    public void OnMouseReleased(MouseEvent me)
    {
        System.out.println("Mouse released");
        
        // Lets recompute hot spot rectangle
        Point pt = me.getPoint();
        // Outside a drag or draw, this update of m_ptCurrent is the only effect of a release.
        m_ptCurrent = pt;

        switch (m_interactMode)
        {
            case MODE_MOVING:
            case MODE_RESIZING:
            case MODE_DRAWING:
                if (m_VueBean != null)
                {
                    if (m_hsSelected != null)
                    {
                        // Compute rect for client
                        m_hsSelected.ClientRectToWorld(m_hsSelected.m_rctClient);
                    }
                    
                    m_interactMode = MODE_SELECTING;
                    m_VueBean.setCursor(m_cursorDefault);
                }
                break;
        }
    }

    /**
     * Repaints without an active preview; fShow false shows only the clean view, and with true
     * only holders whose m_lPageNum equals the zero-based current page are drawn.
     */
    public void ShowObjects(boolean fShow)
    {
        // Get graphics
        Graphics2D dc = (Graphics2D) m_VueBean.getGraphics();
        // Get vueBean rect
        Rectangle rctVueBean = m_VueBean.getBounds();
        int nPage = m_VueBean.getPage() - 1;
        
        // If one of memory contexes is null then go out
        if ((m_dcMemClean != null) && (m_dcMemReady != null))
            {
                Graphics2D dcDraw = m_dcMemReady.createGraphics();
                if (dcDraw != null)
                {
                    dcDraw.drawImage(m_dcMemClean, rctVueBean.x, rctVueBean.y, null);

                    // Draw all objects if necessary
                    if (fShow)
                    {
                        for (int i = 0; i < m_arrHotSpots.size(); i++)
                        {
                            HotSpotHolder pHolder = m_arrHotSpots.get(i);
                            if (pHolder != null)
                            {
                                // Draw objects from actual page
                                if(pHolder.m_lPageNum == nPage)
                                {
                                // Compute current rectangle
                                    Rectangle rctHolder = pHolder.m_rctClient;
                                // Draw object at screen
                                    pHolder.Draw(dcDraw, rctHolder);
                                }
                            }                   
                        }
                    }
                dc.drawImage(m_dcMemReady, rctVueBean.x, rctVueBean.y, null);
                }
            }
    }    
    
    public void DeleteSelection()
    {
        if (m_hsSelected != null)
        {
            // Find object in array
            int nHS = 0;
            // Matches by identity and removes only the first match; the state becomes RED_DIRTY,
            // plus RED_EMPTY when the list is left empty.
            for (; nHS < m_arrHotSpots.size(); nHS++)
            {
                HotSpotHolder pHotSpot = m_arrHotSpots.get(nHS);
                // If object is selected
                if (pHotSpot == m_hsSelected)
                {
                    // Remove object from storage
                    m_arrHotSpots.remove(nHS);
                    // There is not selected object
                    m_hsSelected = null;
                    m_nEditState = RED_DIRTY;
                    if (m_arrHotSpots == null || m_arrHotSpots.isEmpty())
                        m_nEditState |= RED_EMPTY;
                    break;
                }
            }
            // The repaint runs even when the selected object was not found in the list.
            ShowObjects(true);
        }
    }
    
    public String GetSelectedHSInfo(int nInfoID)
    {
        String strInfo = "";
        // IDs 0, 1 and 2 return the ID, info and tip; any other ID gives "". With no selection the
        // result is "#null#", which lets a caller tell a missing selection from an empty value.
        // With a selection, each call sets m_nEditState to RED_DIRTY, clearing any RED_EMPTY bit.
        if (m_hsSelected != null)
        {
            m_nEditState = RED_DIRTY;
            switch(nInfoID)
            {
                case 0: // ID
                    strInfo = m_hsSelected.m_strID;
                    break;
                case 1: // Info
                    strInfo = m_hsSelected.m_strInfo;
                    break;
                case 2: // Tip
                    strInfo = m_hsSelected.m_strTip;
                    break;
                default:
                    break;
            }
        }
        else
            strInfo = "#null#";
        return strInfo;
    }

    public void SetSelectedHSInfo(int nInfoID, String strValue)
    {
        // Same IDs as GetSelectedHSInfo; with no selection or an unknown ID nothing changes, and
        // neither m_nEditState nor the screen is updated.
        if (m_hsSelected != null)
        {
            switch(nInfoID)
            {
                case 0: // ID
                    m_hsSelected.m_strID = strValue;
                    break;
                case 1: // Info
                    m_hsSelected.m_strInfo = strValue;
                    break;
                case 2: // Tip
                    m_hsSelected.m_strTip = strValue;
                    break;
                default:
                    break;
            }
        }
    }
    
    public void OnViewCompleted()
    {
        if (m_pOwner != null)
            m_pOwner.ShowInfoMsg("OnViewCompleted!!!!");
        // Stopping and restarting the one-shot timer delays the rebuild until the calls pause:
        // calls at 0, 100 and 200 ms lead to one FullUpdate near 450 ms.
        m_Timer.stop();
        m_Timer.start();
        m_nViewCompletedCounter++;
    }
    
    /**
     * Swing Timer runs actionPerformed on the event dispatch thread 250 ms after each start.
     */
    public javax.swing.Timer m_Timer = new Timer(250, this);
    
    public void FullUpdate()
    {
        // The base image is rebuilt first so that the repaint inside Update composes hotspots over
        // the fresh view, with rectangles recomputed for it.
        Prepare();
        Update();
    }
    /**
     * Function checks if are not hotspots intersected each other
     * @return true - no hotspots intersect; false - there are intersected hotspots
     */
    public boolean CheckInterception()
    {
        // For all hotspots
        for (int nHS = 0; nHS < m_arrHotSpots.size(); nHS++)
        {
            // Compares every pair in both orders, ignoring pages, and returns false at the first
            // overlap; an empty or one-item list gives true. Touching edges do not count:
            // (0,0,10,10) and (10,0,10,10) intersect with width 0, which isEmpty reports as empty.
            HotSpotHolder pEntity1 = m_arrHotSpots.get(nHS);
            if (pEntity1 != null)
            {
                Rectangle rctHS1 = pEntity1.m_rctClient;
                
                // Check hotspot with all others
                for (int i = 0; i < m_arrHotSpots.size(); i++)
                {
                    if (i != nHS)
                    {
                        HotSpotHolder pEntity2 = m_arrHotSpots.get(i);
                        if (pEntity2 != null)
                        {
                            Rectangle rctHS2 = pEntity2.m_rctClient;
                            Rectangle rctInter = rctHS2.intersection(rctHS1);
                            if (!rctInter.isEmpty())
                                return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    public boolean ValidateHotspots()
    {
        // Validation consists only of the overlap check.
        return CheckInterception();
    }
    
    /**********************************************************
     Implementation of ComponentListener
    **********************************************************/
    @Override
    public void componentResized(ComponentEvent event)
    {
        // Resize events are only logged; the buffers keep their old size until Prepare runs again.
        System.out.println("VueBean resized:" + event.toString());
    }

    @Override
    public void componentMoved(ComponentEvent event)
    {
    System.out.println("VueBean componentMoved:" + event.toString());
    }

    @Override
    public void componentShown(ComponentEvent event)
    {
        // Unused
    }

    @Override
    public void componentHidden(ComponentEvent event)
    {
        // Unused
    }

    /**********************************************************
     * HS Event Handler !!!!
    **********************************************************/
    public void OnHSEvent(int nEvent)
    {
        // 871 switches to selecting mode, 872 to drawing mode, and 873 deletes the selection and
        // returns to selecting.
        switch (nEvent)
        {
            case 871: // Switch to selecting mode
                // DeselectHotspots clears every flag first, so the SelectObject call below finds
                // the flag already false and does nothing; the repaint comes from ShowObjects, and
                // m_hsSelected is cleared explicitly.
                DeselectHotspots();
                if (m_hsSelected != null)
                {
                    // Unselect selection
                    SelectObject(m_hsSelected, false);
                    m_hsSelected = null;
                }
                ShowObjects(true);
                m_interactMode = MODE_SELECTING;
                break;
            case 872: // Switch to drawing mode
                DeselectHotspots();
                if (m_hsSelected != null)
                {
                    // Unselect selection
                    SelectObject(m_hsSelected, false);
                    m_hsSelected = null;
                }
                ShowObjects(true);
                m_interactMode = MODE_DRAWING;
                break;
            case 873: // Delete selected hotspot
                // DeleteSelection repaints itself, so only the mode changes here.
                DeleteSelection();
                m_interactMode = MODE_SELECTING;
                break;
        }
    }

    /****************************************************************
     * TIMER HANDLER
    ****************************************************************/
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Runs once the view has been quiet for the 250 ms delay, rebuilding the base image and
        // every hotspot's client rectangle.
        FullUpdate();
        m_Timer.stop();
    }
}

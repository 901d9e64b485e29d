/*
 * Keeps one rectangular hotspot, stored as left, top, right and bottom values in drawing
 * coordinates on a given page, and shows it over a VueBean viewer. DrawingRectToClient converts
 * those values to a client pixel rectangle; Update, InHotSpot and ShowHotspot build on it, and
 * ClientRectToWorld converts a client rectangle back into the stored values. ShowHotspot paints
 * straight onto the viewer's graphics and saves a screen capture of what lies underneath, so it
 * can restore those pixels when the hotspot is hidden. m_fDrawn and m_HotSpotArea carry that state
 * between calls, and SetNotDrawn clears both. Draw records the painted rectangle in m_rctClient,
 * and GetHitCode later tests points against that rectangle and its eight selection markers.
 */
package com.bc.amviewxbeans;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public class HotSpotHolder 
{        
    public String	m_strName = null;
    public String	m_strDefinition = null;
    public double	m_dbLeft = 0.0;
    public double	m_dbRight = 0.0;
    public double	m_dbTop = 0.0;
    public double	m_dbBottom = 0.0;
    /**
     * Zero-based relative to VueBean.getPage(): Update only shows the hotspot when getPage()
     * returns m_lPageNum + 1, so page 0 matches getPage() == 1. The default -1 matches no page
     * that Update would show.
     */
    public int		m_lPageNum = -1;
    public String	m_strInfo = null;
    public String	m_strTip = null;
    public String	m_strID = null;
    public boolean	m_fDrawn = false;
    public boolean	m_fVisible = false;
    public boolean	m_fManual = true;
    public VueBean	m_VueBean = null;
    public BufferedImage m_HotSpotArea = null;
    /**
     * The default is translucent blue with alpha 64 of 255, so the drawing under the hotspot stays
     * visible. It is used for the outline, the fill and the selection markers.
     */
    public Color	m_clrFill = new Color(0,0,255,64);
    public boolean	m_fSelected = false;
    public Dimension	m_markerSize = new Dimension(8,8);
    /**
     * Set by Draw to the rectangle it painted, and read by GetHitCode. ShowHotspot does not update
     * it.
     */
    public Rectangle    m_rctClient = new Rectangle();
    
    /**
     * Hit codes returned by GetHitCode: NONE is a miss, BODY is inside the rectangle, and the
     * other eight name the selection marker that was hit. GetSelectionMarkerRect uses the same
     * eight marker codes.
     */
    public static final int DEHT_NONE = 0;
    public static final int DEHT_BODY = 1;
    public static final int DEHT_TOPLEFT = 2;
    public static final int DEHT_TOPMIDDLE = 3;
    public static final int DEHT_TOPRIGHT = 4;
    public static final int DEHT_BOTTOMLEFT = 5;
    public static final int DEHT_BOTTOMMIDDLE = 6;
    public static final int DEHT_BOTTOMRIGHT = 7;
    public static final int DEHT_LEFTMIDDLE = 8;
    public static final int DEHT_RIGHTMIDDLE = 9;


    /**
     * A null argument leaves every field at its default. m_clrFill, m_markerSize and m_rctClient
     * are shared references, not copies, so changing the shared Rectangle or Dimension in place
     * affects both holders. m_fDrawn, m_fVisible, m_fSelected and m_HotSpotArea are not copied and
     * start at their defaults.
     */
    public HotSpotHolder(HotSpotHolder pHolder)
    {
        if (pHolder != null)
        {
            this.m_strName = pHolder.m_strName;
            this.m_strDefinition = pHolder.m_strDefinition;
            this.m_dbLeft = pHolder.m_dbLeft	   ;
            this.m_dbRight = pHolder.m_dbRight    ;
            this.m_dbTop = pHolder.m_dbTop      ;
            this.m_dbBottom = pHolder.m_dbBottom   ;
            this.m_lPageNum = pHolder.m_lPageNum  ;
            this.m_strInfo = pHolder.m_strInfo   ;
            this.m_strTip = pHolder.m_strTip    ;
            this.m_strID =pHolder.m_strID;
            this.m_strName = pHolder.m_strName;
            this.m_VueBean = pHolder.m_VueBean;
            this.m_clrFill = pHolder.m_clrFill;
            this.m_markerSize = pHolder.m_markerSize;
            this.m_rctClient = pHolder.m_rctClient;
            this.m_fManual = pHolder.m_fManual;
        }
    }
    
    public HotSpotHolder()
    {
    }
    
    /**
     * Formats a colour as "(r,g,b,a)". For example, the default fill gives "(0,0,255,64)". A null
     * colour gives an empty string.
     */
    public static String GetColorString (Color clr)
    {
        String strRes = ""; 
        
        if (clr != null)
        {
            strRes = "("+clr.getRed()+","+clr.getGreen()+","+clr.getBlue()+","+clr.getAlpha()+")";
        }
        return strRes;
    }
    


    /**
     * Builds the string only once and caches it in m_strDefinition. The fPolygon value of the
     * first call decides the format, and later calls return the cached text regardless of the
     * argument or any change to the coordinates or colour.
     */
    public String GetDefinition(boolean fPolygon)
    {
        if (this.m_strDefinition == null)
        {
            this.m_strDefinition = (fPolygon ? "DEFINITION_POLYGON=" : "DEFINITION_BOX=");
            if (fPolygon)
            {
                // Lists the corners in the order top-left, top-right, bottom-right, bottom-left.
                // For left 1.0, top 2.0, right 3.0 and bottom 4.0 this gives "#(1.0,2.0)
                // #(3.0,2.0) #(3.0,4.0) #(1.0,4.0);".
                String polygon = "#("+m_dbLeft+","+m_dbTop+") #("+m_dbRight+","+m_dbTop+") #("+m_dbRight+","+m_dbBottom+") #("+m_dbLeft+","+m_dbBottom+");";
                this.m_strDefinition += polygon;
            }
            else
            {
                // The box form lists left, top, right and bottom, each prefixed with '#'. For the
                // same values it gives "#1.0 #2.0 #3.0 #4.0;".
                this.m_strDefinition += "#"+m_dbLeft+" ";
                this.m_strDefinition += "#"+m_dbTop+" ";
                this.m_strDefinition += "#"+m_dbRight+" ";
                this.m_strDefinition += "#"+m_dbBottom+";";
            }
            this.m_strDefinition += "DEFINITION_USER_KEY=BlueCielo;";
            if (m_strTip != null)
            {
                // The tooltip entry is added only when m_strTip is set, with m_strInfo after a
                // newline. By Java string concatenation, a null m_strInfo appears as the text
                // "null".
                this.m_strDefinition += "DEFINITION_TOOLTIP="+this.m_strTip+"\n"+this.m_strInfo+";";
            }
            this.m_strDefinition += "DEFINITION_COLOR=" + GetColorString(this.m_clrFill) + ";";
        }

        return this.m_strDefinition;
    }

    public void SetColor(Color clr)
    {
        this.m_clrFill = clr;
    }

    /**
     * When a viewer is attached, this does nothing unless the viewer shows this hotspot's page. A
     * null point makes ShowHotspot follow m_fVisible; otherwise the hotspot shows only while the
     * point is inside it, which gives hover behaviour.
     */
    public void Update(Point point)
    {
        if (m_VueBean != null)
        {
            int nCurrPage = m_VueBean.getPage();

            if ( nCurrPage != m_lPageNum + 1 )
                return;
        }

        Rectangle rctClient =  DrawingRectToClient();
        if (rctClient != null)
        {
            ShowHotspot(rctClient, point);
        }
    }

    /**
     * Returns false when no viewer is attached or the coordinate conversion fails, because
     * DrawingRectToClient then returns null.
     */
    public boolean InHotSpot(Point point)
    {
        boolean fRes = false;
        
        Rectangle rctClient =  DrawingRectToClient();
        if (rctClient != null)
        {
            fRes = rctClient.contains(point);
        }

        return fRes;
    }

    /**
     * Changes only x and y, in place, leaving width and height as they were. It needs m_VueBean to
     * be non-null, because the viewer is the reference component for the conversion.
     */
    public void ClientToScreen(Rectangle rct)
    {
        Point pt = new Point(rct.x, rct.y);
        SwingUtilities.convertPointToScreen(pt, m_VueBean);
        rct.x = pt.x;
        rct.y = pt.y;
    }

    /**
     * Call this when the viewer has repainted by other means. It clears the flag so the next
     * ShowHotspot paints again, and it drops the capture so stale pixels are never drawn back.
     */
    public void SetNotDrawn()
    {
        m_fDrawn = false;
        m_HotSpotArea = null;
    }

    public void ShowHotspot(Rectangle rctHotSpot, Point point)
    {
        if ( m_VueBean != null )
        {
             
            m_VueBean.getFileInfo().getType();
            m_VueBean.getPage();
            
            // Adds one pixel on every side, so the saved capture also covers the outline. For
            // example, (10,20,30x40) becomes (9,19,32x42) before it is converted to screen
            // coordinates for the Robot.
            Rectangle rctCapture = new Rectangle(rctHotSpot.x, rctHotSpot.y, rctHotSpot.width, rctHotSpot.height);
            int borderSize = 1;
            rctCapture.grow(borderSize,borderSize);
            ClientToScreen(rctCapture);
            
            Rectangle rctVueBean = m_VueBean.getBounds();
            ClientToScreen(rctVueBean);
            
            // Skips all painting and capturing when the capture area lies fully outside the
            // viewer's converted bounds.
            if (!rctVueBean.intersects(rctCapture))
                return;
            
            Graphics2D dc = (Graphics2D)m_VueBean.getGraphics();
            if (dc != null)
            {
                boolean fShow = false;
                if (point == null)
                    fShow = m_fVisible;
                
                else
                    fShow = rctHotSpot.contains(point);
                if (fShow)
                {
                    if (!m_fDrawn)
                    {
                        if ( m_HotSpotArea != null)
                        {
                                m_HotSpotArea = null;
                        }
                        try
                        {
                            // Creating a Robot can throw, for example in a headless environment.
                            // The outer catch then skips painting, and m_fDrawn stays false.
                            Robot RobotTmp = new Robot();
                            
                            try
                            {
                                // keep what is under the hotspot so it can be restored when hidden
                                m_HotSpotArea = RobotTmp.createScreenCapture(rctCapture);
                            }
                            catch(Exception ex)
                            {
                                System.out.println("RobotTmp.createScreenCapture Exception" + ex.toString());
                                ex.printStackTrace();
                                
                            }
                            // Painting comes after the capture so the saved image holds the
                            // unpainted pixels. If the capture failed, painting still goes ahead,
                            // but m_HotSpotArea stays null and hiding later cannot restore the
                            // pixels.
                            dc.setPaint(m_clrFill);
                            dc.draw(rctHotSpot);
                            dc.setPaint(m_clrFill);
                            dc.fill(rctHotSpot);

                            if (m_fSelected)
                            {
                                DrawSelectionMarkers(dc, rctHotSpot);
                            }
                            m_fDrawn = true;
                        }
                        catch(Exception e)
                        {
                            System.out.println("ShowHotSpot Exception" + e.toString());
                        }
                        
                    }
                }
                else if (m_fDrawn)
                {
                    if (m_HotSpotArea != null)
                    {
                        try
                        {
                            // The capture rectangle is rebuilt in client coordinates because dc
                            // draws in the viewer's own space. The earlier rctCapture was
                            // converted to screen coordinates.
                            rctCapture = new Rectangle(rctHotSpot.x, rctHotSpot.y, rctHotSpot.width, rctHotSpot.height);
                            rctCapture.grow(borderSize,borderSize);
                            dc.drawImage(m_HotSpotArea, rctCapture.x, rctCapture.y, null);
                        }
                        catch(Exception e)
                        {
                            System.out.println("ShowHotSpot (hide) Exception" + e.toString());
                        }
                    }
                    // The flag is cleared even when there was no image to restore, so the hotspot
                    // counts as hidden either way.
                    m_fDrawn = false;
                }				
            }
        }
    }

    /**
     * Paints with the caller's graphics and does no screen capture, so it suits a full repaint. It
     * stores the given Rectangle object itself as m_rctClient, which sets what GetHitCode tests
     * against.
     */
    public  void Draw(Graphics2D dc, Rectangle rctHotSpot)
    {
        dc.setPaint(m_clrFill);
        dc.draw(rctHotSpot);
        dc.setPaint(m_clrFill);
        dc.fill(rctHotSpot);

        m_rctClient = rctHotSpot;
        if (m_fSelected)
        {
            DrawSelectionMarkers(dc, rctHotSpot);
        }
        m_fDrawn = true;
    }

    /**
     * Converts with BaseFileInfo first and then with the viewer's worldToClient. It returns null
     * when there is no viewer or when either step throws. The int casts truncate toward zero.
     */
    public  Rectangle DrawingRectToClient()
    {
        if(m_VueBean != null)
        {
            try
            {
                BaseFileInfo bfi = new BaseFileInfo(m_VueBean.getFileInfo());

                Rectangle rctHotSpot = new Rectangle();

                PAN_CtlPoint ptTopLeft = new PAN_CtlPoint();
                ptTopLeft.x = bfi.ConvertXCoord(m_dbLeft);
                ptTopLeft.y = bfi.ConvertYCoord(m_dbTop);

                PAN_CtlPoint ptBotRight = new PAN_CtlPoint();
                ptBotRight.x = bfi.ConvertXCoord(m_dbRight);
                ptBotRight.y = bfi.ConvertYCoord(m_dbBottom);
                
                m_VueBean.worldToClient(ptTopLeft);
                m_VueBean.worldToClient(ptBotRight);
                rctHotSpot.x = (int)ptTopLeft.x;
                rctHotSpot.y = (int)ptTopLeft.y;
                rctHotSpot.width = (int)(ptBotRight.x - ptTopLeft.x);
                // Normalizes flipped axes. For example, if left maps to x=100 and right maps to
                // x=40, the width is -60, so x becomes 40 and the width becomes 60.
                if (rctHotSpot.width < 0)
                {
                    rctHotSpot.x += rctHotSpot.width;
                    rctHotSpot.width = Math.abs(rctHotSpot.width);
                }
                rctHotSpot.height = (int)(ptBotRight.y - ptTopLeft.y);
                if (rctHotSpot.height < 0)
                {
                    rctHotSpot.y += rctHotSpot.height;
                    rctHotSpot.height = Math.abs(rctHotSpot.height);
                }
                return rctHotSpot;
            }
            catch(Exception ex)
            {
                System.out.println("DrawingRectToClient Exception " + ex.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * The inverse of DrawingRectToClient: it writes the four coordinate fields in place and does
     * nothing when no viewer is attached. Exceptions are not caught here. m_strDefinition is not
     * cleared, so GetDefinition still returns any string built earlier.
     */
    public void ClientRectToWorld(Rectangle rctHotSpot)
    {
        if(m_VueBean != null)
        {
            BaseFileInfo bfi = new BaseFileInfo(m_VueBean.getFileInfo());

            PAN_CtlPoint ptTopLeft = new PAN_CtlPoint();
            ptTopLeft.x = rctHotSpot.x;
            ptTopLeft.y = rctHotSpot.y;
            PAN_CtlPoint ptBottomRight = new PAN_CtlPoint();
            ptBottomRight.x = rctHotSpot.x + rctHotSpot.width;
            ptBottomRight.y = rctHotSpot.y + rctHotSpot.height;
            m_VueBean.clientToWorld(ptTopLeft);
            m_VueBean.clientToWorld(ptBottomRight);

            ptTopLeft.x = bfi.BackConvertXCoord(ptTopLeft.x);
            ptTopLeft.y = bfi.BackConvertYCoord(ptTopLeft.y);
            ptBottomRight.x = bfi.BackConvertXCoord(ptBottomRight.x);
            ptBottomRight.y = bfi.BackConvertYCoord(ptBottomRight.y);

            m_dbLeft   = ptTopLeft.x;
            m_dbTop    = ptTopLeft.y;
            m_dbRight  = ptBottomRight.x;
            m_dbBottom = ptBottomRight.y;
        }
    }

    /**
     * Returns null for DEHT_NONE, DEHT_BODY and any unknown code. Right and bottom markers sit
     * flush inside the rectangle's edges. When fEx is true, left markers move left and top markers
     * move up, both by markerSize.height. For an 8x8 marker and rect (100,100,50x30) with fEx
     * false, TOPMIDDLE is at (121,100) and BOTTOMRIGHT is at (142,122).
     */
    public Rectangle GetSelectionMarkerRect(int marker, Dimension markerSize, Rectangle rect, boolean fEx) 
    {
        Rectangle rectMarker = null;
        int horz = markerSize.width/2;
        int vert = markerSize.height/2;
        int nHorzEx = fEx ? markerSize.height : 0;
        int nVertEx = fEx ? markerSize.height : 0;
        switch (marker) {
            case DEHT_TOPLEFT:
                rectMarker = new Rectangle(rect.x-nHorzEx, rect.y-nVertEx, markerSize.width, markerSize.height);
                break;
            case DEHT_TOPMIDDLE:
                rectMarker = new Rectangle(rect.x + rect.width/2 - horz, rect.y-nVertEx, markerSize.width, markerSize.height);
                break;
            case DEHT_TOPRIGHT:
                rectMarker = new Rectangle(rect.x + rect.width - markerSize.width, rect.y-nVertEx, markerSize.width, markerSize.height);
                break;
            case DEHT_BOTTOMLEFT:
                rectMarker = new Rectangle(rect.x-nHorzEx, rect.y + rect.height - markerSize.height, markerSize.width, markerSize.height);
                break;
            case DEHT_BOTTOMMIDDLE:
                rectMarker = new Rectangle(rect.x + rect.width/2 - horz, rect.y + rect.height - markerSize.height, markerSize.width, markerSize.height);
                break;
            case DEHT_BOTTOMRIGHT:
                rectMarker = new Rectangle(rect.x + rect.width - markerSize.width, rect.y + rect.height - markerSize.height, markerSize.width, markerSize.height);
                break;
            case DEHT_LEFTMIDDLE:
                rectMarker = new Rectangle(rect.x-nHorzEx, rect.y + rect.height/2 - vert, markerSize.width, markerSize.height);
                break;
            case DEHT_RIGHTMIDDLE:
                rectMarker = new Rectangle(rect.x + rect.width - markerSize.width, rect.y + rect.height/2 - vert, markerSize.width, markerSize.height);
                break;
            default:
                break;
        }
        return rectMarker;
    }

    /**
     * Fills all eight markers in the fill colour with fEx false, so each one lies inside the
     * rectangle.
     */
    public void DrawSelectionMarkers(Graphics2D pGraphics, Rectangle rect) 
    {
        Rectangle rectSelect;
        rectSelect = GetSelectionMarkerRect(DEHT_TOPLEFT, m_markerSize, rect, false);
        pGraphics.setPaint(this.m_clrFill);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_TOPMIDDLE, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_TOPRIGHT, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_BOTTOMLEFT, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_BOTTOMMIDDLE, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_BOTTOMRIGHT, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_RIGHTMIDDLE, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
        rectSelect = GetSelectionMarkerRect(DEHT_LEFTMIDDLE, m_markerSize, rect, false);
        pGraphics.fill(rectSelect);
    }

    /**
     * Returns DEHT_NONE unless the hotspot is selected. A hit on any marker area takes priority
     * over DEHT_BODY. Markers are tested in a fixed order, so where the areas overlap on a small
     * rectangle, the first marker that matches wins.
     */
    public int GetHitCode(Point point) 
    {
        Rectangle rect = m_rctClient;
        int result = DEHT_NONE; 
        Rectangle rectTest;
        if (!m_fSelected)
                return result;

        if (rect.contains(point))
            result = DEHT_BODY;

        // each marker is tested with a 4 pixel margin around it
        rectTest = GetSelectionMarkerRect(DEHT_TOPLEFT, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_TOPLEFT;
        rectTest = GetSelectionMarkerRect(DEHT_TOPMIDDLE, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_TOPMIDDLE;
        rectTest = GetSelectionMarkerRect(DEHT_TOPRIGHT, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_TOPRIGHT;
        rectTest = GetSelectionMarkerRect(DEHT_BOTTOMLEFT, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_BOTTOMLEFT;
        rectTest = GetSelectionMarkerRect(DEHT_BOTTOMMIDDLE, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_BOTTOMMIDDLE;
        rectTest = GetSelectionMarkerRect(DEHT_BOTTOMRIGHT, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_BOTTOMRIGHT;
        rectTest = GetSelectionMarkerRect(DEHT_LEFTMIDDLE, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_LEFTMIDDLE;
        rectTest = GetSelectionMarkerRect(DEHT_RIGHTMIDDLE, m_markerSize, rect, true);
        rectTest.x -= 4;
        rectTest.y -= 4;
        rectTest.width += 8;
        rectTest.height += 8;
        if (rectTest.contains(point)) 
            return DEHT_RIGHTMIDDLE;
        // Reached when no marker matched, so the result is DEHT_BODY if the point was inside
        // m_rctClient and DEHT_NONE otherwise.
        return result;
    }
}

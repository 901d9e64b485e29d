/*
 * Paints the viewer background in an OpenGL context. It clears the buffers to a background color,
 * can fill the viewport with a linear or radial gradient, and then draws a list of textured images
 * over it. loadImages reads the background type and a semicolon-separated image list from the
 * "Options" section of the model profile, turns each entry into a BkImage and decodes its texture,
 * and render reuses that list on every call. renderFill and renderImages each load an identity
 * modelview and a 2D orthographic projection in pixel units, and restore the matrices and
 * attributes in finally blocks, so the scene's own transforms survive. A texture is uploaded only
 * when it is first drawn, so images appear only after loadImages has run.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

class Background
{
    /**
     * Shared by renderFill and renderImages to build their pixel-space orthographic projections.
     */
    private GLU glu = new GLU();
    /**
     * "PLAIN" (any case) or null means no gradient. A value whose first character is a digit is a
     * gradient angle in degrees. Any other value names the center of a radial gradient.
     */
    private String bkType = "PLAIN";
    /**
     * BkImage entries in profile order. Later entries are drawn over earlier ones. Guarded by this
     * object's lock in loadImages and renderImages.
     */
    private ArrayList bkImages = new ArrayList();

    /**
     * This reloads BkType and BkImages from the model profile on each call. A failure in one image
     * is logged and skipped, so the remaining images still load. That image keeps a null texture,
     * and drawImage then skips it. The event thread and the viewer's notifier both call it, so it
     * is synchronized, as renderImages is: no call empties the list while another walks it.
     */
    synchronized void loadImages(VueModel theModel)
    {
        try
        {
            // Cleared first so that repeated loads don't pile up entries. If reading or parsing
            // the profile throws, the outer handler catches it and the list stays empty or partly
            // filled.
            bkImages.clear();

            // If the model is not a VueModelBase, the cast throws and the outer handler catches
            // it, so nothing loads.
            Profile profile = ((VueModelBase) theModel).getProfile2();
            bkType = profile.getString("Options", "BkType", "PLAIN");
            // For example, "a.png,CENTER,UNIFORM;b.png" yields two entries, the second with a null
            // position and no scaling.
            parseImageList(profile.getString("Options", "BkImages", ""), bkImages);

            for (Iterator i = bkImages.iterator(); i.hasNext(); )
            {
                try
                {
                    BkImage bkImage = (BkImage) i.next();

                    InputStream inStream = ((VueModelBase) theModel).openStream(bkImage.getFileName());
                    if (inStream != null)
                    {
                        // Only decodes the image here. drawImage sends it to GL later, while its
                        // texture id is still 0.
                        bkImage.setTexture(TextureLoader.loadTextureFromStream(inStream));
                    }
                    else
                    {
                        Messages.debugMsg("BkImage resource not found!");
                    }
                }
                catch (Exception e)
                {
                    Messages.debugMsg("BkImage not found!"+e);
                }
            }
        }
        catch (Exception e)
        {
            Messages.debugMsg("Failed to load BkImages!"+e);
        }
    }

    /**
     * Clears the buffers, optionally fills a gradient, then draws the images. With a null bkColor,
     * the clear color is (0, 0, 0.5) and no gradient is drawn. With a null textColor, both
     * gradient ends are derived from bkColor.
     */
    void render(GL theGL, Color bkColor, Color textColor, Rectangle suRect)
    {
        GL2 gl = theGL.getGL2();

        Color color = bkColor;

        // Color channels are 0..255 ints and are divided by 255 into GL's 0..1 range, with alpha
        // 0.
        if (color != null)
            gl.glClearColor(
                color.getRed()/255f, color.getGreen()/255f,
                color.getBlue()/255f, 0f);
        else
            gl.glClearColor(0f, 0f, 0.5f, 0f);

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        // Depth and stencil are cleared along with color, so the scene drawn afterwards starts
        // from empty buffers.
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        // The gradient and the images are laid out in the 0..width by 0..height pixel space of
        // this rectangle.
        gl.glViewport(suRect.x, suRect.y, suRect.width, suRect.height);

        if (isTextured(bkType) && color != null && suRect != null)
        {
            Color[] colors = {bkColor, textColor};

            //
            // Without a second color, derive both gradient colors from the background color
            //
            if (textColor == null)
            {
                // Example: bkColor (100,150,200) gives the end color (30,45,60) and the start
                // color (146,181,216). colors[0] is the radial center, or the corner with the
                // lowest projection for a linear gradient.
                colors[1] = darken(color, 0.3d);
                colors[0] = lighten(color, 0.3d);
            }

            renderFill(theGL, colors[0], colors[1], bkType, suRect);
        }

        // Images are drawn even when there is no gradient, and after the fill so they appear on
        // top of it.
        renderImages(theGL, suRect.width, suRect.height);
    }

    void renderFill(GL theGL, Color color1, Color color2, String type, Rectangle suRect)
    {
        final double xMax = suRect.width;
        final double yMax = suRect.height;

        GL2 gl = theGL.getGL2();

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        glu.gluOrtho2D(0.0,xMax,0.0,yMax);

        // Saves attribute state, so the lighting, shade model and depth-test changes below are
        // undone by glPopAttrib in the finally block.
        gl.glPushAttrib(3414);
        gl.glDisable(GL2.GL_LIGHTING);
        // Smooth shading is what interpolates the per-vertex colors into a gradient.
        gl.glShadeModel(GL2.GL_SMOOTH);
        // Depth test off, so the fill can't be rejected against the depth buffer.
        gl.glDisable(GL.GL_DEPTH_TEST);

        try
        {
            // A type starting with a digit is an angle for a linear gradient
            int dir = Character.digit(type.charAt(0), 10);
            if (dir < 0)
            {
                drawRadial(theGL, color1, color2, type, suRect);
            }
            else
            {
                drawLinear(theGL, color1, color2, type, suRect);
            }
        }
        finally
        {
            // Pops the matrices in the finally block, so a drawing failure such as a non-numeric
            // angle still leaves the stacks balanced. The matrix mode is left at MODELVIEW.
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPopMatrix();

            gl.glPopAttrib();
        }
    }

    /**
     * Draws a triangle fan with color1 at the start point and color2 on the rim. The rim radius
     * reaches the corner farthest from the start, so the disc covers the whole viewport.
     */
    void drawRadial(GL theGL, Color color1, Color color2, String type, Rectangle suRect)
    {
        GL2 gl = theGL.getGL2();

        double xMax = suRect.width;
        double yMax = suRect.height;
        double xStart = xMax/2;
        double yStart = yMax/2;
        // By default the gradient is centered, with rMax half the diagonal: 800x600 gives center
        // (400,300) and rMax 500.
        double rMax = Math.sqrt(xMax*xMax + yMax*yMax)*0.5;

        //
        // Refine start point and radius
        //
        if ("LEFT".equalsIgnoreCase(type))
        {
            xStart = 0;
            // From an edge midpoint the farthest corners are on the opposite edge. For LEFT at
            // 800x600 the radius is sqrt(800² + 300²), about 854.
            rMax = Math.sqrt(xMax*xMax + yStart*yStart);
        }
        else if ("RIGHT".equalsIgnoreCase(type))
        {
            xStart = xMax;
            rMax = Math.sqrt(xMax*xMax + yStart*yStart);
        }
        else if ("TOP".equalsIgnoreCase(type))
        {
            yStart = yMax;
            rMax = Math.sqrt(xStart*xStart + yMax*yMax);
        }
        else if ("BOTTOM".equalsIgnoreCase(type))
        {
            yStart = 0;
            rMax = Math.sqrt(xStart*xStart + yMax*yMax);
        }
        else if ("TOP_RIGHT".equalsIgnoreCase(type))
        {
            // From a corner the farthest point is the opposite corner, so the radius is the full
            // diagonal, 1000 at 800x600. Names that match none of these keep the centered default.
            xStart = xMax;
            yStart = yMax;
            rMax = Math.sqrt(xMax*xMax + yMax*yMax);
        }
        else if ("TOP_LEFT".equalsIgnoreCase(type))
        {
            xStart = 0;
            yStart = yMax;
            rMax = Math.sqrt(xMax*xMax + yMax*yMax);
        }
        else if ("BOTTOM_RIGHT".equalsIgnoreCase(type))
        {
            xStart = xMax;
            yStart = 0;
            rMax = Math.sqrt(xMax*xMax + yMax*yMax);
        }
        else if ("BOTTOM_LEFT".equalsIgnoreCase(type))
        {
            xStart = 0;
            yStart = 0;
            rMax = Math.sqrt(xMax*xMax + yMax*yMax);
        }

        gl.glTranslated(xStart, yStart, 0);
        // Maps the unit circle to the start point and radius, with a 1% margin so the rim lies
        // just past the farthest corner. renderFill's matrix pops undo this.
        gl.glScaled(rMax*1.01, rMax*1.01, 1);

        // The loop runs from 0 to 32 inclusive, and 2*alpha spans 0..2π, so the last rim vertex
        // repeats the first and closes the fan.
        int count = 32;

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        try
        {
            {
                setColor(theGL, color1);

                gl.glVertex2d(0, 0);

                setColor(theGL, color2);

                for (int i = 0; i <= count; i++)
                {
                    double alpha = Math.PI*i/count;
                    gl.glVertex2d(Math.cos(2*alpha), Math.sin(2*alpha));
                }
            }
        }
        finally
        {
            gl.glEnd();
        }
    }

    /**
     * Draws the viewport as one quad whose corner colors are weighted by how far along the
     * gradient direction each corner lies.
     */
    void drawLinear(GL theGL, Color color1, Color color2, String type, Rectangle suRect)
    {
        GL2 gl = theGL.getGL2();

        double xMax = suRect.width;
        double yMax = suRect.height;

        gl.glBegin(GL2.GL_QUADS);
        try
        {
            // Adding 180 reverses the direction. A type that is not a number throws
            // NumberFormatException here, which propagates after glEnd runs in the finally block.
            double angle = new Double(type).doubleValue()+180;
            angle *= Math.PI/180;

            // Projecting each corner onto this unit vector orders the corners along the gradient.
            PAN_CtlPoint dir = new PAN_CtlPoint(Math.cos(angle), Math.sin(angle));
            double proj[] = new double[4];
            PAN_CtlPoint corner[] = new PAN_CtlPoint[4];
            corner[0] = new PAN_CtlPoint(0, 0);
            corner[1] = new PAN_CtlPoint(xMax, 0);
            corner[2] = new PAN_CtlPoint(xMax, yMax);
            corner[3] = new PAN_CtlPoint(0, yMax);
            // -1 marks unset, so the first corner seeds both extremes.
            int iMin = -1;
            int iMax = -1;
            double pMin = 0d;
            double pMax = 0d;

            for (int i = 0; i < 4; i++)
            {
                // Example, angle 0 at 800x600: dir is (-1,0) and the projections are 0, -800,
                // -800, 0. iMin is 1 and iMax is 0, because the strict comparisons keep the first
                // of equal values. The weights become 1, 0, 0, 1, so color1 is on the right edge
                // and color2 on the left.
                proj[i] = dir.dot(corner[i]);
                if (iMin < 0 || proj[i] < pMin)
                {
                    pMin = proj[i];
                    iMin = i;
                }

                if (iMax < 0 || proj[i] > pMax)
                {
                    pMax = proj[i];
                    iMax = i;
                }
            }

            double range = (pMax - pMin);
            for (int i = 0; i < 4; i++)
            {
                // The extremes are pinned to exactly 0 and 1. range is 0 only for a zero-size
                // rectangle, and then the other corners get 0.
                double weight = (i == iMin ? 0 : i == iMax ? 1 : (range == 0 ? 0 : (proj[i] - pMin) / range));
                blendColor(theGL, color1, color2, (float) weight);
                gl.glVertex2d(corner[i].x, corner[i].y);
            }
        }
        finally
        {
            gl.glEnd();
        }
    }

    /**
     * Holds the same lock as loadImages, so the list can't be cleared while it is being drawn. An
     * empty list returns before any GL state is touched.
     */
    synchronized void renderImages(GL theGL, int w, int h)
    {
        if (bkImages.size() == 0) return;

        GL2 gl = theGL.getGL2();

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // The projection is in pixels of w by h, so the sizes drawImage computes map one to one
        // onto screen pixels.
        glu.gluOrtho2D(0f, w, 0f, h);

        gl.glPushAttrib(3414);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);

        try
        {
            for (Iterator i = bkImages.iterator(); i.hasNext(); )
            {
                BkImage bkImage = (BkImage) i.next();
                // drawImage returns early for entries whose texture failed to load.
                drawImage(theGL, bkImage, w, h);
            }
        }
        finally
        {
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPopMatrix();

            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPopMatrix();

            gl.glPopAttrib();
        }
    }

    /**
     * Sizes and positions one image in pixel space, then draws it as a textured, alpha-blended
     * quad.
     */
    void drawImage(GL theGL, BkImage bkImage, int w, int h)
    {
        TextureImage texImage = bkImage.getTexture();

        if (texImage == null) return;

        GL2 gl = theGL.getGL2();

        //
        // Compute screen size of the image, respecting aspect ratio where requested
        //
        int x = 0;
        int y = 0;
        // With MODE_NONE these scaled texture sizes are used as-is, in pixels.
        int imgWidth = texImage.getScaledWidth();
        int imgHeight = texImage.getScaledHeight();

        if (bkImage.isScaled())
        {
            // Both ratios are height over width. Comparing them decides whether width or height is
            // the binding dimension.
            double imgRatio = ((double) imgHeight)/((double) imgWidth);
            double windowRatio = ((double) h)/((double) w);

            switch (bkImage.getScaleMode())
            {
                case BkImage.MODE_UNIFORM:
                    //
                    // This mode keeps the entire image on screen
                    //
                    if (imgRatio < windowRatio)
                    {
                        imgWidth = w;
                        imgHeight = (int) (imgWidth*imgRatio);
                    }
                    else if (imgRatio > windowRatio)
                    {
                        imgHeight = h;
                        imgWidth = (int) (imgHeight/imgRatio);
                    }
                    else
                    {
                        imgWidth = w;
                        imgHeight = h;
                    }
                    break;

                case BkImage.MODE_UNIFORM_TO_FILL:
                    //
                    // This mode covers the entire screen, cropping the image if needed
                    //
                    if (imgRatio > windowRatio)
                    {
                        imgWidth = w;
                        imgHeight = (int) (imgWidth*imgRatio);
                    }
                    else if (imgRatio < windowRatio)
                    {
                        imgHeight = h;
                        imgWidth = (int) (imgHeight/imgRatio);
                    }
                    else
                    {
                        imgWidth = w;
                        imgHeight = h;
                    }
                    break;

                case BkImage.MODE_FILL:
                    //
                    // This mode scales image to fill entire screen
                    //
                default:
                    // MODE_FILL and any unrecognized mode stretch the image to the window,
                    // ignoring aspect.
                    imgWidth = w;
                    imgHeight = h;
                    break;
            }
        }

        //
        // Compute image position
        //
        String position = bkImage.getPosition();
        if ("CENTER".equalsIgnoreCase(position))
        {
            x = w/2 - imgWidth/2;
            y = h/2 - imgHeight/2;
        }
        else if ("LEFT".equalsIgnoreCase(position))
        {
            y = h/2 - imgHeight/2;
        }
        else if ("RIGHT".equalsIgnoreCase(position))
        {
            x = w - imgWidth;
            y = h/2 - imgHeight/2;
        }
        else if ("TOP".equalsIgnoreCase(position))
        {
            x = w/2 - imgWidth/2;
            y = h - imgHeight;
        }
        else if ("BOTTOM".equalsIgnoreCase(position))
        {
            x = w/2 - imgWidth/2;
        }
        else if ("TOP_RIGHT".equalsIgnoreCase(position))
        {
            x = w - imgWidth;
            y = h - imgHeight;
        }
        else if ("TOP_LEFT".equalsIgnoreCase(position))
        {
            y = h - imgHeight;
        }
        else if ("BOTTOM_RIGHT".equalsIgnoreCase(position))
        {
            x = w - imgWidth;
        }

        // Source-alpha blending lets transparent texels show the fill beneath the image.
        gl.glPushAttrib(GL2.GL_TEXTURE_BIT|GL2.GL_ENABLE_BIT
                        |GL2.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        // Depth writes are off, so images leave the depth buffer clear for the scene.
        gl.glDepthMask(false);

        try
        {
            // Sets the current color to opaque white before texturing.
            setColorAlpha(theGL, Color.white, 1d);

            gl.glEnable(GL.GL_TEXTURE_2D);

            //
            // Upload the texture only if it has no id yet
            //
            if (texImage.getTextureId() == 0)
                texImage.uploadTexture(theGL, true);

            // Coordinate generation is turned off so that the explicit texture coordinates below
            // apply.
            gl.glDisable(GL2.GL_TEXTURE_GEN_S);
            gl.glDisable(GL2.GL_TEXTURE_GEN_T);

            gl.glBindTexture(GL.GL_TEXTURE_2D, texImage.getTextureId());

            gl.glBegin(GL2.GL_QUADS);
            try
            {
                gl.glTexCoord2f(0f, 0f);
                gl.glVertex2d(x, y);

                gl.glTexCoord2f(1f, 0f);
                gl.glVertex2d(x + imgWidth, y);

                gl.glTexCoord2f(1f, 1f);
                gl.glVertex2d(x + imgWidth, y + imgHeight);

                gl.glTexCoord2f(0f, 1f);
                gl.glVertex2d(x, y + imgHeight);
            }
            finally
            {
                gl.glEnd();
            }
        }
        finally
        {
            gl.glPopAttrib();
            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glDisable(GL.GL_BLEND);
        }
    }

    /**
     * One parsed profile entry. Its texture stays null until loadImages sets it.
     */
    class BkImage
    {
        /**
         * MODE_NONE draws the texture at its own size. The other modes are handled in drawImage's
         * switch.
         */
        static final int MODE_NONE = 0;
        static final int MODE_UNIFORM = 1;
        static final int MODE_UNIFORM_TO_FILL = 2;
        static final int MODE_FILL = 3;

        String position;
        int scaleMode;
        String fileName;

        TextureImage texture;

        BkImage(String fileName, String position, int scaleMode)
        {
            this.fileName = fileName;
            this.position = position;
            this.scaleMode = scaleMode;
        }

        void setTexture(TextureImage texture)
        {
            this.texture = texture;
        }

        TextureImage getTexture()
        {
            return texture;
        }

        String getFileName()
        {
            return fileName;
        }

        String getPosition()
        {
            return position;
        }

        boolean isScaled()
        {
            return scaleMode != MODE_NONE;
        }

        int getScaleMode()
        {
            return scaleMode;
        }
    }

    /**
     * Moves each channel toward 255 by the given fraction. With 0.3, 100 becomes 100 + 155*0.3,
     * which truncates to 146.
     */
    private Color lighten(Color ref, double amount)
    {
        int red = ref.getRed();
        int green = ref.getGreen();
        int blue = ref.getBlue();
        return new Color(
            (int) (red + (255 - red)*amount),
            (int) (green + (255 - green)*amount),
            (int) (blue + (255 - blue)*amount));
    }

    /**
     * Scales each channel by the given fraction, so 0.3 keeps 30%: 200 becomes 60.
     */
    private Color darken(Color ref, double amount)
    {
        return (new Color(
            Math.max((int) (ref.getRed()*amount), 0),
            Math.max((int) (ref.getGreen()*amount), 0),
            Math.max((int) (ref.getBlue()*amount), 0)));
    }

    private void setColor(GL theGL, Color color)
    {
        GL2 gl = theGL.getGL2();
        gl.glColor3f(
            color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f);
    }

    private void setColorAlpha(GL theGL, Color color, double alpha)
    {
        GL2 gl = theGL.getGL2();
        gl.glColor4f(
            color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f, (float)alpha);
    }

    /**
     * Mixes the colors linearly, with max as the weight of color2. 0 gives color1, 1 gives color2,
     * and 0.25 gives 75% color1.
     */
    private void blendColor(GL theGL, Color color1, Color color2, float max)
    {
        GL2 gl = theGL.getGL2();
        float min = 1 - max;

        gl.glColor3f((min*color1.getRed() + max*color2.getRed())/(255f),
            (min*color1.getGreen() + max*color2.getGreen())/(255f),
            (min*color1.getBlue() + max*color2.getBlue())/(255f));
    }

    private boolean isTextured(String bkType)
    {
        return (
            bkType != null && !"PLAIN".equalsIgnoreCase(bkType));
    }

    /**
     * StringTokenizer skips empty tokens, so ";;a.png;" yields one entry and an empty string
     * yields none.
     */
    private void parseImageList(String imgString, List images)
    {
        StringTokenizer tokens = new StringTokenizer(imgString, ";");
        while (tokens.hasMoreTokens())
        {
            images.add(parseBkImage(tokens.nextToken()));
        }
    }

    private BkImage parseBkImage(String imgDescr)
    {
        // Fields are file, position and mode, in that order. Missing fields stay null, or
        // MODE_NONE for the mode. Only the whole entry is trimmed, so a space after a comma stays
        // part of the next field.
        StringTokenizer tokens = new StringTokenizer(imgDescr.trim(), ",");
        String fileName = null;
        if (tokens.hasMoreTokens()) fileName = tokens.nextToken();
        String position = null;
        if (tokens.hasMoreTokens()) position = tokens.nextToken();
        int scaleMode = BkImage.MODE_NONE;
        if (tokens.hasMoreTokens())
        {
            //
            // A boolean value of true selects UNIFORM_TO_FILL
            //
            String mode = tokens.nextToken();
            // "true" is taken as UNIFORM_TO_FILL. An unrecognized mode keeps MODE_NONE.
            if (mode.equalsIgnoreCase("true"))
            {
                scaleMode = BkImage.MODE_UNIFORM_TO_FILL;
            }
            else if (mode.equalsIgnoreCase("UNIFORM"))
            {
                scaleMode = BkImage.MODE_UNIFORM;
            }
            else if (mode.equalsIgnoreCase("UNIFORM_TO_FILL"))
            {
                scaleMode = BkImage.MODE_UNIFORM_TO_FILL;
            }
            else if (mode.equalsIgnoreCase("FILL"))
            {
                scaleMode = BkImage.MODE_FILL;
            }
        }

        return (new BkImage(fileName, position, scaleMode));
    }
}

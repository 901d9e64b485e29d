/*
 * Holds a pixel buffer with its size and an RGB or RGBA type, and uploads it into GL as a 2D
 * texture with repeat wrapping. The texture name is created on the first upload and reused by
 * later ones. The scaled width and height start equal to the source size and change only through
 * the package setters; the upload itself always uses the original width and height. uploadTexture
 * needs a current GL context, and its opaque flag chooses between a mipmapped image built through
 * GLU and a single-level image.
 */
package com.melsanor.jvue3d.gl;

import java.nio.Buffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * This is just a helper class to manage an image to be used as a texture.
 */
class TextureImage
{
    private GLU glu = new GLU();
    /**
     * Any type other than these two makes both upload branches throw a RuntimeException.
     */
    public static final int TYPE_RGB = 0;
    public static final int TYPE_RGBA = 1;
    private int type;
    private Buffer pixels;
    private int width;
    private int height;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Zero means no texture name has been generated yet, since GL never hands out zero as a
     * texture name.
     */
    private int textureId = 0;

    /**
     * Creates a texture image from the given pixel buffer, size and type.
     */
    public TextureImage(Buffer pixels, int width, int height, int type)
    {
        // The buffer reference is kept as given, so later changes to its contents show up in the
        // next upload.
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.type = type;
        // Scaled sizes default to the source sizes until a caller sets them.
        this.scaledWidth = width;
        this.scaledHeight = height;
    }

    public int getType()
    {
        return type;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getScaledWidth()
    {
        return scaledWidth;
    }

    public int getScaledHeight()
    {
        return scaledHeight;
    }

    void setScaledWidth(int i)
    {
        scaledWidth = i;
    }

    void setScaledHeight(int i)
    {
        scaledHeight = i;
    }

    public Buffer getPixels()
    {
        return pixels;
    }

    public int getTextureId()
    {
        return textureId;
    }

    /**
     * Uploads the texture image into GL.
     */
    public int uploadTexture(GL gl, boolean opaque)
    {
        GL2 gl2 = gl.getGL2();
        // Only the first call generates a name; later calls bind the same name and replace its
        // image.
        if (textureId == 0)
        {
            // create a texture id
            int[] buff = new int[ 1];
            gl2.glGenTextures(1, buff, 0);
            textureId = buff[ 0];
        }
        // With alignment 1, rows are read tightly packed. For example, an RGB image 5 pixels wide
        // has 15-byte rows, which the default alignment of 4 would pad to 16.
        gl2.glPixelStorei(gl2.GL_UNPACK_ALIGNMENT, 1);
        gl2.glBindTexture(gl2.GL_TEXTURE_2D, textureId);
        gl2.glTexParameteri(gl2.GL_TEXTURE_2D,
                          gl2.GL_TEXTURE_WRAP_S,
                          gl2.GL_REPEAT);
        gl2.glTexParameteri(gl2.GL_TEXTURE_2D,
                          gl2.GL_TEXTURE_WRAP_T,
                          gl2.GL_REPEAT);
        if (opaque)
        {
            // the GLU of this GL builds mipmaps; a plain GLU does not implement it
            glu = GLU.createGLU(gl2);
            // set mipmapped spec flags
            switch (type)
            {
                // This branch asks for an 8-bit-per-channel RGB internal format, while the
                // non-mipmapped branch passes plain GL_RGB.
                case TextureImage.TYPE_RGB :
                    // build mipmap image
                    glu.gluBuild2DMipmaps(gl2.GL_TEXTURE_2D,
                                      gl2.GL_RGB8,
                                      width,
                                      height,
                                      gl2.GL_RGB,
                                      gl2.GL_UNSIGNED_BYTE,
                                      pixels);
                    break;

                case TextureImage.TYPE_RGBA :
                    // build mipmap image
                    glu.gluBuild2DMipmaps(gl2.GL_TEXTURE_2D,
                                      gl2.GL_RGBA,
                                      width,
                                      height,
                                      gl2.GL_RGBA,
                                      gl2.GL_UNSIGNED_BYTE,
                                      pixels);
                    break;
                default :
                    throw new RuntimeException("Unknown texture type: " + type);
            }
            gl2.glTexParameteri(gl2.GL_TEXTURE_2D,
                              gl2.GL_TEXTURE_MAG_FILTER,
                              gl2.GL_LINEAR);
            // This min filter samples mipmap levels, so it is set only on the path that builds
            // them.
            gl2.glTexParameteri(gl2.GL_TEXTURE_2D,
                              gl2.GL_TEXTURE_MIN_FILTER,
                              gl2.GL_LINEAR_MIPMAP_NEAREST);
            // Modulate multiplies each texel by the incoming fragment color, so the current color
            // and lighting tint the texture.
            gl2.glTexEnvf(gl2.GL_TEXTURE_ENV,
                        gl2.GL_TEXTURE_ENV_MODE,
                        gl2.GL_MODULATE);
        }
        else
        {
            // set non-mipmapped spec flags
            switch (type)
            {
                case TextureImage.TYPE_RGB :
                    // build non-mipmapped image
                    gl2.glTexImage2D(gl2.GL_TEXTURE_2D,
                                   0,
                                   gl2.GL_RGB,
                                   width,
                                   height,
                                   0,
                                   gl2.GL_RGB,
                                   gl2.GL_UNSIGNED_BYTE,
                                   pixels);
                    break;
                case TextureImage.TYPE_RGBA :
                    // build non-mipmapped image
                    gl2.glTexImage2D(gl2.GL_TEXTURE_2D,
                                   0,
                                   gl2.GL_RGBA,
                                   width,
                                   height,
                                   0,
                                   gl2.GL_RGBA,
                                   gl2.GL_UNSIGNED_BYTE,
                                   pixels);
                    break;
                default :
                    throw new RuntimeException("Unknown texture type: " + type);
            }
            gl2.glTexParameteri(gl2.GL_TEXTURE_2D,
                              gl2.GL_TEXTURE_MAG_FILTER,
                              gl2.GL_LINEAR);
            // Only level 0 exists on this path, so the min filter must not use mipmaps; GL's
            // default min filter does, and with it the texture would be incomplete and would not
            // be applied.
            gl2.glTexParameteri(gl2.GL_TEXTURE_2D,
                              gl2.GL_TEXTURE_MIN_FILTER,
                              gl2.GL_LINEAR);
            gl2.glTexEnvf(gl2.GL_TEXTURE_ENV,
                        gl2.GL_TEXTURE_ENV_MODE,
                        gl2.GL_MODULATE);
        }
        // The returned name is the same value later given by getTextureId.
        return textureId;
    }
}

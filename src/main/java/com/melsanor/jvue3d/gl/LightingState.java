package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueLighting;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * Class to manage the GL lighting state.
 */
class LightingState
{

    // Internal helper class to manage lighting

    /**
     * Represents the state of a single light source in the GL lighting manager.
     */
    private static class LightSource
    {
        // private data

        /**
         * Light source properties.
         */
        private float[] diffuse = null;
        /**
         * All four arrays are RGBA or homogeneous XYZW values in the form glLightfv expects.
         */
        private float[] ambient = null;
        private float[] specular = null;
        private float[] position = null;

        // constructor

        /**
         * Full specification constructor.
         */
        LightSource(PAN_CtlPoint direction, int diffuseRGB, int specularRGB)
                throws IllegalArgumentException
        {
            setDiffuse(diffuseRGB);
            // A specular value of 0 means none was given, so the diffuse color is reused; pure
            // black specular therefore cannot be set here.
            setSpecular(specularRGB == 0 ? diffuseRGB : specularRGB);
            setPosition(direction);
        }

        // private methods

        /**
         * Sets the diffuse color for the light source.
         */
        void setDiffuse(int color) throws IllegalArgumentException
        {
            // Ambient is recomputed on every diffuse change; for example a diffuse of 1.0 gives an
            // ambient of 0.02.
            diffuse = GeometryRenderer.rgbToFloatsWithAlpha(color, 1.0);
            // ambient is defined as 1/50 the diffuse for new lights
            ambient = new float[] { diffuse[ 0] / 50.0f, diffuse[ 1] / 50.0f, diffuse[ 2] / 50.0f, 1.0f };
        }

        /**
         * Gets the ambient (calculated) for the light source.
         */
        float[] getAmbient()
        {
            return ambient;
        }

        /**
         * Gets the diffuse color for the light source.
         */
        float[] getDiffuse()
        {
            return diffuse;
        }

        /**
         * Sets the specular color for the light source.
         */
        void setSpecular(int color) throws IllegalArgumentException
        {
            specular = GeometryRenderer.rgbToFloatsWithAlpha(color, 1.0);
        }

        /**
         * Gets the specular color for the light source.
         */
        float[] getSpecular()
        {
            return specular;
        }

        /**
         * Sets the position for the light source.
         */
        void setPosition(PAN_CtlPoint direction) throws IllegalArgumentException
        {
            // A null direction passes this check; only a near-zero length is rejected, as it would
            // give no usable direction.
            if (direction != null && direction.norm() < 1e-9)
            {
                throw new IllegalArgumentException("invalid light direction");
            }
            // w = 0 makes this a directional light at infinity, not a positional one.
            position = GeometryRenderer.pointToFloatsWithAlpha(direction, 0.0);
        }

        /**
         * Gets the position for the light source.
         */
        float[] getPosition()
        {
            return position;
        }
    }

    // private member data
    /**
     * Specifies the ambient lighting (applied to all light sources).
     */
    private float ambient = 1.0f;

    /**
     * Specifies whether the GL shader model is smooth or flat.
     */
    private boolean smoothShading = true;

    /**
     * Set of light sources (could be null or contain null).
     */
    private LightSource[] lights = null;

    /**
     * Initializes this state from a VueLighting object.
     */
    boolean updateFromLighting(VueLighting manager)
    {
        // get ambient from manager
        ambient = (float) manager.getAmbientLight();
        // allocate sources array
        lights = new LightSource[manager.getMaxSources()];
        // get active lights from manager
        for (int i = 0, n = lights.length; i < n; ++i)
        {
            // skip any inactive light source
            if (manager.isEnabled(i))
            {
                // create a new light source and add it to the array
                lights[i] = new LightSource(manager.getPosition(i, null),
                                            manager.getColor(i), manager.getSpecularColor(i));
            }
        }
        // The LightSource constructor can throw IllegalArgumentException for a zero-length
        // direction, which leaves the array partly filled.
        return true;
    }

    /**
     * Applies GL lighting based on the values in this object.
     */
    boolean applyLighting(GL gl)
    {
        GL2 gl2 = gl.getGL2();
        // enable light node in GL
        gl2.glEnable(GL2.GL_LIGHTING);
        // setup material
        setupMaterial(gl);
        // set global GL attributes
        gl2.glLightModelf(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1.0f);
        gl2.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[]{
                    ambient, ambient, ambient, 1.0f
                }, 0);
        // set shader model
        gl2.glShadeModel((smoothShading ? GL2.GL_SMOOTH : GL2.GL_FLAT));
        // if no lights then quit now
        if (lights == null)
        {
            return true;
        }
        // we need to load identity matrix mode for updating lights
        gl2.glMatrixMode(GL2.GL_MODELVIEW);
        gl2.glPushMatrix();
        try
        {
            gl2.glLoadIdentity();
            // setup the light sources
            for (int i = 0, n = lights.length; i < n; ++i)
            {
                LightSource info = lights[i];
                // convert from 0-based index number to OpenGL enumeration
                int light = GeometryRenderer.lightIndexToEnum(i);
                // get specific light source properties to apply
                if (info != null)
                {
                    // enable light in GL
                    gl2.glEnable(light);
                    // update light properties
                    gl2.glLightfv(light, GL2.GL_AMBIENT, info.getAmbient(), 0);
                    gl2.glLightfv(light, GL2.GL_DIFFUSE, info.getDiffuse(), 0);
                    gl2.glLightfv(light, GL2.GL_SPECULAR, info.getSpecular(), 0);
                    gl2.glLightfv(light, GL2.GL_POSITION, info.getPosition(), 0);
                }
                else
                {
                    // disable light in GL
                    gl2.glDisable(light);
                }
            }
        }
        finally
        {
            // Popped in a finally so the caller's modelview matrix survives an exception in the
            // loop.
            gl2.glPopMatrix();
        }
        return true;
    }

    /**
     * Reapplies the ambient light and the enabled state of the light sources.
     */
    void refreshLighting(GL gl)
    {
        // Unlike applyLighting, this does not reset material, positions or colors; it assumes they
        // were set before.
        GL2 gl2 = gl.getGL2();
        // enable light node in GL
        gl2.glEnable(GL2.GL_LIGHTING);
        // set ambient lighting
        gl2.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[]{
                    ambient, ambient, ambient, 1.0f
                }, 0);
        // apply light sources
        for (int i = 0, n = (lights != null ? lights.length : 0); i < n; ++i)
        {
            // convert enability state for OpenGL
            int light = GeometryRenderer.lightIndexToEnum(i);
            // set in GL
            if (lights[i] != null)
            {
                gl2.glEnable(light);
            }
            else
            {
                gl2.glDisable(light);
            }
        }
    }

    /**
     * Sets the material values used on both faces of the model.
     */
    private void setupMaterial(GL gl)
    {
        GL2 gl2 = gl.getGL2();
        // ambient material color
        float lightColor[] = new float[]{
            0.0f, 1.0f, 0.0f, 1.0f
        };
        // diffuse material color
        float lightSpecular[] = new float[]{
            0.0f, 1.0f, 0.0f, 1.0f
        };
        // set material ambient and diffuse colors
        gl2.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, lightColor, 0);
        // Both arrays are green; with GL_COLOR_MATERIAL enabled, glColor overrides the ambient and
        // diffuse values anyway.
        gl2.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, lightSpecular, 0);
        // set specular color to gray and exponent
        float specRefl[] = new float[]{
            0.6f, 0.6f, 0.6f, 1.0f
        };
        float specExp[] = new float[]
        {
            20.0f
        };
        gl2.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specRefl, 0);
        gl2.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, specExp, 0);
        // set the color material to diffuse and ambient
        gl2.glEnable(GL2.GL_COLOR_MATERIAL);
    }

    /**
     * Sets whether the shader model is smooth or flat.  Returns 'true' if a
     * change in lighting state occurs as a result of this change; otherwise
     * 'false' is returned.
     */
    boolean setSmoothShading(boolean smooth)
    {
        // Only records the flag; it reaches GL at the next applyLighting call.
        if (smoothShading != smooth)
        {
            smoothShading = smooth;
            return true;
        }
        else
        {
            return false;
        }
    }
}

package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.smaction.dialogs.SMVueLightDialog;
import com.melsanor.smaction.profiles.LightProfile;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;

/**
 * Action that controls lighting for the 3D page through the light dialog and
 * keeps the lighting in sync with the user profile.
 */
public final class SMActionLight extends VueActionMultiMenu {
    private static final String lightViewId = "SMVIEW_LIGHT";

    private SMVueLightDialog lightDialog;

    /**
     * cachedProfile is a cached profile used during clb sessions. When the
     * first lighting change arrives while in a session, the stored profile is
     * cached here so it can be restored when the session ends.
     */
    LightProfile cachedProfile = null;

    /**
     * Constructor, instantiate the action with the required view id and set the
     * checkbox and listener flags on the base class.
     */
    public SMActionLight() {
        super(lightViewId);
        setCheckboxes(true);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Get function for our dialog.
     */
    protected SMVueLightDialog getLightDialog() {
        return lightDialog;
    }

    /**
     * Set function for our dialog.
     * 
     * @param d
     *            The new light dialog for this action.
     */
    protected void setLightDialog(SMVueLightDialog d) {
        lightDialog = d;

        if (d != null) {
            addDialogListener(d);
        }
    }

    /**
     * Create (if needed) and show the light management dialog.
     */
    public void displayLightDialog() {
        if (getLightDialog() == null) {
            setLightDialog(new SMVueLightDialog(getFrame(), this));
        }

        getLightDialog().show();
    }

    /**
     * Close the light management dialog.
     */
    public void clearLightDialog() {
        SMVueLightDialog d = getLightDialog();

        if (d != null) {
            d.close();
        }
    }

    /**
     * Callback from the dialog when it closes - get our view choice
     * menu to match the state and null our dialog object.
     */
    @Override
    protected void onDialogClosing() {
        setChoice(0, false);
        setLightDialog((SMVueLightDialog) null);
    }

    /**
     * Creates a light profile sized to the maximum number of light sources of
     * the 3D page currently loaded.
     */
    public LightProfile initConfiguration() {
        VueLighting l = getPerformer().getController().get3DController()
                .getLighting();

        if (l == null) {
            String err = "VueLighting interface null in initConfiguration";
            throw new NullPointerException(err);
        }

        int sz = l.getMaxSources();
        return new LightProfile(sz);
    }

    /**
     * Choice action, we either present the lighting management dialog or remove
     * it.
     * 
     * @param i
     *            Control index.
     */
    @Override
    public void choiceAction(int i) {
        if (getLightDialog() == null || !getLightDialog().isShowing()) {
            displayLightDialog();
        } else {
            clearLightDialog();
        }
    }

    /**
     * Reset the lighting engine to its defaults and fill the passed profile
     * with the resulting ambient light and enabled lights.
     * 
     * @param profile
     *            The profile to fill.
     */
    private void applyProfileToLighting(LightProfile profile) {
        VueLighting l = getPerformer().getController().get3DController()
                .getLighting();

        if (l == null || profile == null) {
            return;
        }

        // restoreDefaults runs first, so the ambient light and enabled sources read below are the
        // engine defaults, not the current lighting, and the profile is filled from those
        // defaults.
        l.restoreDefaults();

        int sz = l.getMaxSources();

        profile.setAmbient(l.getAmbientLight());

        // One control point is passed to getPosition as the target for every enabled source, and
        // its result replaces p.
        PAN_CtlPoint p = new PAN_CtlPoint();

        for (int i = 0; i < sz; i++) {
            if (l.isEnabled(i)) {
                p = l.getPosition(i, p);

                int rgb = l.getColor(i);
                int srgb = l.getSpecularColor(i);

                // Only the red channel of the diffuse and specular colors is kept, as an
                // intensity; the profile stores both colors as white.
                double dr = getColorComponent(rgb);
                double srv = getColorComponent(srgb);

                profile.addLight(p, Color.WHITE, Color.WHITE, dr, srv);
            }
        }
    }

    /**
     * Utility function to extract a 0.0-1.0 intensity from the red component
     * of an RGB encoded color value, or 1.0 if the value is not an RGB color.
     */
    private double getColorComponent(int rgb) {
        // Starts at 255 so a value that is not RGB yields 1.0. Red 128 gives 128 / 255, about
        // 0.502.
        double f = 255.0;

        if (Util.isRGB(rgb)) {
            Color c = new Color(rgb);
            f = c.getRed();
        }
        return f / 255.0;
    }

    /**
     * Set the lighting engine based on a passed in profile. A profile without
     * ambient light is instead filled from the engine defaults.
     * 
     * @param profile
     *            New profile.
     */
    public void setLight(LightProfile profile) {
        VueLighting l = getPerformer().getController().get3DController()
                .getLighting();

        // Only the lighting interface is checked; a null profile fails at hasAmbient below.
        if (l == null) {
            String err = "Profile null while setting light";
            throw new NullPointerException(err);
        }

        // A profile without ambient is not applied; it is filled from the engine defaults instead.
        if (!profile.hasAmbient()) {
            applyProfileToLighting(profile);
        } else {
            l.setAmbientLight(profile.getAmbient());

            int sz = l.getMaxSources();
            // Every source up to getMaxSources is visited so slots past the profile's light count
            // are switched off. With 8 sources and 3 lights, 0 to 2 are enabled and 3 to 7
            // disabled.
            for (int i = 0; i < sz; i++) {
                if (i < profile.getLightCount()) {
                    l.enable(i, true);

                    PAN_CtlPoint p = profile.getLightPosition(i);

                    // A null position leaves the engine's current position for that source.
                    if (p != null) {
                        l.setPosition(i, p);
                    }

                    int c = profile.getDiffuseRgb(i);
                    int sc = profile.getSpecularRgb(i);

                    l.setColor(i, c);
                    l.setSpecularColor(i, sc);
                } else {
                    l.enable(i, false);
                }
            }
        }
    }

    /**
     * Handle the file events: on load the stored profile is applied, on close
     * the action is disabled.
     */
    @Override
    public void onFileEvent(VueEvent ve) {
        switch (ve.getEvent()) {
        case 1:
        case 18:
            setEnabledByCurrentState();
            // The dialog is closed on every load before the stored profile is applied.
            clearLightDialog();
            applyStoredProfile();
            break;
        case 6:
        case 19:
            setEnabled(false);
            clearLightDialog();
            break;
        default:
            break;
        }
    }

    /**
     * Apply the currently stored profile to the viewer, if a 3D page is shown.
     */
    private void applyStoredProfile() {
        if (getPerformer() != null && getPerformer().is3dPage()) {
            // initConfiguration throws NullPointerException when there is no lighting interface;
            // it is only reached on a 3D page.
            LightProfile p = initConfiguration();
            p.readProfile(getProfile());
            setLight(p);
        }
    }

    /**
     * On a light attribute change during a collaboration session, write the
     * current lighting of the 3D page to the profile, caching the previous
     * profile first.
     */
    @Override
    public void onModelEvent(VueModelEvent ve) {
        // Only type 5 events for ATTRIB_LIGHT inside a collaboration session are written to the
        // profile.
        if ((getPerformer().getCollaborationBean() != null)
                && (getPerformer().getCollaborationBean().isInSession())
                && (ve.getType() == 5)
                && (ve.getArgument() == VueModelAttributes.ATTRIB_LIGHT)) {

            // Lighting changes made while the dialog is visible are not written here.
            if (lightDialog == null || !lightDialog.isVisible()) {
                VueLighting l = getPerformer().getController()
                        .get3DController().getLighting();

                int sz = l.getMaxSources();

                // Store the old profile so we can restore to it when we exit.
                if (cachedProfile == null) {
                    // Cached only on the first change of a session, so later changes cannot
                    // overwrite the profile restored when the session ends.
                    cachedProfile = new LightProfile(sz);
                    cachedProfile.readProfile(getProfile());
                }

                LightProfile p = new LightProfile(sz);
                p.setAmbient(l.getAmbientLight());

                for (int i = 0; i < sz; i++) {
                    if (l.isEnabled(i)) {
                        // Unlike applyProfileToLighting, the real diffuse and specular colors are
                        // kept, with both intensities set to 1.0.
                        p.addLight(l.getPosition(i, null), new Color(
                                l.getColor(i)), new Color(l.getSpecularColor(i)),
                                1.0, 1.0);
                    }
                }
                p.writeProfile(getProfile());
            }
        }
    }

    /**
     * On collaboration session change, update the enabled state and clear the
     * light dialog whenever the view is locked by another user. When the
     * session sync ends, the cached profile is restored.
     */
    @Override
    public void onCollaborationEvent(CollaborationEvent ce) {
        switch (ce.getEvent()) {

        case 6:
        case 11:
        case 13:

            // Set this always, in case we just created the 3D page.
            setEnabledByCurrentState();
            if ((getPerformer().getCollaborationBean() != null)
                    && (!getPerformer().getCollaborationBean().isController())
                    && (getPerformer().getCollaborationBean().isViewLocked())) {
                clearLightDialog();
            }
            break;

        case 7:
        case 14:
            // The cache is written back, applied, then cleared so the next session caches afresh.
            // Without a 3D page the cache is kept.
            if (getPerformer().is3dPage() && cachedProfile != null) {
                cachedProfile.writeProfile(getProfile());
                setLight(cachedProfile);
                cachedProfile = null;
            }
            break;

        default:
            break;
        }
    }

}

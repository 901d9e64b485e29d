/*
 * Shows the basic 3D rendering settings and groups further option pages under it as children. The
 * settings are shading, back face removal, triangle strips, dynamic rendering mode, frame rate and
 * an optimized rendering option. setConfiguration keeps the whole Configuration, loads its
 * SMConfiguration into the controls, then hands the configuration to the parent class.
 * updateProperties writes the controls back through applyToConfiguration, so setConfiguration must
 * have run first. getPage builds the panel lazily and caches it, and getChildren does the same for
 * the child pages.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.JavaVendor;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

/**
 * Property page used to show or edit the 3D viewer settings.
 */
public class SMOptionsPage extends CompositePropertyPage {

    // Rendering modes
    public static final int CURRENT_MODE = 0;
    /**
     * Rendering mode codes as stored in SMConfiguration. FAST_FRAME (6) and BOUNDING_BOX (5) sit
     * at combo positions 5 and 6, and two switch statements translate between them.
     */
    public static final int FLAT_SHADING = 1;
    public static final int WIRE_POLYGONS = 2;
    public static final int WIRE_FRAME = 3;
    public static final int POINTS = 4;
    public static final int FAST_FRAME = 6;
    public static final int BOUNDING_BOX = 5;

    private CCheckBox smoothShadingBox;

    private CCheckBox backFaceRemovalBox;

    private CCheckBox triStripBox;

    private CSlider frameRateSlider;

    private CLabel lowLabel;

    private CLabel highLabel;

    private CComboBox renderingModeCombo;

    /**
     * Enabled only through enableHeavyWeight, not setReadOnly. It is laid out only off Mac, but
     * its selection is loaded and saved on every platform.
     */
    private CCheckBox heavyWeightBox;


    /**
     * Set by setConfiguration. applyToConfiguration reads the SM settings from it, so it must be
     * set before updateProperties runs.
     */
    private Configuration configuration = null;

    /**
     * Cached panel, built on the first getPage call and returned unchanged afterwards.
     */
    private Component page = null;

    /**
     * Created on the first getChildren call; null until then.
     */
    private DialogPage[] childPages = null;

    /**
     * Property page constructor.
     *
     * @param ownerDialog dialog that owns this page
     */
    public SMOptionsPage( VueBasicDialog ownerDialog )
    {
        super( ownerDialog );
        buildControls();
    }

    /**
     * Create UI controls.
     */
    protected void buildControls() {
        VueBasicDialog ownerDialog = getDialog();

        smoothShadingBox = ownerDialog.buildCheckBox( "SMOUTH_SHADING" );
        backFaceRemovalBox = ownerDialog.buildCheckBox( "BACK_FACE_RMOVAL" );
        triStripBox = ownerDialog.buildCheckBox( "TRISTRIP" );

        renderingModeCombo = GUIFactory.createComboBox();
        renderingModeCombo.addItem( getResource( "CURRENT_MODE" ) );
        renderingModeCombo.addItem( getResource( "FLAT_SHADING" ) );
        renderingModeCombo.addItem( getResource( "WIRE_POLYGONS" ) );
        renderingModeCombo.addItem( getResource( "DM_WIRE_FRAME" ) );
        renderingModeCombo.addItem( getResource( "DM_POINTS" ) );
        renderingModeCombo.addItem( getResource( "DM_BOUNDING_BOX" ) );
        renderingModeCombo.addItem( getResource( "DM_FAST_FRAME" ) );

        lowLabel = ownerDialog.buildLabel( "LOW" );
        highLabel = ownerDialog.buildLabel( "HIGH" );

        frameRateSlider = GUIFactory.createSlider();
        frameRateSlider.setIntRange( 0, 10 );
        frameRateSlider.setPreferredSize( new Dimension( 160, 20 ) );

        heavyWeightBox = ownerDialog.buildCheckBox("OPTIMIZED_RENDERING_ENABLE");
    }

    /**
     * Get the viewer property page instance, building it on first use.
     *
     * @return Viewer property page.
     */
    @Override
    public Component getPage() {

        if ( page != null )
        {
            return page;
        }

        // lays out the page with JGoodies Forms
        FormLayout layout = new FormLayout( "6dlu, default:grow, 10dlu" );

        DefaultFormBuilder builder =
                new DefaultFormBuilder( layout );
        // Three columns: a 6dlu indent, a growing content column and a 10dlu margin. An offset of
        // 1 makes each append start in the growing column.
        builder.setLeadingColumnOffset( 1 );

        builder.setDefaultDialogBorder();
        builder.appendSeparator( getResource( "RENDERING" ) );
        builder.append( (Component) this.smoothShadingBox );
        builder.nextLine();
        builder.append( (Component) this.backFaceRemovalBox );
        builder.nextLine();
        builder.append( (Component) this.triStripBox );
        builder.nextLine();
        builder.appendSeparator( getResource( "DYNAMIC_RENDERING" ) );
        builder.append( (Component) createRenderingModePanel() );
        builder.nextLine();
        builder.appendSeparator( getResource( "FRAME_RATE" ) );
        // The frame rate panel spans two columns, reaching into the right margin.
        builder.append( (Component) createFrameRatePanel(), 2 );

        // The optimized rendering section is left out on Mac; the heavyweight box then exists but
        // is not shown.
        if ( JavaVendor.isMac() == false )
        {
            builder.nextLine();
            builder.appendSeparator( getResource( "OPTIMIZED_RENDERING" ) );
            builder.append( (Component) this.heavyWeightBox );
        }

        page = builder.getPanel();

        return page;

    }

    /**
     * Wraps the rendering mode combo box in its own panel.
     *
     * @return CPanel with the combo box appended to a <code>new BorderLayout (5, 5)</code>
     */
    private CPanel createRenderingModePanel() {
        CPanel renderingModePanel = GUIFactory.createPanel( new BorderLayout( 5, 5 ) );
        renderingModePanel.setBorder( GUIFactory.createEmptyBorder( VueBasicDialog.DEFAULT_BORDER_INSETS ) );
        renderingModePanel.add( this.renderingModeCombo, BorderLayout.CENTER );
        return renderingModePanel;
    }

    /**
     * Creates the frame rate panel with the slider and its low/high labels.
     */
    private CPanel createFrameRatePanel() {
        CPanel panel = GUIFactory.createPanel( new BorderLayout( 5, 5 ) );
        panel.setBorder( GUIFactory.createEmptyBorder( VueBasicDialog.DEFAULT_BORDER_INSETS ) );
        panel.add( this.lowLabel, BorderLayout.LINE_START );

        panel.add( this.highLabel, BorderLayout.LINE_END );
        panel.add( this.frameRateSlider, BorderLayout.CENTER );
        return panel;
    }

   /**
    * Enables or disables the page's controls.
    *
    * @param isReadOnly 	whether the data model is read only or not.
    */
    @Override
    public void setReadOnly( boolean isReadOnly ) {
        // Each control is enabled exactly when the page is not read-only. The heavyweight box is
        // excluded; only enableHeavyWeight changes it. The parent class then applies its own
        // read-only handling.
        frameRateSlider.setEnabled( ! isReadOnly );
        smoothShadingBox.setEnabled( ! isReadOnly );
        backFaceRemovalBox.setEnabled( ! isReadOnly );
        triStripBox.setEnabled( ! isReadOnly );
        renderingModeCombo.setEnabled( ! isReadOnly );

        super.setReadOnly( isReadOnly );
    }

    public void enableHeavyWeight(boolean state) {
        heavyWeightBox.setEnabled(state);
    }

   /**
    * Save modified viewer properties to configuration.
    */
    private void applyToConfiguration() {
        // configuration starts as null, so this line throws NullPointerException if
        // setConfiguration has not been called.
        SMConfiguration sMConfiguration = this.configuration.getSMConfiguration();
        sMConfiguration.setSmoothShading( this.smoothShadingBox.isSelected() );
        sMConfiguration.setBackFaceRemoval( this.backFaceRemovalBox.isSelected() );
        sMConfiguration.enableTriStrip( this.triStripBox.isSelected() );

        int mode = 0;
        int index = this.renderingModeCombo.getSelectedIndex();
        // Maps combo position to stored code. Positions 0 to 4 keep their number, position 5
        // stores FAST_FRAME (6) and position 6 stores BOUNDING_BOX (5). Any other index, such as
        // -1 with nothing selected, leaves mode at 0.
        switch ( index )
        {
            case 0:
                mode = CURRENT_MODE;
                break;
            case 1:
                mode = FLAT_SHADING;
                break;
            case 2:
                mode = WIRE_POLYGONS;
                break;
            case 3:
                mode = WIRE_FRAME;
                break;
            case 4:
                mode = POINTS;
                break;
            case 5:
                mode = FAST_FRAME;
                break;
            case 6:
                mode = BOUNDING_BOX;
                break;
            default:
                break;
        }
        sMConfiguration.setDynRendering( mode );
        sMConfiguration.setPreferredFrameRate( this.frameRateSlider.getIntValue() );
        sMConfiguration.setHeavyWeight(this.heavyWeightBox.isSelected());
    }

   /**
    * Update the viewer property page from the given configuration.
    *
    * @param configuration viewer property configuration.
    */
    @Override
    public void setConfiguration( Configuration configuration ) {
        this.configuration = configuration;
        SMConfiguration sMConfiguration = this.configuration.getSMConfiguration();
        this.smoothShadingBox.setSelected( sMConfiguration.isSmoothShading() );
        this.backFaceRemovalBox.setSelected( sMConfiguration.isBackFaceRemoval() );
        this.triStripBox.setSelected( sMConfiguration.isTriStripEnabled() );

        int index = -1;
        // Reverses the mapping in applyToConfiguration: stored 6 selects position 5 and stored 5
        // selects position 6, so a value survives a load and save unchanged. An unknown code
        // leaves index at -1.
        switch ( sMConfiguration.getDynRendering() )
        {
            case CURRENT_MODE:
                index = CURRENT_MODE;
                break;
            case FLAT_SHADING:
                index = FLAT_SHADING;
                break;
            case WIRE_POLYGONS:
                index = WIRE_POLYGONS;
                break;
            case WIRE_FRAME:
                index = WIRE_FRAME;
                break;
            case POINTS:
                index = POINTS;
                break;
            case FAST_FRAME:
                index = BOUNDING_BOX;
                break;
            case BOUNDING_BOX:
                index = FAST_FRAME;
                break;
            default:
                break;
        }
        this.renderingModeCombo.setSelectedIndex( index );
        this.frameRateSlider.setIntValue( sMConfiguration.getPreferredFrameRate() );
        this.heavyWeightBox.setSelected(sMConfiguration.isHeavyWeight());
        // The parent class receives the configuration only after this page's own controls are
        // loaded.
        super.setConfiguration( configuration );
    }

   /**
    * @return user-visible title for page
    */
    @Override
    public String getTitle() {
        // Unlike SMOptions, the title comes from a resource lookup of the key "3D".
        return getResource( "3D" );
    }

    /**
     * @return child pages, created on first call.
     */
    @Override
    public DialogPage[] getChildren() {
        // Children are created once and reused. They are returned in array order (model, PMI
        // filter, color, background, miscellaneous), which differs from the order they are
        // created.
        if ( this.childPages == null )
        {
            ModelOptionsPage modelPage = new ModelOptionsPage( getDialog());
            PMIFilterOptionsPage filterPage = new PMIFilterOptionsPage( getDialog());
            MiscOptionsPage miscPage = new MiscOptionsPage( getDialog());
            Color3DOptionsPage colorPage = new Color3DOptionsPage( getDialog());
            BackgroundOptionsPage bgPage = new BackgroundOptionsPage(getDialog());

            // set the page orders here.
            this.childPages = new DialogPage[] {modelPage, filterPage, colorPage, bgPage, miscPage};
        }
        return (this.childPages);
    }

    @Override
    public void updateProperties() {
        // Writes the controls into the stored configuration, so it depends on setConfiguration
        // having run first.
        applyToConfiguration();

    }

}

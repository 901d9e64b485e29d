/*
 * Edits the user transform of the selected 3D entities, or of the root entity when nothing is
 * selected, through rotation, mirror, translation and scale fields and through icon buttons that
 * apply fixed steps. Apply builds one matrix from the fields, pivoting about the bounding-box
 * centre, converts it into each entity's parent frame, and either replaces or pre-composes the
 * entity's user transform depending on the absolute box. Pressing an icon button stores it in
 * pressedButton and restarts a 150 ms repeat timer whose ticks call activate until the mouse is
 * released. In absolute mode a selection change decomposes the single entity's current transform
 * back into the fields. The field state is broadcast to collaboration listeners when this side is
 * the controller, and onRemoteUpdate refills the fields from a received state. Step sizes come
 * from the profile at construction and are written back on close.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.WindowConstants;

/**
 * Dialog behind the transform action; all state lives in the Swing fields below plus the three
 * step sizes and the tolerance, and every transform is recomputed from those fields when applied.
 */
public final class SMVueTransformDialog extends SMVueUnitDialog
{
    /**
     * Bit that marks the translation codes: 4096 is 0x1000, and each TRANSLATE_* code is this bit
     * plus 1 to 6, so DynButton can pick its branch with code & TRANSLATE_FLAG.
     */
    public static final int	TRANSLATE_FLAG	= 4096;
    public static final int	TRANSLATE_X_NEG	= 0x1001;
    public static final int	TRANSLATE_X_POS	= 0x1002;
    public static final int	TRANSLATE_Y_NEG	= 0x1003;
    public static final int	TRANSLATE_Y_POS	= 0x1004;
    public static final int	TRANSLATE_Z_NEG	= 0x1005;
    public static final int	TRANSLATE_Z_POS	= 0x1006;
    /**
     * Bit for the scale codes: 8192 is 0x2000, so SCALE_DOWN (0x2001) and SCALE_UP (0x2002) test
     * non-zero against it and zero against the other two flags.
     */
    public static final int	SCALE_FLAG	= 8192;
    public static final int	SCALE_DOWN	= 0x2001;
    public static final int	SCALE_UP	= 0x2002;
    /**
     * Bit for the rotation codes: 16384 is 0x4000; getRotationDirection maps each CLOCK code to a
     * -1 axis and each TRIGO code to a +1 axis.
     */
    public static final int	ROTATE_FLAG	= 16384;
    public static final int	ROTATE_X_CLOCK	= 0x4001;
    public static final int	ROTATE_Y_CLOCK	= 0x4002;
    public static final int	ROTATE_Z_CLOCK	= 0x4003;
    public static final int	ROTATE_X_TRIGO	= 0x4004;
    public static final int	ROTATE_Y_TRIGO	= 0x4005;
    public static final int	ROTATE_Z_TRIGO	= 0x4006;

    /**
     * The index of each label is the index buttonAction switches on: 0 apply, 1 reset, 2 close, 3
     * help; applyReadOnly disables only indices 0 and 1.
     */
    private static final String[]     BUTTON_LABELS           = { "APPLY",
            "RESET", "CLOSE", "HELP" };
    /**
     * Profile defaults for the steps; close writes a step back only when its current value differs
     * from these.
     */
    public static final double	      DEFAULT_TRANSLATE_STEP	= 10.0;
    public static final double	      DEFAULT_ROTATE_STEP	= 10.0;
    /**
     * Used as a factor of 1 + step, so 0.10 multiplies by 1.1 on scale up and divides by 1.1 on
     * scale down.
     */
    public static final double	      DEFAULT_SCALE_STEP	= 0.10;

    /**
     * Current step sizes, loaded by loadSettings in the constructor and replaced by options() when
     * its dialog reports a positive result.
     */
    private double		      translateStep;
    private double		      rotateStep;
    private double		      scaleStep;
    /**
     * Column count given to every numeric text field.
     */
    private static final int	      COLUMNS	= 10;

    /**
     * Shows the hovered button's tooltip resource, and the READY resource again when the pointer
     * leaves.
     */
    private CLabel		      statusLabel;

    private CTextField		      rotateXField;
    private CTextField		      rotateYField;
    private CTextField		      rotateZField;
    private CCheckBox		      mirrorYZBox;
    private CCheckBox		      mirrorXZBox;
    private CCheckBox		      mirrorXYBox;
    private CTextField		      translateXField;
    private CTextField		      translateYField;
    private CTextField		      translateZField;
    private CTextField		      scaleField;
    /**
     * Switches between absolute mode (fields hold the whole transform of one entity) and relative
     * mode (fields and steps are composed onto the existing transform).
     */
    private CCheckBox		      absoluteBox;
    private CButton		      optionsButton;
    /**
     * Created in buildDialog with this dialog as listener, so each tick reaches dialogAction and
     * re-activates pressedButton.
     */
    private CTimer		      repeatTimer	= null;
    /**
     * The button currently held down; set in mousePressed and cleared in mouseReleased, null means
     * timer ticks do nothing.
     */
    private DynButton		      pressedButton	= null;
    /**
     * Kept so a read-only request made before the components exist can be applied at the end of
     * buildDialog.
     */
    private boolean		      readOnly	= false;
    /**
     * Unit name shown in the translation border title and passed to the options dialog.
     */
    private String		      unitName;
    /**
     * Threshold below which zeroIfNegligible shows a value as 0; recomputed from the bounding box
     * in onSelectionChanged.
     */
    private double		      tolerance	= 0.0001;

    /**
     * Keys of the DialogState hashtable, shared by createDialogState and onRemoteUpdate; text
     * fields travel as Strings and check boxes as Booleans.
     */
    private static final Short	      KEY_ROTATE_X	= new Short( ( short ) 0 );
    private static final Short	      KEY_ROTATE_Y	= new Short( ( short ) 1 );
    private static final Short	      KEY_ROTATE_Z	= new Short( ( short ) 2 );
    private static final Short	      KEY_MIRROR_YZ	= new Short( ( short ) 3 );
    private static final Short	      KEY_MIRROR_XZ	= new Short( ( short ) 4 );
    private static final Short	      KEY_MIRROR_XY	= new Short( ( short ) 5 );
    private static final Short	      KEY_TRANSLATE_X	= new Short( ( short ) 6 );
    private static final Short	      KEY_TRANSLATE_Y	= new Short( ( short ) 7 );
    private static final Short	      KEY_TRANSLATE_Z	= new Short( ( short ) 8 );
    private static final Short	      KEY_SCALE	= new Short( ( short ) 9 );
    private static final Short	      KEY_ABSOLUTE	= new Short( ( short ) 10 );

    /**
     * Step buttons, created by the two build panel methods; they stay null until buildDialog runs,
     * which is why applyReadOnly is only called after it.
     */
    private DynButton		      rotateXClockButton	= null;
    private DynButton		      rotateYClockButton	= null;
    private DynButton		      rotateZClockButton	= null;
    private DynButton		      rotateXTrigoButton	= null;
    private DynButton		      rotateYTrigoButton	= null;
    private DynButton		      rotateZTrigoButton	= null;
    private DynButton		      translateXDownButton	= null;
    private DynButton		      translateYUpButton	= null;
    private DynButton		      translateZDownButton	= null;
    private DynButton		      translateXUpButton	= null;
    private DynButton		      translateYDownButton	= null;
    private DynButton		      translateZUpButton	= null;
    private DynButton		      scaleUpButton	= null;
    private DynButton		      scaleDownButton	= null;

    /**
     * Opens non-modal and disposed on close, with its top-left corner placed at the screen
     * position of the active view's client area.
     */
    public SMVueTransformDialog( final Window parent )
    {
        super( parent, "TRANSFORM", BUTTON_LABELS, null, true );
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        setModal( false );
        super.setLocation( getFrame().getActiveView().getCurrentBean().getClientArea()
                .getLocationOnScreen() ); // translate client area origin to
                                          // screen origin for the SMTransformDialog
        loadSettings();
    }

    /**
     * Saves the absolute flag every time, but each step value only when it differs from its
     * default, before the base class closes the dialog.
     */
    @Override
    public void close()
    {
        getPerformer().getProfile().addBoolean( "SMView",
                "TRANSFORM_ABSOLUTE", absoluteBox.isSelected() );
        if ( translateStep != SMVueTransformDialog.DEFAULT_TRANSLATE_STEP )
            getPerformer().getProfile().addDouble( "SMStep", "TranslateStep",
                    translateStep );
        if ( rotateStep != SMVueTransformDialog.DEFAULT_ROTATE_STEP )
            getPerformer().getProfile()
                    .addDouble( "SMStep", "RotateStep", rotateStep );
        if ( scaleStep != SMVueTransformDialog.DEFAULT_SCALE_STEP )
            getPerformer().getProfile()
                    .addDouble( "SMStep", "ScaleStep", scaleStep );
        super.close();
    }

    /**
     * Lays out the icon-button area (rotation and translation grids side by side) over the status
     * label, and below it the field panels with the absolute box before them and the options
     * button after.
     */
    @Override
    protected void buildDialog()
    {
        super.buildDialog();

        final CPanel tRotation = buildRotationPanel();
        final CPanel tTranslation = buildTranslationPanel();

        final CPanel tIconButtons = GUIFactory.createPanel( new StackLayout( 2,
                5, 20, 5 ) );
        tIconButtons.setBorder( GUIFactory
                .createEmptyBorder( new Insets( 10, 10, 10, 10 ) ) );
        tIconButtons.add( tRotation );
        tIconButtons.add( tTranslation );

        // Starts with the same READY text that DynButton restores on mouse exit.
        statusLabel = buildLabel( "READY" );
        statusLabel.setCHorizontalAlignment( 0 );

        final CPanel tIconPanel = GUIFactory.createPanel( new BorderLayout() );

        final CPanel tIconBottom = GUIFactory.createPanel( new BorderLayout() ); // put status label at bottom
        tIconBottom.setBorder( null );
        tIconBottom.add( tIconButtons, "Center" );
        tIconBottom.add( statusLabel, "Last" );

        tIconPanel.add( tIconBottom, "Center" );

        final CPanel tRotateMirrorPanel = buildRotateMirrorPanel();
        final CPanel tTranslateScalePanel = buildTranslateScalePanel();

        final CPanel tPanel = GUIFactory.createPanel( new StackLayout(
                2, 5, 5, 5 ) );
        tPanel.setBorder( null );
        tPanel.add( tRotateMirrorPanel );
        tPanel.add( tTranslateScalePanel );

        absoluteBox = buildCheckBox( "ABSOLUTE" );
        tPanel.add( absoluteBox, "Before" );

        // Reads the same profile key that close writes, so the absolute mode survives between
        // sessions.
        final boolean tSetting = getPerformer().getProfile().getBoolean(
                "SMView", "TRANSFORM_ABSOLUTE", false );
        absoluteBox.setSelected( tSetting );
        // Registering this dialog routes toggles of the box to dialogAction.
        absoluteBox.addActionListener( this );

        final CPanel tOptionsPanel = GUIFactory.createPanel( new BorderLayout(
                10, 10 ) );
        tOptionsPanel.setBorder( null );
        optionsButton = buildButton( "OPTIONS" );
        tOptionsPanel.add( optionsButton, "After" );
        optionsButton.addActionListener( this );
        tPanel.add( tOptionsPanel );

        tIconPanel.add( tPanel, "Last" );

        addToCenter( tIconPanel );

        // Only the timer is created here; it is started and stopped by DynButton's press and
        // release handlers.
        repeatTimer = GUIFactory.createTimer( 150, this );
        // Applies a read-only flag set before the dialog was built, now that every field and
        // button it touches exists.
        if ( readOnly )
            applyReadOnly( readOnly );
    }

    /**
     * Stores the flag and applies it at once only while visible; otherwise the stored value is
     * used by buildDialog.
     */
    public void setReadOnly( final boolean inReadOnly )
    {
        readOnly = inReadOnly;
        if ( isVisible() )
            applyReadOnly( inReadOnly );
    }

    /**
     * Enables or disables every input and step button together with the apply and reset actions;
     * close and help stay usable.
     */
    private void applyReadOnly( final boolean inReadOnly )
    {
        final boolean enabled = !inReadOnly;

        rotateXField.setEnabled( enabled );
        rotateYField.setEnabled( enabled );
        rotateZField.setEnabled( enabled );
        mirrorYZBox.setEnabled( enabled );
        mirrorXZBox.setEnabled( enabled );
        mirrorXYBox.setEnabled( enabled );
        translateXField.setEnabled( enabled );
        translateYField.setEnabled( enabled );
        translateZField.setEnabled( enabled );
        scaleField.setEnabled( enabled );
        absoluteBox.setEnabled( enabled );
        optionsButton.setEnabled( enabled );
        rotateXClockButton.setButtonEnabled( enabled );
        rotateYClockButton.setButtonEnabled( enabled );
        rotateZClockButton.setButtonEnabled( enabled );
        rotateXTrigoButton.setButtonEnabled( enabled );
        rotateYTrigoButton.setButtonEnabled( enabled );
        rotateZTrigoButton.setButtonEnabled( enabled );
        translateXDownButton.setButtonEnabled( enabled );
        translateYUpButton.setButtonEnabled( enabled );
        translateZDownButton.setButtonEnabled( enabled );
        translateXUpButton.setButtonEnabled( enabled );
        translateYDownButton.setButtonEnabled( enabled );
        translateZUpButton.setButtonEnabled( enabled );
        scaleUpButton.setButtonEnabled( enabled );
        scaleDownButton.setButtonEnabled( enabled );
        getActionButtons()[0].setEnabled( enabled );
        getActionButtons()[1].setEnabled( enabled );
    }

    /**
     * Fills the fields from a state sent by the collaboration controller; it only changes the
     * fields and neither applies a transform nor broadcasts again.
     */
    public void onRemoteUpdate( final DialogState inState )
    {
        // A missing state or table is ignored; each text and mirror key is optional and leaves its
        // field unchanged when absent.
        if ( inState == null || inState.getState() == null )
            return;
        final Hashtable tHashtable = inState.getState();

        String tString = ( String ) tHashtable.get( KEY_ROTATE_X );
        if ( tString != null )
            rotateXField.setText( tString );
        tString = ( String ) tHashtable.get( KEY_ROTATE_Y );
        if ( tString != null )
            rotateYField.setText( tString );
        tString = ( String ) tHashtable.get( KEY_ROTATE_Z );
        if ( tString != null )
            rotateZField.setText( tString );

        Boolean tBoolean = ( Boolean ) tHashtable.get( KEY_MIRROR_YZ );
        if ( tBoolean != null )
            mirrorYZBox.setSelected( tBoolean.booleanValue() );
        tBoolean = ( Boolean ) tHashtable.get( KEY_MIRROR_XZ );
        if ( tBoolean != null )
            mirrorXZBox.setSelected( tBoolean.booleanValue() );
        tBoolean = ( Boolean ) tHashtable.get( KEY_MIRROR_XY );
        if ( tBoolean != null )
            mirrorXYBox.setSelected( tBoolean.booleanValue() );

        tString = ( String ) tHashtable.get( KEY_TRANSLATE_X );
        if ( tString != null )
            translateXField.setText( tString );
        tString = ( String ) tHashtable.get( KEY_TRANSLATE_Y );
        if ( tString != null )
            translateYField.setText( tString );
        tString = ( String ) tHashtable.get( KEY_TRANSLATE_Z );
        if ( tString != null )
            translateZField.setText( tString );

        tString = ( String ) tHashtable.get( KEY_SCALE );
        if ( tString != null )
            scaleField.setText( tString );

        // The absolute flag is unboxed without a null check, so a state passed here is expected to
        // carry KEY_ABSOLUTE.
        absoluteBox.setSelected( ( ( Boolean ) tHashtable.get( KEY_ABSOLUTE ) )
                .booleanValue() );
    }

    /**
     * Snapshots every field into a hashtable keyed by the KEY_* constants; null texts become ""
     * because a Hashtable does not accept null values.
     */
    private DialogState createDialogState()
    {
        final Hashtable tHashtable = new Hashtable();
        tHashtable
                .put( KEY_ROTATE_X, rotateXField.getText() != null ? rotateXField
                        .getText() : "" );
        tHashtable
                .put( KEY_ROTATE_Y, rotateYField.getText() != null ? rotateYField
                        .getText() : "" );
        tHashtable
                .put( KEY_ROTATE_Z, rotateZField.getText() != null ? rotateZField
                        .getText() : "" );
        tHashtable.put( KEY_MIRROR_YZ, new Boolean( mirrorYZBox.isSelected() ) );
        tHashtable.put( KEY_MIRROR_XZ, new Boolean( mirrorXZBox.isSelected() ) );
        tHashtable.put( KEY_MIRROR_XY, new Boolean( mirrorXYBox.isSelected() ) );
        tHashtable
                .put( KEY_TRANSLATE_X, translateXField.getText() != null ? translateXField
                        .getText() : "" );
        tHashtable
                .put( KEY_TRANSLATE_Y, translateYField.getText() != null ? translateYField
                        .getText() : "" );
        tHashtable
                .put( KEY_TRANSLATE_Z, translateZField.getText() != null ? translateZField
                        .getText() : "" );
        tHashtable.put( KEY_SCALE, scaleField.getText() != null ? scaleField
                .getText() : "" );
        tHashtable
                .put( KEY_ABSOLUTE, new Boolean( absoluteBox.isSelected() ) );
        final DialogState tState = new DialogState(
                3, 0, tHashtable );
        return tState;
    }

    /**
     * True only when a collaboration bean exists, a session is running and this side is the
     * controller.
     */
    private boolean isCollaborationController()
    {
        boolean tResult = false;
        final CollaborationBean tCollaborationBean = getPerformer()
                .getCollaborationBean();
        if ( tCollaborationBean != null && tCollaborationBean.isInSession() )
            if ( tCollaborationBean.isController() )
                tResult = true;
        return tResult;
    }

    /**
     * Sends the current field state to the view event listeners, but only from the collaboration
     * controller; onSelectionChanged is the caller here.
     */
    private void broadcastState()
    {
        if ( isCollaborationController() )
        {
            final DialogState tState = createDialogState();

            final VueModelEvent tVueModelEvent = new VueModelEvent(
                    25, null, null,
                    tState );
            getPerformer().getVueEventBroadcaster()
                    .notifyListeners( tVueModelEvent );
        }
    }

    /**
     * Builds the rotation grid: X clock button tall on the left over rows 1 to 2, the Y and Z
     * buttons stacked in column 1 (Y clock row 0, Z clock row 1, Z trigo row 2, Y trigo row 3),
     * and X trigo tall on the right.
     */
    protected CPanel buildRotationPanel()
    {
        // The X buttons are 30 wide by 50 high because they sit on the sides spanning two rows;
        // the middle buttons are 50 wide by 30 high.
        rotateXClockButton = new DynButton( "ROTATION_X_CLOCK", SMVueTransformDialog.ROTATE_X_CLOCK );
        rotateXClockButton.getButton()
                .setPreferredSize( new Dimension( 30, 50 ) );
        rotateYClockButton = new DynButton( "ROTATION_Y_CLOCK", SMVueTransformDialog.ROTATE_Y_CLOCK );
        rotateYClockButton.getButton()
                .setPreferredSize( new Dimension( 50, 30 ) );
        rotateZClockButton = new DynButton( "ROTATION_Z_CLOCK", SMVueTransformDialog.ROTATE_Z_CLOCK );
        rotateZClockButton.getButton()
                .setPreferredSize( new Dimension( 50, 30 ) );
        rotateXTrigoButton = new DynButton( "ROTATION_X_TRIGO", SMVueTransformDialog.ROTATE_X_TRIGO );
        rotateXTrigoButton.getButton()
                .setPreferredSize( new Dimension( 30, 50 ) );
        rotateYTrigoButton = new DynButton( "ROTATION_Y_TRIGO", SMVueTransformDialog.ROTATE_Y_TRIGO );
        rotateYTrigoButton.getButton()
                .setPreferredSize( new Dimension( 50, 30 ) );
        rotateZTrigoButton = new DynButton( "ROTATION_Z_TRIGO", SMVueTransformDialog.ROTATE_Z_TRIGO );
        rotateZTrigoButton.getButton()
                .setPreferredSize( new Dimension( 50, 30 ) );

        final CPanel tColorButtons = GUIFactory.createPanel( new BorderLayout() );

        tColorButtons.setBorder( null );
        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        final CPanel tPanel4 = GUIFactory.createPanel( gridbag );
        tPanel4.setBorder( null );

        // Internal padding added to each button's preferred size in the grid.
        c.ipadx = 10;
        c.ipady = 10;

        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = 2;
        tPanel4.add( rotateXClockButton.getButton(), c );

        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 1;
        tPanel4.add( rotateYClockButton.getButton(), c );
        c.gridy = 1;
        c.gridheight = 1;
        tPanel4.add( rotateZClockButton.getButton(), c );
        c.gridy = 2;
        c.gridheight = 1;
        tPanel4.add( rotateZTrigoButton
                .getButton(), c );
        c.gridy = 3;
        c.gridheight = 1;
        tPanel4.add( rotateYTrigoButton.getButton(), c );

        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 2;
        tPanel4.add( rotateXTrigoButton
                .getButton(), c );

        tColorButtons.add( tPanel4, "Center" );
        return tColorButtons;
    }

    /**
     * Builds the translation grid: X down on the left, a 2 by 2 centre with scale up and Z up in
     * column 1 and Z down and scale down in column 2, Y up above and Y down below spanning both
     * centre columns, and X up on the right.
     */
    protected CPanel buildTranslationPanel()
    {
        translateXDownButton = new DynButton( "TRANSLATION_X_DOWN", SMVueTransformDialog.TRANSLATE_X_NEG );
        translateXDownButton.getButton()
                .setPreferredSize( new Dimension( 30, 50 ) );
        translateYUpButton = new DynButton( "TRANSLATION_Y_UP", SMVueTransformDialog.TRANSLATE_Y_POS );
        translateYUpButton.getButton()
                .setPreferredSize( new Dimension( 50, 30 ) );
        translateZDownButton = new DynButton( "TRANSLATION_Z_DOWN", SMVueTransformDialog.TRANSLATE_Z_NEG );
        translateZDownButton.getButton()
                .setPreferredSize( new Dimension( 30, 30 ) );
        translateXUpButton = new DynButton( "TRANSLATION_X_UP", SMVueTransformDialog.TRANSLATE_X_POS );
        translateXUpButton.getButton()
                .setPreferredSize( new Dimension( 30, 50 ) );
        translateYDownButton = new DynButton( "TRANSLATION_Y_DOWN", SMVueTransformDialog.TRANSLATE_Y_NEG );
        translateYDownButton.getButton()
                .setPreferredSize( new Dimension( 50, 30 ) );
        translateZUpButton = new DynButton( "TRANSLATION_Z_UP", SMVueTransformDialog.TRANSLATE_Z_POS );
        translateZUpButton.getButton()
                .setPreferredSize( new Dimension( 30, 30 ) );
        scaleUpButton = new DynButton( "SCALE_UP", SMVueTransformDialog.SCALE_UP );
        scaleUpButton.getButton()
                .setPreferredSize( new Dimension( 30, 30 ) );
        scaleDownButton = new DynButton( "SCALE_DOWN", SMVueTransformDialog.SCALE_DOWN );
        scaleDownButton.getButton()
                .setPreferredSize( new Dimension( 30, 30 ) );

        final CPanel tColorButtons = GUIFactory.createPanel( new BorderLayout() );

        tColorButtons.setBorder( null );

        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        final CPanel tPanel4 = GUIFactory.createPanel( gridbag );
        tPanel4.setBorder( null );

        c.ipadx = 10;
        c.ipady = 10;

        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = 2;
        c.gridwidth = 1;
        tPanel4.add( translateXDownButton.getButton(), c );

        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 1;
        // Width 2 lets the Y up button span the two centre columns above the 2 by 2 block.
        c.gridwidth = 2;
        tPanel4.add( translateYUpButton.getButton(), c );

        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        tPanel4.add( scaleUpButton.getButton(), c );

        c.gridy = 2;
        c.gridheight = 1;
        c.gridwidth = 1;
        tPanel4.add( translateZUpButton.getButton(), c );

        c.gridy = 3;
        c.gridheight = 1;
        // Same two-column span as Y up, below the block.
        c.gridwidth = 2;
        tPanel4.add( translateYDownButton.getButton(), c );

        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        tPanel4.add( translateZDownButton.getButton(), c );

        c.gridy = 2;
        c.gridheight = 1;
        c.gridwidth = 1;
        tPanel4.add( scaleDownButton.getButton(), c );

        c.gridx = 3;
        c.gridy = 1;
        c.gridheight = 2;
        c.gridwidth = 1;
        tPanel4.add( translateXUpButton.getButton(), c );

        tColorButtons
                .add( tPanel4, "Center" );

        return tColorButtons;
    }

    /**
     * Builds the degree fields for X, Y and Z and the three mirror check boxes, stacked one above
     * the other.
     */
    private CPanel buildRotateMirrorPanel()
    {
        CPanel tRotation = GUIFactory.createPanel( new StackLayout(
                2, 5, 5, 5 ) );
        tRotation.setBorder( null );
        tRotation.setBorder( GUIFactory
                .createTitledBorder( getResource( "ROTATE_DEG" ) ) );

        // Rotation fields start at "0" so an untouched field adds no rotation.
        rotateXField = GUIFactory.createTextField( Integer.toString( 0 ) );
        rotateXField.setColumns( SMVueTransformDialog.COLUMNS );
        rotateYField = GUIFactory.createTextField( Integer.toString( 0 ) );
        rotateYField.setColumns( SMVueTransformDialog.COLUMNS );
        rotateZField = GUIFactory.createTextField( Integer.toString( 0 ) );
        rotateZField.setColumns( SMVueTransformDialog.COLUMNS );

        tRotation.add( buildLabel( "X" ) );
        tRotation.add( rotateXField );
        tRotation.add( buildLabel( "Y" ) );
        tRotation.add( rotateYField );
        tRotation.add( buildLabel( "Z" ) );
        tRotation.add( rotateZField );

        CPanel tMirror = GUIFactory.createPanel( new StackLayout(
                6, 5, 5, 5 ) );
        tMirror.setBorder( null );
        tMirror.setBorder( GUIFactory.createTitledBorder( getResource( "MIRROR" ) ) );

        // Each box flips one axis in readMirror: YZ flips X, XZ flips Y, XY flips Z.
        mirrorYZBox = GUIFactory.createCheckBox();
        mirrorXZBox = GUIFactory.createCheckBox();
        mirrorXYBox = GUIFactory.createCheckBox();

        tMirror.add( buildLabel( getResource( "YZ" ) ) );
        tMirror.add( mirrorYZBox );
        tMirror.add( buildLabel( getResource( "XZ" ) ) );
        tMirror.add( mirrorXZBox );
        tMirror.add( buildLabel( getResource( "XY" ) ) );
        tMirror.add( mirrorXYBox );

        CPanel tPanel = GUIFactory.createPanel( new StackLayout(
                1, 5, 5, 5 ) );
        tPanel.setBorder( null );
        tPanel.add( tRotation );
        tPanel.add( tMirror );
        return tPanel;
    }

    /**
     * Builds the translation fields, titled with the model's unit, and the single uniform scale
     * factor field.
     */
    private CPanel buildTranslateScalePanel()
    {
        // When getModelUnit returns 65535 the default file unit is used instead; any index outside
        // Constants.UNITS[1] falls back to entry 1, so index 3 shows UNITS[1][3] while -1 shows
        // UNITS[1][1].
        int tUnit = getModelUnit();
        if ( tUnit == 65535 )
        {
            tUnit = getDefaultFileUnit();
        }
        if ( tUnit >= 0 && tUnit < Constants.UNITS[1].length )
            unitName = Constants.UNITS[1][tUnit];
        else
            unitName = Constants.UNITS[1][1];

        CPanel tTranslation = GUIFactory.createPanel( new StackLayout(
                2, 5, 5, 5 ) );
        tTranslation
                .setBorder( GUIFactory.createTitledBorder( getResource( "TRANSLATION" ) + " (" + getResource( "UNIT_" + unitName ) + ")" ) );

        translateXField = GUIFactory.createTextField( Integer.toString( 0 ) );
        translateXField.setColumns( SMVueTransformDialog.COLUMNS );
        translateYField = GUIFactory.createTextField( Integer.toString( 0 ) );
        translateYField.setColumns( SMVueTransformDialog.COLUMNS );
        translateZField = GUIFactory.createTextField( Integer.toString( 0 ) );
        translateZField.setColumns( SMVueTransformDialog.COLUMNS );
        tTranslation.add( buildLabel( "X" ) );
        tTranslation.add( translateXField );
        tTranslation.add( buildLabel( "Y" ) );
        tTranslation.add( translateYField );
        tTranslation.add( buildLabel( "Z" ) );
        tTranslation.add( translateZField );

        CPanel tScale = GUIFactory.createPanel( new StackLayout(
                2, 5, 5, 5 ) );
        tScale.setBorder( GUIFactory
                .createTitledBorder( getResource( "SCALE" ) ) );

        // The scale field starts at "1" so applying untouched fields gives an identity scale.
        scaleField = GUIFactory.createTextField( Integer.toString( 1 ) );
        scaleField.setColumns( SMVueTransformDialog.COLUMNS );

        tScale.add( buildLabel( "FACTOR" ) );
        tScale.add( scaleField );

        CPanel tPanel = GUIFactory.createPanel( new StackLayout(
                1, 5, 5, 5 ) );
        tPanel.setBorder( null );
        tPanel.add( tTranslation );
        tPanel.add( tScale );
        return tPanel;
    }

    /**
     * Looks up a button icon by resource key, first in an images folder beside this class's
     * package, then under two URL-based roots; on failure it reports an error, returns false and
     * leaves the label's icon unchanged.
     */
    private boolean setIconFromResource( final CAbstractLabel inLabel,
            final String inResource )
    {
        String tResourceName = getResource( inResource );
        String urlRoot = null;
        // Splits the class name on dots; with no '/' in it, lastIndexOf returns -1 and the whole
        // qualified name is used.
        final StringTokenizer st = new StringTokenizer(
                getClass().getName().substring(
                        getClass().getName().lastIndexOf( '/' ) + 1 ), "." );
        final int n = st.countTokens();
        int i = 0;
        String path = "/";
        // Runs n - 1 times, so the simple class name is skipped: for
        // com.melsanor.smaction.dialogs.SMVueTransformDialog, n is 5 and path becomes
        // /com/melsanor/smaction/dialogs/ before images/ is added.
        while ( i++ < n - 1 )
            path = path + st.nextToken() + "/";
        path = path + "images" + "/";
        CIcon tButtonIcon = IconCache.loadIcon( path + tResourceName );

        if ( tButtonIcon == null )
        {
            // Fallback root built from the part of the class name before its last '/'; both the
            // root alone and the root plus the package path are tried.
            urlRoot = "URL:"
                    + ( getClass().getName().lastIndexOf( '/' ) != -1 ? getClass()
                            .getName().substring( 0,
                                    getClass().getName().lastIndexOf( '/' ) )
                            : null );
            tButtonIcon = IconCache.loadIcon( urlRoot + "/" + tResourceName );
            if ( tButtonIcon == null )
                tButtonIcon = IconCache.loadIcon( urlRoot + path
                        + tResourceName );
            if ( tButtonIcon == null )
            {
                Messages.error( "Failed to download icon from path "
                        + tResourceName );
                return false;
            }
        }
        inLabel.setIcon( tButtonIcon );
        return true;
    }

    /**
     * Parses the three degree fields into outRotation; on any exception it returns false with the
     * components parsed so far and zeros for the rest, because the point is cleared first.
     */
    private boolean readRotation( final PAN_CtlPoint outRotation )
    {
        try
        {
            if ( outRotation == null )
                return false;
            outRotation.setPoint( 0.0, 0.0, 0.0 );
            outRotation.x = Util.parseDouble( rotateXField.getText() );
            outRotation.y = Util.parseDouble( rotateYField.getText() );
            outRotation.z = Util.parseDouble( rotateZField.getText() );
            return true;
        }
        catch ( final Exception e )
        {
            return false;
        }
    }

    /**
     * Parses one factor and copies it into all three components; on failure the point stays 1,1,1
     * since the second setPoint runs only after a successful parse.
     */
    private boolean readScale( final PAN_CtlPoint outScale )
    {
        try
        {
            if ( outScale == null )
                return false;
            outScale.setPoint( 1.0, 1.0, 1.0 );
            final double d = Util.parseDouble( scaleField.getText() );
            outScale.setPoint( d, d, d );
            return true;
        }
        catch ( final Exception e )
        {
            return false;
        }
    }

    /**
     * Turns the mirror boxes into a triple of 1 or -1, so YZ and XY checked gives -1,1,-1; fails
     * only for a null point.
     */
    private boolean readMirror( final PAN_CtlPoint outMirror )
    {
        if ( outMirror != null )
        {
            outMirror.setPoint( 1.0, 1.0, 1.0 );

            if ( mirrorYZBox.isSelected() )
                outMirror.x = -1.0;
            if ( mirrorXZBox.isSelected() )
                outMirror.y = -1.0;
            if ( mirrorXYBox.isSelected() )
                outMirror.z = -1.0;

            return true;
        }
        return false;
    }

    /**
     * Same parsing rule as readRotation, applied to the translation fields.
     */
    private boolean readTranslation( final PAN_CtlPoint out )
    {
        try
        {
            if ( out == null )
                return false;
            out.setPoint( 0.0, 0.0, 0.0 );
            out.x = Util.parseDouble( translateXField.getText() );
            out.y = Util.parseDouble( translateYField.getText() );
            out.z = Util.parseDouble( translateZField.getText() );
            return true;
        }
        catch ( final Exception e )
        {
            return false;
        }
    }

    /**
     * Only a null selection is replaced by the root entity, so callers get the whole model when
     * nothing is picked.
     */
    private VueEntity[] getTargetEntities()
    {
        VueEntity[] tEntities = get3DController14()
                .getSelector().get();
        if ( tEntities == null )
            tEntities = new VueEntity[]
            { get3DController14().getVueEntity() }; // nothing selected: use the root entity
        return tEntities;
    }

    /**
     * Handles the absolute box, the repeat timer and the options button; other sources go to the
     * base dialog.
     */
    @Override
    protected void dialogAction( final ActionEvent e )
    {
        if ( e.getSource() == absoluteBox )
        {
            // Entering absolute mode loads the current transform into the fields; leaving it
            // resets them to neutral values, which relative mode composes as no change.
            if ( absoluteBox.isSelected() )
                onSelectionChanged( getTargetEntities() );
            else
                clearFields();
        }
        else if ( e.getSource() == repeatTimer )
        {
            // A tick with no button held, as after mouseReleased, does nothing.
            if ( pressedButton != null )
                pressedButton.activate();
        }
        else if ( e.getSource() == optionsButton )
            options();
        else
            super.dialogAction( e );
    }

    /**
     * Maps the action buttons by index to apply, reset, close and help.
     */
    @Override
    protected void buttonAction( final int inButtonIndex )
    {
        switch ( inButtonIndex )
        {
        case 0:
            applyTransform();
            break;
        case 1:
            reset();
            break;
        case 2:
            close();
            break;
        case 3:
            getFrame().help();
            break;
        default:
            super.buttonAction( inButtonIndex );
        }
    }

    /**
     * Builds one matrix from all fields and writes it into every target's user transform; a null
     * bounding box does nothing, and any unparsable number shows the ASKDOUBLE warning without
     * changing an entity.
     */
    private void applyTransform()
    {
        final VueEntity[] tEntities = getTargetEntities();
        final PAN_CtlRange tBounds = Vue3DUtil.getBoundingBox( tEntities );
        if ( tBounds == null )
            return;
        // Rotation, mirror and scale all pivot about this centre of the targets' combined bounding
        // box.
        final PAN_CtlPoint tPoint0 = tBounds.center();
        final PAN_CtlPoint tRotation = new PAN_CtlPoint( 0.0, 0.0, 0.0 );
        final PAN_CtlPoint tScale = new PAN_CtlPoint( 1.0, 1.0, 1.0 );
        final PAN_CtlPoint tMirror = new PAN_CtlPoint( 1.0, 1.0, 1.0 );
        final PAN_CtlPoint tTranslation = new PAN_CtlPoint( 0.0, 0.0, 0.0 );
        if ( readRotation( tRotation ) && readScale( tScale )
                && readMirror( tMirror ) && readTranslation( tTranslation ) )
        {
            // The product is taken in the order rotation, mirror, scale, translation; changing the
            // order changes the result whenever rotation and non-uniform mirroring are combined.
            final HMatrix tMatrix = HMatrix.IDENTITY()
                    .mult(
                            buildRotationMatrix( tPoint0, tRotation ) )
                    .mult(
                            buildScaleMatrixInCoordSystem( tPoint0, tMirror ) )
                    .mult(
                            buildScaleMatrix( tPoint0, tScale ) )
                    .mult(
                            buildTranslationMatrix( tTranslation ) );
            HMatrix tMatrix0 = HMatrix.IDENTITY(); //save the work of reallocation
            for ( int i = 0; i < tEntities.length; ++i )
            {
                // Reloads the composite each pass so one entity's parent-frame conversion does not
                // carry into the next.
                tMatrix0.setMatrix( tMatrix );
                tMatrix0 = toLocalMatrix( tEntities[i], tMatrix0 );
                // Absolute mode replaces the user transform with the composite; relative mode
                // multiplies the composite with the existing user transform.
                if ( absoluteBox.isSelected() )
                    tEntities[i].getEntityTransform().setUserTransform(
                            tMatrix0 );
                else
                {
                    tMatrix0 = tMatrix0.mult( tEntities[i].getEntityTransform()
                            .getUserTransform( null ) );
                    tEntities[i].getEntityTransform().setUserTransform(
                            tMatrix0 );
                }
            }
        }
        else
            showWarning( getResource( "ASKDOUBLE" ) );
    }

    /**
     * Clears the user transform of every target, then refreshes the fields and broadcasts through
     * onSelectionChanged.
     */
    public void reset()
    {
        final VueEntity[] tEntities = getTargetEntities();
        for ( int i = 0; i < tEntities.length; ++i )
            tEntities[i].getEntityTransform().setUserTransform( null );
        onSelectionChanged( tEntities );
    }

    /**
     * Opens the step dialog with the current steps and unit, reading its result after show
     * returns; steps change only on a positive result and are saved on close.
     */
    public void options()
    {
        final SMVueOptionsStepDialog tDialog = new SMVueOptionsStepDialog(
                this, translateStep, rotateStep, scaleStep, unitName );
        tDialog.show();
        if ( tDialog.getResult() )
        {
            translateStep = tDialog.getTranslateStep();
            rotateStep = tDialog.getRotateStep();
            scaleStep = tDialog.getScaleStep();
        }
    }

    /**
     * Converts degrees to radians before asking for a rotation about the +1 axis through inCenter:
     * 90 degrees becomes about 1.5708.
     */
    private HMatrix buildAxisRotation( final PAN_CtlPoint inCenter,
            final int inAxis, final double inAngle )
    {
        return Vue3DUtil.getRotationMatrix( inCenter,
                getRotationDirection( inAxis, null ), inAngle * Math.PI
                        / 180.0 );
    }

    /**
     * Maps the angle triple through the active coordinate system in place, so the caller's point
     * is changed, then multiplies the X, Y and Z rotations in that order.
     */
    private HMatrix buildRotationMatrix( final PAN_CtlPoint inCenter,
            final PAN_CtlPoint inRotation )
    {
        applyCoordSystem( inRotation, true, true );
        final HMatrix tXRotation = buildAxisRotation( inCenter,
                SMVueTransformDialog.ROTATE_X_TRIGO, inRotation.x );
        final HMatrix tYRotation = buildAxisRotation( inCenter,
                SMVueTransformDialog.ROTATE_Y_TRIGO, inRotation.y );
        final HMatrix tZRotation = buildAxisRotation( inCenter,
                SMVueTransformDialog.ROTATE_Z_TRIGO, inRotation.z );
        return tXRotation.mult( tYRotation ).mult( tZRotation );
    }

    /**
     * Builds the mirror matrix: identity when all components are 1, otherwise a diagonal of the
     * components, expressed along the active system's axes when that system's ID is not 0, then
     * wrapped in translations built from inCenter.
     */
    private HMatrix buildScaleMatrixInCoordSystem( final PAN_CtlPoint inCenter,
            final PAN_CtlPoint inScaleXYZ )
    {
        HMatrix tMatrix = HMatrix.IDENTITY();
        try
        {
            if ( inScaleXYZ.x == 1.0 && inScaleXYZ.y == 1.0
                    && inScaleXYZ.z == 1.0 )
                return tMatrix;
            tMatrix.setElement( 0, 0, inScaleXYZ.x );
            tMatrix.setElement( 1, 1, inScaleXYZ.y );
            tMatrix.setElement( 2, 2, inScaleXYZ.z );
            if ( !tMatrix.isIdentity() )
            {
                final CoordinateSystem tActiveSystem = get3DController14()
                        .getCoordinateSystem().getActiveSystem();
                if ( tActiveSystem != null && tActiveSystem.getID() != 0 )
                {
                    // Translation is removed so only the system's orientation is used; the
                    // diagonal is multiplied by that matrix on one side and by its inverse on the
                    // other.
                    final HMatrix tM = tActiveSystem.getMatrixData( null );
                    tM.removeTranslation();
                    tMatrix = tM.mult( tMatrix, null );
                    tM.invert();
                    tMatrix = tMatrix.mult( tM, null );
                }
                final PAN_CtlPoint tPoint = new PAN_CtlPoint( inCenter );
                final HMatrix tM = HMatrix.IDENTITY();
                tM.loadIdentity();
                // Java evaluates the receiver chain before the argument, so the first translate
                // sees the untouched centre copy, and the argument then overwrites it with the
                // diagonal's image of the centre, negated.
                tMatrix = tM.translate( tPoint, true ).mult( tMatrix ).translate(
                        tMatrix.transform( tPoint, tPoint ).scale( -1.0 ),
                        false );
            }
        }
        catch ( final Exception e )
        {
            // Any exception is logged and the matrix built so far is returned.
            Messages.debugMsg( "Exception in setTransform", e );
        }
        return tMatrix;
    }

    /**
     * Same construction as the mirror matrix but along world axes, used for the uniform scale
     * factor; 1,1,1 returns identity untouched.
     */
    private HMatrix buildScaleMatrix( final PAN_CtlPoint inCenter,
            final PAN_CtlPoint inScaleXYZ )
    {
        HMatrix tMatrix = HMatrix.IDENTITY();
        try
        {
            if ( inScaleXYZ.x == 1.0 && inScaleXYZ.y == 1.0
                    && inScaleXYZ.z == 1.0 )
                return tMatrix;
            tMatrix.setElement( 0, 0, inScaleXYZ.x );
            tMatrix.setElement( 1, 1, inScaleXYZ.y );
            tMatrix.setElement( 2, 2, inScaleXYZ.z );
            final PAN_CtlPoint tPoint = new PAN_CtlPoint( inCenter );
            final HMatrix tM = HMatrix.IDENTITY();
            tM.loadIdentity();
            tMatrix = tM.translate( tPoint, true ).mult( tMatrix ).translate(
                    tMatrix.transform( tPoint, tPoint ).scale( -1.0 ), false );
        }
        catch ( final Exception e )
        {
            Messages.debugMsg( "Exception in setTransform", e );
        }
        return tMatrix;
    }

    /**
     * Returns identity for a zero offset; otherwise the offset is mapped through the active
     * coordinate system so field values follow that system's axes.
     */
    private HMatrix buildTranslationMatrix( final PAN_CtlPoint inTranslation )
    {
        final HMatrix tMatrix = HMatrix.IDENTITY();
        try
        {
            final PAN_CtlPoint tPoint = new PAN_CtlPoint( inTranslation );
            if ( tPoint.x != 0.0 || tPoint.y != 0.0 || tPoint.z != 0.0 )
            {
                applyCoordSystem( tPoint, true, true );
                tMatrix.translate( tPoint, false );
            }
        }
        catch ( final Exception e )
        {
            Messages.debugMsg( "Exception in setTransform", e );
        }
        return tMatrix;
    }

    /**
     * Refreshes the fields from the current transform when absolute mode is on, then broadcasts
     * the field state; any exception is swallowed and leaves the fields as far as they got.
     */
    public void onSelectionChanged( VueEntity[] inEntities )
    {
        try
        {
            if ( inEntities == null )
                inEntities = new VueEntity[]
                { get3DController14().getVueEntity() }; // nothing selected: use the root entity
            // Absolute mode only works for one entity: with several targets the box is disabled
            // and unchecked.
            final boolean tSingleSelection = inEntities.length == 1;
            absoluteBox.setEnabled( tSingleSelection );
            if ( absoluteBox.isSelected() )
                absoluteBox.setSelected( tSingleSelection );
            if ( absoluteBox.isSelected() )
            {
                final VueEntity tEntity = inEntities[0];
                // A null bounding box returns before the broadcast.
                final PAN_CtlRange tBounds = Vue3DUtil
                        .getBoundingBox( inEntities ); if ( tBounds == null )
                    return;
                // Tolerance is a ten-thousandth of the smallest box extent, capped at 0.0001: a 50
                // by 20 by 5 box gives min(0.0005, 0.0001) = 0.0001, a box 0.2 deep gives 0.00002.
                tolerance = Math.min( Math.min(
                        tBounds.width(), Math.min( tBounds.height(), tBounds
                                .depth() ) ) * 0.0001, 0.0001 );

                final PAN_CtlPoint tPoint0 = tBounds.center();
                // The user transform is taken into world space so its decomposition matches the
                // world-space matrix applyTransform builds.
                final HMatrix tMatrix = toWorldMatrix( tEntity, tEntity
                        .getEntityTransform().getUserTransform( null ) );

                // Uniform scale is read back from the matrix's own scale value and written with
                // default formatting.
                scaleField.setText( formatDouble( zeroIfNegligible(
                        tMatrix.getScale() ) ) );

                final PAN_CtlPoint tMirror = new PAN_CtlPoint();
                // With an active non-world system the matrix is multiplied by the system's
                // orientation and its inverse, so the diagonal signs are read along that system's
                // axes.
                HMatrix tM = new HMatrix( tMatrix );
                final CoordinateSystem tActiveSystem = get3DController14()
                        .getCoordinateSystem().getActiveSystem();
                if ( tActiveSystem != null && tActiveSystem.getID() != 0 )
                {
                    final HMatrix tData = tActiveSystem.getMatrixData( null );
                    tData.removeTranslation();
                    final HMatrix tN = tMatrix.mult( tData, null );
                    tData.invert();
                    tM = tData.mult( tN, null );
                }
                // A negative diagonal element is read as a mirrored axis, which sets the matching
                // check box.
                mirrorYZBox.setSelected( tM.getElement( 0, 0 ) < 0.0 );
                mirrorXZBox.setSelected( tM.getElement( 1, 1 ) < 0.0 );
                mirrorXYBox.setSelected( tM.getElement( 2, 2 ) < 0.0 );
                // Turns the boxes just set back into a 1 or -1 triple for the mirror matrix below.
                readMirror( tMirror );

                final PAN_CtlPoint tEulerAngles = new PAN_CtlPoint();
                // The matrix is multiplied by the transpose of the mirror matrix from those flags
                // before getEulerAnglesXYZ, and the radians are turned into degrees, so pi/2 shows
                // as 90.
                extractEulerAngles( tMatrix.mult(
                        buildScaleMatrixInCoordSystem( tPoint0, tMirror )
                                .transpose() ), tEulerAngles );
                tEulerAngles.scale( 180.0 / Math.PI );
                // Uses the non-inverted system mapping, the reverse of the inverted mapping
                // buildRotationMatrix applies to field values.
                applyCoordSystem( tEulerAngles, true, false );
                // Angles are shown with two decimals; translation and scale use the default
                // formatting.
                rotateXField.setText( formatDouble( zeroIfNegligible( tEulerAngles.x ), 2 ) );
                rotateYField.setText( formatDouble( zeroIfNegligible( tEulerAngles.y ), 2 ) );
                rotateZField.setText( formatDouble( zeroIfNegligible( tEulerAngles.z ), 2 ) );

                final PAN_CtlPoint tTranslation = tMatrix
                        .getTranslation( tEulerAngles ); //reuse tEulerAngles
                // The matrix's translation is corrected for the centre pivot: q is the inverse
                // matrix applied to the centre, and the offset gains q minus the translation-free
                // linear part applied to q.
                final PAN_CtlPoint tPoint = new PAN_CtlPoint( tPoint0 );
                HMatrix tInvert = tMatrix.invert();
                PAN_CtlPoint tInvertTranslation = tInvert.transform( tPoint,
                        tPoint );
                tInvert = tInvert.invert();
                tInvert.removeTranslation();
                tTranslation.offset( tInvert.transform( tInvertTranslation,
                        null ).scale( -1.0 ).translate( tInvertTranslation ) );
                // Mapped through the system in the same non-inverted direction as the angles.
                applyCoordSystem( tTranslation, true, false );
                translateXField.setText( formatDouble( zeroIfNegligible( tTranslation.x ) ) );
                translateYField.setText( formatDouble( zeroIfNegligible( tTranslation.y ) ) );
                translateZField.setText( formatDouble( zeroIfNegligible( tTranslation.z ) ) );

            }
            // Broadcast happens in both modes, so relative mode sends the fields as they stand.
            broadcastState();
        }
        catch ( final Exception e )
        {
        }
    }

    /**
     * Sets the neutral values: no rotation or offset, scale 1 and no mirror.
     */
    private void clearFields()
    {
        rotateXField.setText( "0" );
        rotateYField.setText( "0" );
        rotateZField.setText( "0" );
        translateXField.setText( "0" );
        translateYField.setText( "0" );
        translateZField.setText( "0" );
        scaleField.setText( "1" );
        mirrorYZBox.setSelected( false );
        mirrorXZBox.setSelected( false );
        mirrorXYBox.setSelected( false );
    }

    /**
     * Converts a world-space change into the entity's parent frame by forming inverse(parent)
     * times (change times parent); a root entity with no parent gets the matrix back unchanged.
     */
    private HMatrix toLocalMatrix( final VueEntity inEntity,
            HMatrix inUserMatrix )
    {
        if ( inEntity.getParent() != null )
        {
            final HMatrix tM = inEntity.getParent().getEntityTransform()
                    .getCompleteTransform( null );
            final HMatrix tN = inUserMatrix.mult( tM );
            inUserMatrix = tM.invert().mult( tN );
        }
        return inUserMatrix;
    }

    /**
     * Inverse of toLocalMatrix: forms parent times user matrix times inverse(parent); the parent
     * matrix is copied before inverting so tM stays intact for the first product.
     */
    private HMatrix toWorldMatrix( final VueEntity inEntity,
            HMatrix inUserMatrix )
    {
        if ( inEntity.getParent() != null )
        {
            final HMatrix tM = inEntity.getParent().getEntityTransform()
                    .getCompleteTransform( null );
            final HMatrix tN = new HMatrix( tM ).invert();
            inUserMatrix = tM.mult( inUserMatrix ).mult( tN );
        }
        return inUserMatrix;
    }

    /**
     * Transforms the point in place by the active system's matrix; with inTransposed the
     * translation is dropped and the inverse transposed, with inInverted the matrix is inverted
     * again, and without an active system the point is left as is.
     */
    private void applyCoordSystem( final PAN_CtlPoint out,
            final boolean inTransposed, final boolean inInverted )
    {
        final CoordinateSystem tActiveSystem = get3DController14()
                .getCoordinateSystem().getActiveSystem();
        if ( tActiveSystem != null )
        {
            HMatrix tMatrix = tActiveSystem.getMatrix( null );
            if ( inTransposed )
                tMatrix = tMatrix.removeTranslation().invert().transpose();
            if ( inInverted )
                tMatrix = tMatrix.invert();
            tMatrix.transform( out, out );
        }
    }

    /**
     * Short accessor for the 3D controller used throughout this dialog.
     */
    private Vue3DController get3DController14()
    {
        return getPerformer().getController()
                .get3DController();
    }

    /**
     * Converts the step from screen pixels into world units by view extent over client size: world
     * width 200 over client width 800 makes step 10 into 2.5 along X; Z uses the average of the X
     * and Y factors.
     */
    private double getScaledTranslateStep( final int inTranslationCode )
    {
        final Rectangle tClientRect = getPerformer().getClientRectEx();
        final PAN_CtlRange tWorld = get3DController14().getViewExtents(
                null );
        // A size of 1 is used when the client area is 1 pixel or less, so the divisions never use
        // zero.
        final double tWidth = tClientRect.width > 1 ? tClientRect.width : 1;
        final double tHeight = tClientRect.height > 1 ? tClientRect.width : 1;
        double tStep = translateStep;

        switch ( inTranslationCode )
        {
        case SMVueTransformDialog.TRANSLATE_X_NEG:
        case SMVueTransformDialog.TRANSLATE_X_POS:
            tStep *= tWorld.width() / tWidth;
            break;
        case SMVueTransformDialog.TRANSLATE_Y_NEG:
        case SMVueTransformDialog.TRANSLATE_Y_POS:
            tStep *= tWorld.height() / tHeight;
            break;
        case SMVueTransformDialog.TRANSLATE_Z_NEG:
        case SMVueTransformDialog.TRANSLATE_Z_POS:
            tStep *= ( tWorld.width() / tWidth + tWorld.height() / tHeight ) / 2.0;
            break;
        }
        return tStep;
    }

    /**
     * Fills out with a unit axis for a rotation code, -1 for clockwise and +1 for TRIGO; an
     * unknown code leaves a zero vector, and a null out is allocated.
     */
    private PAN_CtlPoint getRotationDirection( final int inRotationCode,
            PAN_CtlPoint out )
    {
        if ( out == null )
            out = new PAN_CtlPoint();
        else
            out.setPoint( 0.0, 0.0, 0.0 );
        switch ( inRotationCode )
        {
        case SMVueTransformDialog.ROTATE_X_CLOCK:
            out.x = -1.0;
            break;
        case SMVueTransformDialog.ROTATE_Y_CLOCK:
            out.y = -1.0;
            break;
        case SMVueTransformDialog.ROTATE_Z_CLOCK:
            out.z = -1.0;
            break;
        case SMVueTransformDialog.ROTATE_X_TRIGO:
            out.x = 1.0;
            break;
        case SMVueTransformDialog.ROTATE_Y_TRIGO:
            out.y = 1.0;
            break;
        case SMVueTransformDialog.ROTATE_Z_TRIGO:
            out.z = 1.0;
            break;
        }
        return out;
    }

    /**
     * Same pattern for translations: NEG gives -1 and POS gives +1 on the matching axis, an
     * unknown code a zero vector.
     */
    private PAN_CtlPoint getTranslationDirection( final int inTranslationCode,
            PAN_CtlPoint out )
    {
        if ( out == null )
            out = new PAN_CtlPoint();
        else
            out.setPoint( 0.0, 0.0, 0.0 );
        switch ( inTranslationCode )
        {
        case SMVueTransformDialog.TRANSLATE_X_NEG:
            out.x = -1.0;
            break;
        case SMVueTransformDialog.TRANSLATE_X_POS:
            out.x = 1.0;
            break;
        case SMVueTransformDialog.TRANSLATE_Y_NEG:
            out.y = -1.0;
            break;
        case SMVueTransformDialog.TRANSLATE_Y_POS:
            out.y = 1.0;
            break;
        case SMVueTransformDialog.TRANSLATE_Z_NEG:
            out.z = -1.0;
            break;
        case SMVueTransformDialog.TRANSLATE_Z_POS:
            out.z = 1.0;
            break;
        }
        return out;
    }

    /**
     * Empty override, so calls to this hook change nothing in this dialog.
     */
    @Override
    protected void applyScale( final double inScale )
    {
    }

    /**
     * Reads the three steps from the profile's SMStep section, using the defaults when an entry is
     * absent.
     */
    private void loadSettings()
    {
        translateStep = getPerformer().getProfile().getDouble( "SMStep",
                "TranslateStep", SMVueTransformDialog.DEFAULT_TRANSLATE_STEP );
        rotateStep = getPerformer().getProfile().getDouble( "SMStep",
                "RotateStep", SMVueTransformDialog.DEFAULT_ROTATE_STEP );
        scaleStep = getPerformer().getProfile().getDouble( "SMStep",
                "ScaleStep", SMVueTransformDialog.DEFAULT_SCALE_STEP );
    }

    /**
     * The boundary is inclusive: with tolerance 0.0001, 3e-7 and -0.0001 show as 0 while -0.0002
     * is kept.
     */
    private double zeroIfNegligible( final double inDouble )
    {
        return ( Math.abs( inDouble ) <= tolerance) ? 0.0 : inDouble;
    }

    /**
     * Extracts into a temporary point and copies it into out.
     */
    private void extractEulerAngles( final HMatrix in, final PAN_CtlPoint out )
    {
        final PAN_CtlPoint tAngles = new PAN_CtlPoint();
        in.getEulerAnglesXYZ( tAngles );
        out.setPoint( tAngles );
    }

    /**
     * Pairs an icon button with one transform code: hovering swaps the ON and OFF icons and status
     * text, a click activates once, and holding the mouse lets the repeat timer activate it again.
     */
    private class DynButton implements ActionListener, MouseListener
    {
        /**
         * Created at field initialisation so the constructor can register listeners on it before
         * anything else.
         */
        private CButton	button	= GUIFactory.createButton();
        private String	resourceKey;
        private int	code;

        public DynButton( final String inResourceKey, final int inCode )
        {
            resourceKey = inResourceKey;
            button.addMouseListener( this );
            button.addActionListener( this );
            setIconFromResource( button, stateKey( false ) );
            code = inCode;
        }

        private CButton getButton()
        {
            return button;
        }

        private void setButtonEnabled( final boolean inEnabled )
        {
            getButton().setEnabled( inEnabled );
        }

        /**
         * Builds the icon resource key, so SCALE_UP gives SCALE_UP_ON when hovered and
         * SCALE_UP_OFF otherwise.
         */
        private String stateKey( final boolean inSet )
        {
            return resourceKey + "_" + ( inSet ? "ON" : "OFF" );
        }

        /**
         * Hover shows the key's _TOOLTIP resource; leaving restores the READY text.
         */
        private String getTooltip( final boolean inSet )
        {
            return getResource( inSet ? resourceKey + "_TOOLTIP" : "READY" );
        }

        @Override
        public void actionPerformed( final ActionEvent e )
        {
            if ( e.getSource() == getButton() )
                activate();
        }

        /**
         * Disabled buttons are ignored, including timer ticks after read-only was set; absolute
         * mode edits the fields and reapplies them, relative mode composes one step onto the
         * entities.
         */
        private void activate()
        {
            if ( !getButton().isEnabled() )
                return;
            if ( absoluteBox.isSelected() )
                applyIncrement();
            else
                applyToEntities();
        }

        /**
         * Adds one step to the matching fields, then applyTransform rewrites the whole absolute
         * transform; parse failures are not reported here and fall back to the values the read
         * methods leave.
         */
        private void applyIncrement()
        {
            if ( !getButton().isEnabled() )
                return;
            final PAN_CtlPoint tDirection = new PAN_CtlPoint();
            final PAN_CtlPoint tValue = new PAN_CtlPoint();

            if ( ( code & SMVueTransformDialog.ROTATE_FLAG ) != 0 )
            {
                // Rotation: direction times rotateStep plus the current fields, so Y clockwise
                // with step 10 and Y field 30 gives 20.
                final PAN_CtlPoint tRotation = getRotationDirection( code,
                        tDirection );
                tRotation.scale( SMVueTransformDialog.this.rotateStep );
                readRotation( tValue );
                tRotation.add( tValue, 1.0 );
                rotateXField.setText( formatDouble( zeroIfNegligible( tRotation.x ), 2 ) );
                rotateYField.setText( formatDouble( zeroIfNegligible( tRotation.y ), 2 ) );
                rotateZField.setText( formatDouble( zeroIfNegligible( tRotation.z ), 2 ) );
            }
            else if ( ( code & SMVueTransformDialog.SCALE_FLAG ) != 0 )
            {
                // Scale: the parsed factor times 1 + scaleStep up, or divided by it down; with
                // step 0.10 a factor of 2 becomes 2.2 or about 1.818.
                final double tStep = scaleStep + 1.0;
                tDirection.setPoint( 1.0, 1.0, 1.0 );
                if ( code == SMVueTransformDialog.SCALE_UP )
                    tDirection.scale( tStep );
                else
                    tDirection.scale( 1.0 / tStep );
                readScale( tValue );
                // The parsed factor is uniform across components, so only x is written back.
                tDirection.scale( tValue );
                scaleField.setText( formatDouble( zeroIfNegligible( tDirection.x ) ) );
            }
            else if ( ( code & SMVueTransformDialog.TRANSLATE_FLAG ) != 0 )
            {
                // Translation: direction times translateStep plus the fields, so X positive with
                // step 10 and X field 5 gives 15.
                final PAN_CtlPoint tTranslation = getTranslationDirection( code,
                        tDirection );
                tTranslation.scale( SMVueTransformDialog.this.translateStep );
                readTranslation( tValue );
                tTranslation.add( tValue, 1.0 );
                translateXField.setText( formatDouble( zeroIfNegligible( tTranslation.x ) ) );
                translateYField.setText( formatDouble( zeroIfNegligible( tTranslation.y ) ) );
                translateZField.setText( formatDouble( zeroIfNegligible( tTranslation.z ) ) );
            }
            applyTransform();
        }

        /**
         * Composes one step matrix onto every target's user transform without touching the fields;
         * mirror is never involved here and a null bounding box does nothing.
         */
        private void applyToEntities()
        {
            final VueEntity[] tEntities = getTargetEntities();
            final PAN_CtlRange tBounds = Vue3DUtil
                    .getBoundingBox( tEntities ); if ( tBounds == null )
                return;
            final PAN_CtlPoint tPoint0 = tBounds.center();
            HMatrix tMatrix = null;

            if ( ( code & SMVueTransformDialog.ROTATE_FLAG ) != 0 )
            {
                final PAN_CtlPoint tRotation = new PAN_CtlPoint();
                getRotationDirection( code, tRotation );
                tRotation.scale( SMVueTransformDialog.this.rotateStep );
                // A rotation of rotateStep degrees about one axis through the bounding-box centre.
                tMatrix = buildRotationMatrix( tPoint0, tRotation );
            }
            else if ( ( code & SMVueTransformDialog.SCALE_FLAG ) != 0 )
            {
                final PAN_CtlPoint tScale = new PAN_CtlPoint( 1.0, 1.0, 1.0 );
                final double tStep = scaleStep + 1.0;
                if ( code == SMVueTransformDialog.SCALE_UP )
                    tScale.scale( tStep );
                else
                    tScale.scale( 1.0 / tStep );
                // A uniform factor of 1 + scaleStep or its inverse, pivoting about the same
                // centre.
                tMatrix = buildScaleMatrix( tPoint0, tScale );
            }
            else if ( ( code & SMVueTransformDialog.TRANSLATE_FLAG ) != 0 )
            {
                final PAN_CtlPoint tTranslation = new PAN_CtlPoint();
                getTranslationDirection( code, tTranslation );
                tTranslation
                        .scale( SMVueTransformDialog.this.translateStep ); tMatrix = buildTranslationMatrix( tTranslation );
            }
            // An unknown code leaves the matrix null, and an identity step, such as a zero step
            // size, is skipped.
            if ( tMatrix != null && !tMatrix.isIdentity() )
            {
                HMatrix tMatrix0 = HMatrix.IDENTITY(); //save the work of reallocation
                for ( int i = 0; i < tEntities.length; ++i )
                {
                    tMatrix0.setMatrix( tMatrix );
                    // Reloaded each pass, converted into the parent frame and multiplied with the
                    // entity's current user transform.
                    tMatrix0 = toLocalMatrix( tEntities[i], tMatrix0 )
                            .mult( tEntities[i].getEntityTransform()
                                    .getUserTransform( null ) );
                    tEntities[i].getEntityTransform().setUserTransform(
                            tMatrix0 );
                }
            }
        }

        /**
         * Shows the ON icon and the tooltip text while the pointer is over this button.
         */
        @Override
        public void mouseEntered( final MouseEvent e )
        {
            if ( e.getSource() == getButton() )
            {
                setIconFromResource( getButton(), stateKey( true ) );
                statusLabel.setText( getTooltip( true ) );
            }
        }

        @Override
        public void mouseExited( final MouseEvent e )
        {
            if ( e.getSource() == getButton() )
            {
                setIconFromResource( getButton(), stateKey( false ) );
                statusLabel.setText( getTooltip( false ) );
            }
        }

        @Override
        public void mouseClicked( final MouseEvent e )
        {
        }

        /**
         * Makes this button the one the timer repeats; restart resets any earlier schedule.
         */
        @Override
        public void mousePressed( final MouseEvent e )
        {
            pressedButton = this;
            repeatTimer.restart();
        }

        /**
         * Clears the held button and stops the timer, ending repeats even if the pointer left the
         * button.
         */
        @Override
        public void mouseReleased( final MouseEvent e )
        {
            pressedButton = null;
            repeatTimer.stop();
        }

        /**
         * Not a MouseListener method; empty body.
         */
        public void handleMouseMove( final MouseEvent e )
        {
        }
    }

}

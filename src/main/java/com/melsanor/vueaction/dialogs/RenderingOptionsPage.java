package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The <code>RenderingOptionsPage</code> is the Configuration page for setting
 * the rendering (antialiasing and blurring) options.
 * 
 */
public class RenderingOptionsPage extends CompositePropertyPage
		implements ActionListener
{
	/**
	 * Flag bits: 1 image antialiasing, 2 text, 4 geometry, 8 image blurring; a set bit means that
	 * feature is disabled.
	 */
	private static final int BLURRING_BIT = 8;

	/** The <code>Configuration</code> object this is representeing. */
	private Configuration configuration = null;
	private Component page = null;
	private boolean readOnly = false;
	
	/* Check boxes for disabling antialiasing and blurring */
	private CCheckBox imageAntialiasBox;
	private CCheckBox textAntialiasBox;
	private CCheckBox geometryAntialiasBox;
	private CCheckBox imageBlurBox;

	/**
	 * Constructs a new <code>RenderingOptionsPage</code> based on the given
	 * <code>VueBasicDialog</code>.
	 * 
	 * @param dialog
	 *            The <code>VueBasicDialog</code> that this
	 *            <code>RenderingOptionsPage</code> enhances.
	 */
	public RenderingOptionsPage(VueBasicDialog dialog)
	{
		super(dialog);

		initCheckBoxes();
	}
	
	/**
	 * Initialize the checkboxes used to allow control over the amount of antialiasing and blurring
	 * that a client chooses to have.  Add any listeners that will assist to keep them in sync with
	 * eachother.
	 */
	protected void initCheckBoxes()
	{
		imageAntialiasBox = GUIFactory.createCheckBox();
		imageAntialiasBox.setText(getResource("DISABLE_IMAGE_ANTIALIASING"));
		imageAntialiasBox.addActionListener(this);
		 		
		textAntialiasBox = GUIFactory.createCheckBox();
		textAntialiasBox.setText(getResource("DISABLE_TEXT_ANTIALIASING"));
		
		geometryAntialiasBox = GUIFactory.createCheckBox();
		geometryAntialiasBox.setText(getResource("DISABLE_GEOMETRY_ANTIALIASING"));
		
		imageBlurBox = GUIFactory.createCheckBox();
		imageBlurBox.setText(getResource("DISABLE_IMAGE_BLURRING"));
	}

	/**
	 * Returns the rendering options page.
	 * 
	 * @return A <code>Component</code> for the rendering page.
	 */
	@Override
	public Component getPage()
	{
		if (page != null)
		{
			return page;
		}

		// now put the properties on the form layout
		FormLayout layout = new FormLayout("10dlu, default:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();
		builder.appendSeparator(getResource("ANTIALIASING"));
		builder.append((Component) imageAntialiasBox);
		builder.nextLine();
		CPanel blurPanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		blurPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 16, 0, 0)));
		blurPanel.add((Component) imageBlurBox);
		builder.append((Component) blurPanel);
		builder.nextLine();
		builder.append((Component) textAntialiasBox);
		builder.nextLine();
		builder.append((Component) geometryAntialiasBox);
		builder.nextLine();

		// The page is built once and cached; later calls return the same component.
		page = builder.getPanel();

		return page;
	}

	@Override
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
		int antiAliasingFlags = configuration.getDisabledAntiAliasing();
		// Example: flags 5 (1|4) tick the image and geometry boxes and leave text unticked.
		imageAntialiasBox.setSelected((antiAliasingFlags & 1) != 0);
		textAntialiasBox.setSelected((antiAliasingFlags & 2) != 0);
		geometryAntialiasBox.setSelected((antiAliasingFlags & 4) != 0);
		if (imageAntialiasBox.isSelected())
			{
				// Disabling image antialiasing also forces blurring off, so the blur box is shown
				// ticked and locked whatever bit 8 holds.
				imageBlurBox.setSelected(true);
				imageBlurBox.setEnabled(false);
			}
			else
			{
				imageBlurBox.setSelected((antiAliasingFlags & BLURRING_BIT) != 0);
		}
		// The boxes are set before the superclass call, so the superclass sees the page already
		// filled in.
		super.setConfiguration(configuration);
	}
	
	@Override
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		imageAntialiasBox.setEnabled(!readOnly);
		textAntialiasBox.setEnabled(!readOnly);
		geometryAntialiasBox.setEnabled(!readOnly);
		if (readOnly)
		{
			// Leaving read-only mode does not re-enable the blur box here; it is re-enabled only
			// when the image box is unticked.
			imageBlurBox.setEnabled(false);
		} // end if
		super.setReadOnly(readOnly);
		
	} // end setReadOnly()
	
	/**
	 * Returns the appropriate page title.
	 * 
	 * @return Returns the appropriate page title.
	 */
	@Override
	public String getTitle()
	{
		return getResource("GENERAL-RENDERING");
	}

	/**
	 * Returns the appropriate page name.
	 * 
	 * @return Returns the appropriate page name.
	 */
	@Override
	public String getName()
	{
		return getResource("RENDERING");
	}

	/**
	 * Remembers changes to the properties
	 */
	@Override
	public void updateProperties()
	{
		int antiAliasFlags = 0;

		if (imageAntialiasBox.isSelected())
			antiAliasFlags |= 1;
		if (textAntialiasBox.isSelected())
			antiAliasFlags |= 2;
		if (geometryAntialiasBox.isSelected())
			antiAliasFlags |= 4;
		if (imageBlurBox.isSelected())
			antiAliasFlags |= BLURRING_BIT;
		// Example: image and blur ticked gives 1|8 = 9; a locked blur box still adds bit 8.
		configuration.setDisabledAntiAliasing(antiAliasFlags);
	}

	/** {@inheritDoc} */
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		if (actionEvent.getSource() == imageAntialiasBox)
		{
			if (imageAntialiasBox.isSelected())
			{
				// This keeps the blur box tied to the image box: ticking image antialiasing ticks
				// and locks blurring, and unticking only unlocks it without changing its state.
				imageBlurBox.setSelected(true);
				imageBlurBox.setEnabled(false);
			}
			else
				imageBlurBox.setEnabled(true);
		}

	}
}

/*
 * Lets the user choose a background image file plus a stretch mode and a position, each picked
 * from a combo box filled with localized strings for fixed resource keys. The constructor only
 * stores the starting path and indices. buildDialog fills the combos, selects those indices, wires
 * the browse button to a file dialog that is created on first use, and lays out the form. Pressing
 * button 0 accepts the typed path only if the file exists and has an image extension.
 * getSelectedPath then combines that path with the current combo selections into a
 * BackgroundImageSpec.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class BackgroundImageEditDialog extends VueBasicDialog {

	
	private CTextField pathField = GUIFactory.createTextField();
	private CButton browseButton = GUIFactory.createButton();
	private CComboBox stretchCombo = GUIFactory.createComboBox();
	private CComboBox positionCombo = GUIFactory.createComboBox();
	private String imagePath;
	/**
	 * Index into stretchKeys, so it must be in the range 0 to 3; it is applied only when
	 * fillStretchItems runs.
	 */
	private int stretchIndex;
	/**
	 * Index into positionKeys, in the range 0 to 8, applied in fillPositionItems.
	 */
	private int positionIndex;
	
	FileDialog fileDialog = null;
	Profile profile = null;
	
	/**
	 * The array order defines the stretch integer used by the constructor and by
	 * BackgroundImageSpec: 0 is none and 3 is uniform-to-fill.
	 */
	private String[] stretchKeys = new String[] { "3D_BACKGROUND_STRETCH_NONE", "3D_BACKGROUND_STRETCH_FILL",
		"3D_BACKGROUND_STRETCH_UNIFORM", "3D_BACKGROUND_STRETCH_UNIFORM_TO_FILL"};
	/**
	 * Nine positions in row-by-row 3x3 order, so index 4 is center and 8 is bottom-right.
	 */
	private String[] positionKeys = new String[] {"3D_BACKGROUND_POS_TOP_LEFT", "3D_BACKGROUND_POS_TOP", "3D_BACKGROUND_POS_TOP_RIGHT",
		"3D_BACKGROUND_POS_LEFT", "3D_BACKGROUND_POS_CENTER", "3D_BACKGROUND_POS_RIGHT", "3D_BACKGROUND_POS_BOTTOM_LEFT",
		"3D_BACKGROUND_POS_BOTTOM", "3D_BACKGROUND_POS_BOTTOM_RIGHT"};
	
	public BackgroundImageEditDialog(Window window, String path, int stretch, int position) {
		super(window, "BACKGROUND_IMAGE");
		profile = getFrame().getProfile();
		this.imagePath = path;

		pathField.setText(path);
		pathField.setColumns(25);
		browseButton.setText("...");
		// Keeps whatever height the button currently reports and forces only the width to 30.
		browseButton.setPreferredSize(new Dimension(30, (int) browseButton.getSize().getHeight()));
		stretchIndex = stretch;
		positionIndex = position;
		
	}

	/** {@inheritDoc} */
	@Override
	public void buildDialog() {
		super.buildDialog();
		
		// The combos are filled here rather than in the constructor, so the stored indices are
		// selected only after the items exist.
		fillStretchItems();
		fillPositionItems();

		CLabel pathLabel = buildLabel("IMAGE_FILE");
		CLabel stretchLabel = buildLabel("STRETCH_TYPE");
		CLabel positionLabel = buildLabel("POSITION_IN_BACKGROUND");
		
		browseButton.addActionListener(new ActionListener() {
		      @Override
		      public void actionPerformed(ActionEvent evt) {
			  			  
		    	  ensureFileDialog();

		          String key = "LASTOPENPATH";
		          // The last browsed folder is kept in the profile under Options/LASTOPENPATH; on
		          // first use the empty default is passed to the file dialog.
		          String currFolder = profile.getString("Options", key, "");
		    	  
		    	  fileDialog.setDirectory(currFolder);
			      fileDialog.show();
			      // A null file means the user cancelled, so neither the path field nor the
			      // remembered folder changes.
			      if (fileDialog.getFile() == null) {
					return;
			      }
			      profile.addString("Options", key,
							       fileDialog.getDirectory());
			      
			      pathField.setText(fileDialog.getDirectory() + fileDialog.getFile());
		      }
		    });

		// Components are added in groups of three (label, field, extra), and the hidden button
		// fills the third slot of the stretch row.
		CPanel panel = GUIFactory.createPanel(new StackLayout(3, 4, 4, 6));

		// Path
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
		panel.add((Component) pathLabel);
		panel.add((Component) pathField);
		panel.add((Component) browseButton);

		// Stretch
		panel.add((Component) stretchLabel);
		panel.add((Component) stretchCombo);
		
		// add an empty button for layout horizontal spacing filler
		CButton emptyButton = GUIFactory.createButton();
		emptyButton.setVisible(false);
		emptyButton.setEnabled(false);
		panel.add((Component) emptyButton);
		
		// position
		panel.add((Component) positionLabel);
		panel.add((Component) positionCombo);
		
		// Only the height is forced to 22; each component keeps its preferred width.
		normalizeFieldHeights();	
		addToCenter(panel);
	}
	
	
	private void normalizeFieldHeights() {
		
		CComponent[] comps = { this.pathField, this.stretchCombo, this.positionCombo };
		for (int i=0; i < comps.length; ++i) {
			Dimension d = comps[i].getPreferredSize();
			d.height = 22;
			comps[i].setPreferredSize(d);
		}
	}
	
	
	
	private void fillStretchItems() {
		  for (int i = 0; i < stretchKeys.length; i++) {
			  stretchCombo.addItem(getResource(stretchKeys[i]));
		  }
		  stretchCombo.setSelectedIndex(stretchIndex);
	}
	
	private void fillPositionItems() {
		
		for (int i = 0; i < positionKeys.length; i++) {
			positionCombo.addItem(getResource(positionKeys[i]));
			   
		}
		positionCombo.setSelectedIndex(positionIndex);
	}

	/** {@inheritDoc} */
	@Override
	public void buttonAction(int which) {
		
		// Button 0 validates and accepts, 1 closes with a false result, and 2 opens help.
		switch (which) {
		case 0:
			// check file existence and extension
			if(isValidImageFile(pathField.getText())) {
				// imagePath changes only here; an invalid path leaves the dialog open after the
				// warning.
				imagePath = pathField.getText();
				setResult(true);
				close();
			}
			break;
		case 1:
			  setResult(false);
			  close();
			break;
		case 2:
			getFrame().help();
			break;
		default:
			break;
		}		
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		super.close();
	}

	public BackgroundImageSpec getSelectedPath() {
		// The combo indices are read live at call time, while the path is the last accepted one,
		// so after button 1 it is still the constructor's path.
		return new BackgroundImageSpec(imagePath, stretchCombo.getSelectedIndex(), positionCombo.getSelectedIndex());
	}
	
	private void ensureFileDialog()
	{
		// One FileDialog is created and reused for every browse click.
		if (fileDialog != null)
			return;
		
		String title = Resources.nextPart(Resources.loadStringBuffer("SELECT_BACKGROUND_IMAGE", "VueDialog"));
		fileDialog = new FileDialog(this, title, FileDialog.LOAD);
		fileDialog.setModal(true);
	}
	
	private boolean isValidImageFile(String path) {
		// The existence check runs first, then a case-insensitive extension check: "pic.JPG"
		// passes and "pic.gif" fails.
		boolean isValid = new File(path).exists();
		if(isValid) {
			String patthLower = path.toLowerCase();
			if(!patthLower.endsWith(".bmp") && !patthLower.endsWith(".jpeg") && !patthLower.endsWith(".jpg")
					&& !patthLower.endsWith(".png")) { // neither formats
				isValid = false;
			}
		}
		// One warning covers both failures, a missing file and a wrong extension.
		if(!isValid) {
			showWarning(getResource("ERROR_INVALID_BACKGROUND_IMAGE"));
		}		
		return isValid;
	}
	
	/*********************** Helper Classes *****************************/
	
	public static class BackgroundImageSpec
	{
		/**
		 * A plain mutable holder; stretch and position are indices into the dialog's stretchKeys
		 * and positionKeys arrays.
		 */
		private String path;
		private int stretch;
		private int position;
	
		public BackgroundImageSpec(String path, int stretch, int position)
		{
			this.path = path;
			this.stretch = stretch;
			this.position = position;
		}
	
		public void setPath(String path)
		{
			this.path = path;
		}
	
		public String getPath()
		{
			return path;
		}
	
		public void setStretch(int stretch)
		{
			this.stretch = stretch;
		}
	
		public int getStretch()
		{
			return stretch;
		}
	
		public void setPosition(int position)
		{
			this.position = position;
		}
	
		public int getPosition()
		{
			return position;
		}
	}

}

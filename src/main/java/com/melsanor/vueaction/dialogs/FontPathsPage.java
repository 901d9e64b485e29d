package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;

/**
 * FontPathsPage extends XRefPathsPage and is used to create the tab for the
 * configurable font paths.
 */
public class FontPathsPage extends XRefPathsPage {
    
	/**
     * Constructor: Creates a new FontPathsPage Object with the controls.
     * @param dialog VueBasicDialog
     */
	public FontPathsPage(VueBasicDialog dialog) {
        super(dialog);
    }
    
    /**
     * This method returns the fontPaths String object from the Configuration
     * @param configuration Configuration
     * @return String returns a string containing the font paths
     */
    @Override
    protected String readPaths(Configuration configuration) {
        return configuration.getFontPaths();
    }
    
    /** This method sets the font paths in the Configuration
     * @param configuration Configuration
     * @param pathsConfigString String
     */
    @Override
    protected void writePaths(Configuration configuration, String pathsConfigString) {
        configuration.setFontPaths(pathsConfigString);
    }
    
    /** This method returns the title of this page
     * @return String returns the fontPaths title
     */
    @Override
    public String getTitle() {
        return getResource("GENERAL-FONTPATHS");
    }
    
    /** This method returns the name of the page.
     * @return String The name of this page
     */
    @Override
    public String getName() {
        return getResource("FONT_PATHS");
    }
    
    /** This method returns the font paths label
     * @return String The Font Paths Label
     */
    @Override
    protected String getPathsLabel() {
        return getResource("FONT_PATHS");
    }
}

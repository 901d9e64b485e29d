package com.melsanor.designer;

import javax.swing.SwingUtilities;

/**
 * The application class of IntellistampDesigner.
 */
public class IntellistampDesigner
{
	/** Keep a local copy of the resource map in the application */
	static final ResourceMap m_resource = new ResourceMap( "designer" );

	
	/**
	 * @return The resource map for the application
	 */
	public static ResourceMap getResourceMap()
	{
		return m_resource;
	}
	

    /**
     * Main entry point.
     *
     * @param args
     *            the command line arguments
     */
    public static void main( String[] args )
    {
		// The view is created and shown on the event dispatch thread, as Swing requires for
		// component creation.
		SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					IntellistampDesignerView view = new IntellistampDesignerView( "Intellistamp Designer" );
					view.pack();
					view.show();
				}
			} );
    }
}

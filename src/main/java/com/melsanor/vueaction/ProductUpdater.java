package com.melsanor.vueaction;

import com.melsanor.dialogs.ProgressDialogController;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.TempFileUtil;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class provides functionality to upgrade / update AutoVue
 */
public class ProductUpdater
{
	/**
	 * One release entry from the update XML. platform is -1 when the XML names a platform other
	 * than windows_x86 or linux_x86.
	 */
	class UpdateInfo
	{
	    public static final int MAJOR_RELEASE   = 0;
	    public static final int SERVICE_PACK    = 1;

	    public static final int PLATFORM_WINDOWS_X86 = 0;
	    public static final int PLATFORM_WINDOWS_X64 = 1;
	    public static final int PLATFORM_LINUX_X86   = 2;
	    public static final int PLATFORM_LINUX_X64   = 3;

	    public String version;  // 18.1.1
	    public int    releaseType; // MAJOR_RELEASE or SERVICE_PACK
		public int    platform;    // PLATFORM_WINDOWS_X86 etc
		public String url;         // download URL for the release
	}

	class UpdateXmlHandler extends DefaultHandler
	{
		private static final String TAG_MAJOR_RELEASE = "MajorRelease";
		private static final String TAG_SERVICE_PACK  = "ServicePack";
		private static final String ATTR_PLATFORM     = "platform";
		private static final String ATTR_VERSION      = "version";
		private static final String ATTR_URL          = "url";
		private static final String PLATFORM_WINDOWS_X86   = "windows_x86";
		private static final String PLATFORM_LINUX_X86     = "linux_x86";

		ProductUpdater owner = null;

		public UpdateXmlHandler(ProductUpdater updater)
		{
			super();

	        owner = updater;
		}

		public void startElement( java.lang.String uri,
								  java.lang.String localName,
								  java.lang.String qName,
								  Attributes attributes ) throws SAXException
		{
			// Tag names are matched case-insensitively, and all other elements are ignored.
			if (qName.equalsIgnoreCase(TAG_MAJOR_RELEASE) ||
			    qName.equalsIgnoreCase(TAG_SERVICE_PACK))
			{
				UpdateInfo pi = new UpdateInfo();

				// determine the type of the release
				if (qName.equalsIgnoreCase(TAG_MAJOR_RELEASE))
					pi.releaseType = UpdateInfo.MAJOR_RELEASE;
				else
				if (qName.equalsIgnoreCase(TAG_SERVICE_PACK))
					pi.releaseType = UpdateInfo.SERVICE_PACK;

	            // figure out the platform
				String platform = attributes.getValue( ATTR_PLATFORM );
				// Only windows_x86 and linux_x86 are recognised. Anything else, including a
				// missing attribute, gives -1, which addIfPlatformMatches never keeps.
				if (PLATFORM_WINDOWS_X86.equalsIgnoreCase(platform))
					pi.platform = UpdateInfo.PLATFORM_WINDOWS_X86;
				else
				if (PLATFORM_LINUX_X86.equalsIgnoreCase(platform))
					pi.platform = UpdateInfo.PLATFORM_LINUX_X86;
				else
					pi.platform = -1;

				// get the version
				pi.version = attributes.getValue( ATTR_VERSION );

				// A missing version or url attribute leaves the field null.
				pi.url = attributes.getValue( ATTR_URL );

			    owner.addIfPlatformMatches(pi);
			}
		}
	}

	private VueFrame frame = null;
    private Vector   entries = new Vector();
    private int      platform;

    private VueFrame getFrame()
    {
        return frame;
    }

    private VueBean getActiveVueBean()
    {
        return frame.getActiveVueBean();
    }

	private static final int BUFFER_SIZE = 128 * 1024;

	/**
	 * Copies until read reports end of stream (-1) or zero bytes, and returns the number of bytes
	 * written.
	 */
	private static final int copyStream( InputStream is, OutputStream os) throws IOException
	{
		int totalBytesCopied = 0;
		int bytesCopied = 0;

		do
		{
			bytesCopied = copyChunk( is, os, BUFFER_SIZE );

			if (bytesCopied > 0)
				totalBytesCopied += bytesCopied;

		} while (bytesCopied > 0);

		return totalBytesCopied;
	}

	private static final int copyChunk( InputStream is, OutputStream os, int size ) throws IOException
	{
		byte[] buffer = new byte[size];
		int bytesCopied = 0;

	    bytesCopied = is.read(buffer);

	    if (bytesCopied > 0)
	   	    os.write(buffer, 0, bytesCopied);

	    return bytesCopied;
	}

    // returns TRUE if version1 is older than version2
    private boolean isOlderVersion(String version1, String version2)
    {
    	try
    	{
	  		String[] ver1N = StringUtil.splitOnDelimiter( version1, "." ); // split the version string into parts
	  		String[] ver2N = StringUtil.splitOnDelimiter( version2, "." );

	  		// check the major, minor and service pack portions of the revision number
	  		for (int part = 0; part < 3; part++)
	  		{
	  			int ver1Part = Integer.parseInt(ver1N[part]);
	  			int ver2Part = Integer.parseInt(ver2N[part]);
	  			if (ver1Part != ver2Part)
	  				return ver1Part < ver2Part;
	  		}
			return false;
    	}
    	catch( Exception exc )
    	{
			Messages.error("Error parsing version strings: " + version1 + " vs " + version2, exc);
    		return true; // have to assume the version1 is older
    	}
    }

    // add the entry to the list if it applies to the current platform
	private void addIfPlatformMatches( UpdateInfo info )
	{
		// Entries for other platforms are dropped here, so the platform check in findEntry only
		// repeats this filter.
		if (info.platform == platform)
			entries.add( info );
	}

	// Adds the major release and service pack entries of the current platform
	// that are newer than the installed version (or all of them if no version
	// is installed) to the list for download/install.
	private boolean collectUpdates( String installedVersion, Vector resultInfo )
	{
		// The major release is added before the service pack. Callers rely on that order:
		// upgradeStandalone takes element 0 and installStandalone runs them in sequence.
		// installedVersion must not be null.
		UpdateInfo majorInfo = findEntry( UpdateInfo.MAJOR_RELEASE );
		if (majorInfo!=null)
		{
		    // if installed version is blank or out of date
		    if (installedVersion.length() == 0 ||
		        isOlderVersion(installedVersion, majorInfo.version) == true)
				resultInfo.add( majorInfo );
		}

		UpdateInfo spInfo = findEntry( UpdateInfo.SERVICE_PACK );
	    if (spInfo!=null)
	    {
		    // if installed version is blank or out of date
		    if (installedVersion.length() == 0 ||
		        isOlderVersion(installedVersion, spInfo.version) == true)
				resultInfo.add( spInfo );
	    }

		return (resultInfo.size() > 0);
	}

	private UpdateInfo findEntry( int releaseType )
	{
		// The first matching entry wins, and later entries of the same type in the XML are
		// ignored.
		for (int index=0; index < entries.size(); index++)
		{
			UpdateInfo info = (UpdateInfo) entries.elementAt(index);

			if (info.platform == platform && info.releaseType == releaseType)
				return info;
		}

		return null;
	}

	/**
	 * Detect if we are running on Linux
	 */
	public static boolean isLinux()
	{
		String osName = JavaVendor.getOSName();

		if (osName.toLowerCase().indexOf( "linux" ) != -1)
			return true;
	    else
	    	return false;
	}

	/**
	 * Detects if we are running on an x64 platform
	 */
	public static boolean isX64Platform()
	{
		String osArch = JavaVendor.getOSArch();

		// Linux is always reported as non-x64. Elsewhere any architecture other than x86 counts as
		// x64.
		if (isLinux())
			return false;
 		else
        if (!osArch.equalsIgnoreCase( "x86"))
        	return true;
		else
    	    return false;
	}

	/**
	 * Constructor
	 */
	public ProductUpdater( VueFrame vueFrame )
	{
		frame = vueFrame;
		String url = loadUpdateUrl();
		// The result is not checked. On failure the entries stay empty and collectUpdates finds
		// nothing.
		loadUpdateXml( url );
	}

    /**
     * load the URL of the product update XML
     * @return url
     */
    private String loadUpdateUrl()
    {
 		String url;
 		// The heavy version reads the URL from the offline config profile, otherwise it comes from
 		// the frame's profile. An empty result makes new URL throw in loadUpdateXml, which logs it
 		// and leaves no entries.
 		if (getFrame().isHeavyVersion())
 		{
    	     Profile filesProfile = OfflineFileManager.loadConfigProfile();

 	         url = filesProfile.getString("WORK OFFLINE", "UPDATE_XML_URL", "");
 		}
 		else
 	        url = getFrame().getProfile().getString("Update", "XML_URL", "");

		 return url;
    }

	/**
	 * Downloads and parses the product update XML for the current platform
	 */
	private boolean loadUpdateXml( String url )
	{
		// Linux is always treated as x86, matching the linux_x86 entries the handler accepts.
		if (isLinux())
			platform = UpdateInfo.PLATFORM_LINUX_X86;
		else
		if (isX64Platform())
			platform = UpdateInfo.PLATFORM_WINDOWS_X64;
		else
		    platform = UpdateInfo.PLATFORM_WINDOWS_X86;

		Messages.debugMsg( "ProductUpdater determined platform to be " + platformName(platform));

        // A fixed temp file name, overwritten by each download.
        File xmlFile = new File(TempFileUtil.getTempDir() + File.separator + "autovueupdate.xml");

		try
		{
			Messages.debugMsg( "ProductUpdater downloading product update XML " + xmlFile.getAbsolutePath() + " from " + url );
          	URL updatexml = new URL(url);
            URLConnection ucon = updatexml.openConnection();
            ucon.setUseCaches(false);

            // Set the output file
            BufferedInputStream downloadIS = new BufferedInputStream(ucon.getInputStream(), BUFFER_SIZE);
            BufferedOutputStream  downloadOS = new BufferedOutputStream(new FileOutputStream(xmlFile), BUFFER_SIZE);

			// copy the XML file
			copyStream( downloadIS, downloadOS );

			// flush the buffers
			downloadIS.close();
		    downloadOS.flush();
		    downloadOS.close();
		}
		catch( Exception exc )
		{
		 	Messages.error( "Error downloading product update XML from " + url, exc );
			return false;
		}

		try
		{
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// do not resolve external entities of the downloaded file
			xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			xr.setContentHandler( new UpdateXmlHandler( this ));

			xr.parse( xmlFile.getAbsolutePath() );
			return true;
		}
		catch( Exception exc )
		{
		 	Messages.error( "Error parsing product update XML", exc );
			return false;
		}
	}

	private String getInstalledVersion()
	{
		String installedVersion = "";

    	Profile filesProfile = OfflineFileManager.loadConfigProfile();
    	if (filesProfile!=null)
	    		installedVersion = filesProfile.getString("WORK OFFLINE", "installVer", "");

        return installedVersion;
	}

	private boolean downloadInstaller( String url, String extraParms, boolean wait )
	{
		ProgressDialogController dlg = null;

		try
		{
			URL updateUrl = new URL(url);
			String installerName = "jInstall.exe";

			if (isLinux())
				installerName = "jInstall_lin.bin";

			File setupExe = new File(TempFileUtil.getTempDir() + File.separator + installerName);

			Messages.debugMsg( "ProductUpdater downloading AutoVue Standalone installer " + setupExe.getAbsolutePath() + " from " + url );

            URLConnection ucon = updateUrl.openConnection();
			ucon.setUseCaches(false);

            // getContentLength is -1 when unknown. Integer division turns that, and any file under
            // 1 MB, into a range of 0. A 300 MB file gives 0..300.
            int fileSize = ucon.getContentLength() / (1024 * 1024); //in MB

            dlg = new ProgressDialogController( getFrame(), "MSG_DOWNLOADING" );
            dlg.setMinMax( 0, fileSize);
			dlg.start();  // show the progress dialog

			// Set the output file
            BufferedInputStream downloadIS = new BufferedInputStream(ucon.getInputStream(), BUFFER_SIZE);
            BufferedOutputStream  downloadOS = new BufferedOutputStream(new FileOutputStream(setupExe), BUFFER_SIZE);

            int bytesCopied = 0;
            int totalBytesCopied = 0;
            boolean success = true;

			do
			{
				bytesCopied = copyChunk( downloadIS, downloadOS, BUFFER_SIZE );

				if (bytesCopied > 0)
				{
	        	    totalBytesCopied += bytesCopied;
	        	    // Cancel is checked only after a chunk arrives. It stops the copy and skips
	        	    // running the installer.
	        	    if (dlg.isCanceled())
	        	    {
	        	    	success = false;
	        	    	break;
	        	    }
	        	    // Progress is in whole MB to match the range set above.
	        	    dlg.setProgress(totalBytesCopied / (1024 * 1024));
				}

			} while (bytesCopied > 0);

			// flush the buffers
			downloadIS.close();
		    downloadOS.flush();
		    downloadOS.close();

			// close the progress dialog
			dlg.end();
			// Nulled so the finally block does not end the dialog a second time.
			dlg = null;

		    if (success)
		    {
				if (isLinux())
				{
	                String cmdStr = "chmod 755 " + setupExe;
	    			Messages.debugMsg( "ProductUpdater exec '" + cmdStr + "'" );

	    		    // The downloaded file has no execute permission on Linux until this runs, and
	    		    // waitFor makes sure it is set before exec.
	    		    Process process = Runtime.getRuntime().exec(new String[] { "chmod", "755", setupExe.getAbsolutePath() });
	    		    process.waitFor();
				}

                String cmdStr = setupExe + " " + extraParms;
    			Messages.debugMsg( "ProductUpdater exec '" + cmdStr + "'" );

			    // execute the installer
			    Process process = Runtime.getRuntime().exec( new String[] { setupExe.getAbsolutePath(), extraParms } );

			    if (wait)
			       process.waitFor(); // wait for it to complete if so instructed
		    }

            // Only deleted after waiting, so a non-waiting call leaves the installer in the temp
            // directory.
            if (wait)
		       setupExe.delete(); // if we waited for the setup to complete delete the installer

			return true;
		}
		catch( Exception exc )
		{
			Messages.error( "Cannot download and execute installer", exc );
			return false;
		}
		finally
		{
			if (dlg != null)
			{
				dlg.end();
				dlg = null;
			}
		}
	}

	/** This method upgrades the standalone to the latest version.
	 *
	 * RETURNS
	 *    FALSE - user chose not to upgrade, or the installer could not be downloaded and executed
	 *    TRUE  - otherwise
	 */
	public boolean upgradeStandalone( )
	{
		String installedVersion = getInstalledVersion();
		Vector updateInfo = new Vector();

		// check for upgrade/service pack
		if (collectUpdates( installedVersion, updateInfo ))
		{
		    // ask the user if they want to continue
		    String title = Resources.loadDialogString("WARNING");
		    String question = Resources.loadDialogString("MSG_UPGRADESTANDALONE");

		    int result = GUIFactory.createOptionPane().showConfirmDialog(getFrame(), question,
		                                     title, JOptionPane.OK_CANCEL_OPTION);

		    // On OK only the first collected entry is run: the major release if one is newer,
		    // otherwise the service pack.
		    if (result != JOptionPane.OK_OPTION)
		    	return false;

		    // do not wait for the upgrade installer to complete
		    if (!downloadInstaller( ((UpdateInfo)updateInfo.elementAt(0)).url, "-DHEAVY=1", false ))
		    {
		    	// display an error message and return
		        String error = Resources.loadDialogString("ERROR_CONNECT_TO_SERVER_UPGRADE_FAIL");
		        String errorTitle = Resources.loadDialogString("ERROR");
				GUIFactory.createOptionPane().showMessageDialog( getFrame(), error, errorTitle, JOptionPane.ERROR_MESSAGE);
		    	return false;
		    }

		    // close the Viewer after we return from this event handler
		    GUIFactory.createUtilities().invokeLater(new Runnable()
			{
		        // When there is a parent frame nothing is destroyed.
		        public void run()
		        {
		        	// HEAVY mode - need to quit the app
		            if(getFrame().getParentFrame()==null) //need stand alone app exit
		    			getFrame().getApp().destroy( true ); // force the destruction
		        }
			});
		}

		return true;
	}

	public boolean installStandalone()
	{
		String installedVersion = getInstalledVersion();
		Vector updateInfo = new Vector();

		// check for install/major release/service pack
		if (collectUpdates( installedVersion, updateInfo ))
		{
		    // ask the user if they want to continue
		    String title = Resources.loadDialogString("WARNING");
		    String question = Resources.loadDialogString("MSG_INSTALLSTANDALONE");

		    int result = GUIFactory.createOptionPane().showConfirmDialog(getFrame(), question,
		                                     title, JOptionPane.OK_CANCEL_OPTION);

		    if (result != JOptionPane.OK_OPTION)
		    	return false;

			// download and execute the collected installers/service packs in order
		    for (int index=0; index < updateInfo.size(); index++)
		    {
				// Each installer is awaited before the next starts, so the major release is
				// installed before the service pack. The loop stops at the first failed download.
				UpdateInfo pi = (UpdateInfo) updateInfo.elementAt( index );

				if (pi != null)
					if (!downloadInstaller( pi.url, "-DHEAVY=1", true ))
						return true;
		    }
	    }
	    else
	    if (installedVersion.length() == 0)
	    {
		    // Reached only when nothing was collected and no version is installed. An installed,
		    // current version falls through to return true.
		    String title = Resources.loadDialogString("ERROR");
		    String question = Resources.loadDialogString("MSG_STANDALONENOTAVAILABLE");

		    GUIFactory.createOptionPane().showMessageDialog(getFrame(), question, title, JOptionPane.PLAIN_MESSAGE);
		    return false;
	    }

		return true;
	}

	// for debugging purposes
	private static String platformName( int platform )
	{
		// Used only in the debug log.
		switch ( platform )
		{
			case UpdateInfo.PLATFORM_LINUX_X86   : return "Linux(x86)";
			case UpdateInfo.PLATFORM_LINUX_X64   : return "Linux(x64)";
			case UpdateInfo.PLATFORM_WINDOWS_X86 : return "Windows(x86)";
			case UpdateInfo.PLATFORM_WINDOWS_X64 : return "Windows(x64)";
		}

		return "Uknown";
	}
}

package com.melsanor.jvueserver;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.markupbean.convert.ConvertedSettings;
import com.melsanor.markupbean.convert.HeaderReader;
import com.melsanor.vuelink.util.SectionPropertiesFile;
import com.melsanor.util.SystemFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * MarkupManager used by dataSource to handle all markup related requests
 */

class MarkupManager
{
	private static final int MARKUP_MAGIC_NUMBER = 0x940413AD;

	private static final String MARKUP_DATABASE_FILE_NAME = "markups.map";
	private static final String MARKUP_KEY_PREFIX = "Markup";
	private static final String LIST_SEPARATOR = ",";

	private static final String PERMISSION_DENIED_MESSAGE = "PERM AUTHOR DENIED";

	private static final String GUI_TYPE_PROPERTY = "jvueserver.markup.nativegui.type";
	private static final int USER_NAME_GUI_FLAG = 0x0001;
	private static final int DATE_GUI_FLAG      = 0x0002;
	private static final int MARKUP_INFO_GUI_FLAG = 4;

	private static final String[] FILE_PROPERTY_NAMES = { "CSI_DocName", "CSI_DocAuthor",
															"CSI_DocDateLastModified" };
	private static final String[] MARKUP_INFO_NAMES = { "USER", "DEPARTEMENT", "COMPANY",
														"LOCATION", "TELEPHONE" };
	private static final String LOCAL_MARKUP_DIR_NAME = "avred";

	private File markupDir = null;
	private VCETConnection connection = null;
	private SymbolManager symbolManager = null;
	private JVueSettings settings = null;

	MarkupManager(VCETConnection connection,  JVueSettings settings) throws VueRemoteException
	{
		super();
		if(connection == null)
		{
			throw new IllegalArgumentException("Null connection, can not initiate markup manager");
		}

		this.connection = connection;
		String dir = settings.getMarkupsDir();
		if(dir == null || dir.trim().length() < 1)
		{
			throw new IllegalArgumentException("Empty or null markup directory specified" + dir + ".");
		}
		File file = new File(dir);
		if(!file.exists())
		{
			if(!file.mkdirs())
			{
				//Cant create directory
				throw new IllegalArgumentException("Unable to create markup directory.");
			}
		}
		else
		{
			if(!file.isDirectory())
			{
				//Cant use since not a directory
				throw new IllegalArgumentException("markup directory points to a file.");
			}
		}

		markupDir = file;
		symbolManager = new SymbolManager(settings.getSymbolDir());
		this.settings = settings;
	}

	/**
	 * get the jvueserver logger instance
	 */
	static JVueLogger getLogger()
	{
		return DataSource.getLogger();
	}

	/**
	 * get the symbol manager instance
	 */
	SymbolManager getSymbolManager()
	{
		return symbolManager;
	}

	/**
	 * get the markup directory
	 */
	private final File getMarkupDir()
	{
		return markupDir;
	}

	/**
	 * get the property specifying the markup directory
	 */
	private final String getMarkupDirName()
	{
		File file = getMarkupDir();
		return file.getAbsolutePath();
	}

	/**
	 * get public viewer GUI type property
	 */
	private final int getGUIType()
	{
		int iType = connection.getSettings().getIntegerProperty(GUI_TYPE_PROPERTY, 0x0000);
		return iType;
	}

	/**
	 * result whether user name appears in public viewer GUI type property
	 */
	private final boolean isUserNameInDisplayGUI()
	{
		if((getGUIType() & USER_NAME_GUI_FLAG) != 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * result whether date appears in public viewer GUI type property
	 */
	private final boolean isDateInDisplayGUI()
	{
		if((getGUIType() & DATE_GUI_FLAG) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * result whether markup info appears in public viewer GUI type property
	 */
	private final boolean isMarkupInfoInDisplayGUI()
	{
		if((getGUIType() & MARKUP_INFO_GUI_FLAG) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The db file.
	 */
	private final File getMarkupDatabaseFile()
	{
		File file = new File(getMarkupDir(), MARKUP_DATABASE_FILE_NAME);
		if(file.exists())
		{
			//In case someone created a directory with the same name,
			//to break the server
			if(!file.isFile())
			{
				throw new IllegalArgumentException("Markup database file is not a file");
			}
		}
		else
		{
			try
			{
				FileOutputStream stream = new FileOutputStream(file);
				stream.close();
			}
			catch(IOException e)
			{
				getLogger().error("MarkupManager: " + "IOException while creating markup database file", e);
			}
		}
		return file;
	}

	/**
	 * The database as a section properties file.
	 * This avoids having to make a section properties file subclass
	 */
	private final SectionPropertiesFile getDatabase()
	{
		try
		{
			SectionPropertiesFile database = new SectionPropertiesFile(true);
			File file = getMarkupDatabaseFile();

			FileInputStream stream = new FileInputStream(file);
			InputStreamReader reader;
			reader = new InputStreamReader(stream, "UTF8");
			database.load(reader);
			reader.close();
			return database;
		}
		catch(Throwable t)
		{
			getLogger().error("MarkupManager: " + "Failed to read cache database", t);
			return null;
		}
	}

	/**
	 * Saves the database.
	 */
	private final boolean saveDatabase(SectionPropertiesFile database)
	{
		try
		{
			File file = getMarkupDatabaseFile();
			FileOutputStream stream = new FileOutputStream(file);
			OutputStreamWriter writer;
			writer = new OutputStreamWriter(stream, "UTF8");
			database.save(writer, null);
			writer.close();
			return true;
		}
		catch(Throwable t)
		{
			getLogger().error("MarkupManager: " + "Failed to read cache database", t);
			return false;
		}
	}

	/**
	 * Retrieve the session manager
	 */
	private final SessionManager getSessionManager()
	{
		return connection.getSessionManager();
	}

	/**
	 * get the markup permissions
	 */
	private final String getPermissions() throws VueRemoteException
	{
		return connection.getSettings().getMarkupsPermissions();
	}

	/**
	 * get GUI display options.
	 */
	private Property getMarkupDisplayOptionsGUI()
	{
		Property[] children =
		{
			new Property("AllowNew", "true"),
		};
		return new Property("DisplayOptions", children);
	}

	/**
	 * get GUI: which markup information to be displayed
	 */
	private Property getMarkupLoadGUI()
	{
		Vector properties = new Vector();
		properties.addElement(new Property(FILE_PROPERTY_NAMES[0], "12"));
		if(isUserNameInDisplayGUI())
		{
			properties.addElement(new Property(FILE_PROPERTY_NAMES[1], "10"));
		}
		if(isDateInDisplayGUI())
		{
			properties.addElement(new Property(FILE_PROPERTY_NAMES[2], "12"));
		}
		if(isMarkupInfoInDisplayGUI())
		{
			properties.addElement(new Property(MARKUP_INFO_NAMES[0], "10"));
			properties.addElement(new Property(MARKUP_INFO_NAMES[1], "10"));
			properties.addElement(new Property(MARKUP_INFO_NAMES[2], "10"));
			properties.addElement(new Property(MARKUP_INFO_NAMES[3], "10"));
			properties.addElement(new Property(MARKUP_INFO_NAMES[4], "10"));
		}
		Property[] children = new Property[properties.size()];
		properties.copyInto(children);
		return new Property("Display", children);
	}

	/**
	 *  get GUI for markup save dialog.
	 */
	private Property getMarkupSaveGUI()
	{
		return new Property("Edit", (Property[])null);
	}

	/**
	 * get GUI for markup Display.
	 */
	Property getMarkupGUI()
	{
		Property[] children =
		{
			getMarkupLoadGUI(),
			getMarkupSaveGUI(),
		};
		return new Property("GUI", children);
	}

	/**
	 *  get next stored string before LIST_SEPARATOR.
	 */
	public static final String nextPart(StringBuffer data)
	{
		if(data == null)
		{
			return null;
		}
		// Works on a copy because the buffer itself is rewritten in place below.
		String buffer = new String(data);
		String part = null;
		String remaining = null;
		int index = buffer.indexOf(LIST_SEPARATOR);
		if(index < 0)
		{
			part = buffer.trim();
			remaining = "";
		}
		else
		{
			part = buffer.substring(0, index).trim();
			remaining = buffer.substring(index+1);
		}
		// A blank field between separators comes back as null rather than "", so callers cannot
		// tell an empty field from a missing one.
		if(part != null && part.length() == 0)
		{
			part = null;
		}
		// Moves the unread rest to the front of the buffer and truncates, so the caller's buffer
		// now holds only the text after the first separator. Example: "a, b,c" returns "a" and
		// leaves " b,c".
		data.insert(0, remaining);
		data.setLength(remaining.length());
		return part;
	}

	/**
	 *  get a markup (Property) from a part.
	 */
	private Property getMarkupProperty(StringBuffer buffer, String markupFileName)
	{
		Property[] children = null;
		if(buffer != null)
		{
			Vector properties = new Vector();

			int index = 0;
			// Fields are mapped by position: first to CSI_DocName, second to CSI_DocAuthor, third
			// to CSI_DocDateLastModified. A null field still consumes its slot so later fields
			// keep their names.
			while(buffer.length() > 0 && index < FILE_PROPERTY_NAMES.length)
			{
				String fileProperty = nextPart(buffer);
				if(fileProperty != null)
				{
					properties.addElement(new Property(FILE_PROPERTY_NAMES[index], fileProperty));
				}
				index++;
			}
			if(isMarkupInfoInDisplayGUI())
			{
				try
				{
					ConvertedInputStream stream = new ConvertedInputStream(new FileInputStream(markupFileName));
					String[] markupInfo = null;
					try
					{
						markupInfo = readMarkupFileDescription(stream);
					}
					finally
					{
						stream.close();
					}
					// Descriptions are paired with MARKUP_INFO_NAMES by index; any beyond the five
					// names are dropped and null entries are skipped.
					for(int i=0; markupInfo != null && i<markupInfo.length && i<MARKUP_INFO_NAMES.length; i++)
					{
						if(markupInfo[i] != null)
						{
							properties.addElement(new Property(MARKUP_INFO_NAMES[i], markupInfo[i]));
						}
					}
				}
				catch(Throwable e)
				{
					getLogger().error("Error while reading markup file properties", e);
				}
			}

			children = new Property[properties.size()];
			properties.copyInto(children);
		}

		// With a null buffer the markup has no children at all, not even the description fields.
		return new Property(MARKUP_KEY_PREFIX, children);
	}

	/**
	 *  read a markup file descriptions.
	 *  The stream is not closed here.
	 */
	private String[] readMarkupFileDescription(ConvertedInputStream stream) throws IOException
	{
		String[] result = null;
		HeaderReader reader = new HeaderReader();
		ConvertedSettings settings = new ConvertedSettings();
		reader.readHeader(stream);
		// The info block must lie at or after the current read position, since the stream can only
		// skip forward.
		long skip = reader.getInfoOffset() - stream.getFilePointer();
		if(skip < 0)
		{
			throw new IOException("Markup : " + "Error in base info offset");
		}
		stream.skip(skip);
		settings.readFrom(stream, reader);
		result = settings.getDescriptions();
		return result;
	}

	/**
	 * get file name that appears in local database
	 */
	private final String getFileName(SessionID sessionId, DocID docId)
	{
		if(docId != null)
		{
			return docId.getOriginalUrl();
		}
		return null;
	}

	/**
	 * get markup list DOM
	 */
	public synchronized Property markupGetList(SessionID sessionId, DocID docId)
	{
		String fileName = getFileName(sessionId, docId);
		Vector properties = new Vector();
		if(fileName != null)
		{
			SectionPropertiesFile database = getDatabase();
			if(database != null)
			{
				Iterator keys = database.getKeys(fileName);

				StringBuffer buffer = new StringBuffer();
				// Each database value holds, in order, local copy path, displayed markup name,
				// user name and GMT date, joined by LIST_SEPARATOR. The first part is removed
				// here; getMarkupProperty gets the rest.
				while(keys != null && keys.hasNext())
				{
					Object key = keys.next();
					String data = database.getValue(fileName, key.toString());
					if(data != null && data.trim().length() > 0)
					{
						buffer.setLength(0);
						buffer.append(data);
						String localCopyName = nextPart(buffer);
						if(localCopyName != null)
						{
							properties.addElement(getMarkupProperty(buffer, localCopyName));
						}
					}
				}
			}
		}

		//return markup files found in the local markup directory too
		if(settings.isMarkupSaveLocal())
		{
			// fileName may be null here; getMarkupDirAndFilename then yields null and nothing
			// local is listed.
			String[] markupDirAndFilename = getMarkupDirAndFilename(fileName);
			if(markupDirAndFilename != null)
			{
				File dir = new File(markupDirAndFilename[0]);
				if(dir.exists() && dir.isDirectory())
				{
					//markup files in local dir start with the original file name up to and including its last .
					String markupFilePrefix = markupDirAndFilename[1];
					// A drawing name with no dot gives no prefix, so no local markups are listed
					// for it. Example: "part.dwg" keeps "part." and matches "part.red1".
					int extIndex = markupFilePrefix.lastIndexOf('.');
					if(extIndex != -1)
					{
						markupFilePrefix = markupFilePrefix.substring(0, extIndex + 1);

						File[] files = dir.listFiles();
						for(int i=0; files != null && i<files.length; i++)
						{
							String name = files[i].getName();
							if(name.startsWith(markupFilePrefix))
							{
								// An empty buffer yields no stored fields, so the name and date
								// come from the file itself.
								Property markupProperty = getMarkupProperty(new StringBuffer(),
									new File(dir, files[i].getName()).getAbsolutePath());
								markupProperty.addChildProperty(FILE_PROPERTY_NAMES[0], files[i].getName());
								markupProperty.addChildProperty(FILE_PROPERTY_NAMES[2],
									(new Date(files[i].lastModified())).toGMTString());
								properties.addElement(markupProperty);
							}
						}
					}
				}
			}
		}

		int size = properties.size();
		getLogger().debug("There are " + size + " markups");
		// One extra slot is reserved so the GUI description is always the last child, even when no
		// markups are found.
		Property[] children = new Property[size+1];
		properties.copyInto(children);
		children[size] = getMarkupGUI();

		Property property = new Property("CSI_Markups", children);

		//Print the property for debugging
		getLogger().debug("  " + property);
		return property;
	}

	/**
	 * get the local file name for a markup
	 */
	public synchronized String markupGetFile(SessionID sessionId, DocID docId, String markupName)
		throws VueRemoteException
	{
		String fileName = null;

		String drawingFileName = getFileName(sessionId, docId);
		if(drawingFileName != null)
		{
			SectionPropertiesFile database = getDatabase();
			if(database != null)
			{
				Iterator keys = database.getKeys(drawingFileName);

				//Get the markup
				String currentUser = getSessionManager().getSession(sessionId).getUserName();
				// permissionError always throws, so a blank user name ends the lookup here.
				if(currentUser == null || currentUser.trim().length() < 1)
				{
					permissionError(sessionId);
				}

				if(keys != null)
				{
					StringBuffer buffer = new StringBuffer();
					while(keys.hasNext())
					{
						Object key = keys.next();
						String data = database.getValue(drawingFileName, key.toString());
						if(data != null && data.trim().length() > 0)
						{
							buffer.setLength(0);
							buffer.append(data);
							String localCopyName = nextPart(buffer);
							String displayedFileName = nextPart(buffer);
							if(displayedFileName != null && displayedFileName.equals(markupName))
							{
								fileName = localCopyName;
								break;
							}
						}
					}
				}
			}
		}

		// When local saving is on, a readable file of that name in the local markup directory
		// takes precedence over any database match.
		if(settings.isMarkupSaveLocal())
		{
			String[] markupDirAndFilename = getMarkupDirAndFilename(drawingFileName);
			if(markupDirAndFilename != null)
			{
				File file = new File(markupDirAndFilename[0], markupName);
				// Rejects markup names that resolve outside the local directory, such as ones
				// containing "..".
				if(isInsideDir(new File(markupDirAndFilename[0]), file) && file.exists() && file.canRead())
				{
					fileName = file.getAbsolutePath();
				}
			}
		}

		return fileName;
	}

	/**
	 *  Set an error message in the session so that it will be returned to the
	 *  applet, and throw an exception, so that the call will not return
	 *  anything successful at the time of this version.
	 */
	private final void permissionError(SessionID sessionId) throws VueRemoteException
	{
		getSessionManager().setSessionLastError(sessionId, PERMISSION_DENIED_MESSAGE);
		throw new VueRemoteException(PERMISSION_DENIED_MESSAGE);
	}

	/**
	 * Removes the database entry only, for a package member.
	 */
	void removeDatabaseEntry(SessionID sessionId, DocID docId, String markupName)
	{
		SectionPropertiesFile database = getDatabase();
		if(database == null)
		{
			return;
		}

        String drawingFileName = getFileName(sessionId, docId);
        //If the drawing is in a package, for a new file that we did
        //not know about before, we do not have a session. Use the
        //absolutely unique file name to check if it already exists
		if(drawingFileName == null && docId.isPackageFile())
        {
			drawingFileName = docId.getOriginalUrl();
        }
        if(drawingFileName == null)
		{
			return;
		}

		Iterator keys = database.getKeys(drawingFileName);
		String filePath = null;
		String fileKey = null;
		if(keys != null)
		{
			StringBuffer buffer = new StringBuffer();

			while(keys.hasNext())
			{
				Object tempKey = keys.next();
				String key = tempKey.toString();
				if(key != null && key.startsWith(MARKUP_KEY_PREFIX))
				{
					String data = database.getValue(drawingFileName, key);
					if(data != null && data.trim().length() > 0)
					{
						buffer.setLength(0);
						buffer.append(data);
						String localFileName = nextPart(buffer);
						String remoteFileName = nextPart(buffer);
						if(remoteFileName != null && remoteFileName.equals(markupName))
						{
							filePath = localFileName;
							fileKey = key;
							break;
						}
					}
				}
			}
		}

		if(filePath != null)
		{
			// The markup file is deleted only after the entry is removed and the database saved,
			// so a failed save never leaves an entry pointing at a deleted file.
			if(database.removeValue(drawingFileName, fileKey) &&
					saveDatabase(database))
			{
				File file = new File(filePath);
				boolean deleted = file.delete();
				if(!deleted)
				{
					getLogger().debug("Could not remove a markup file after its database entry was removed");
				}
			}
			else
			{
				getLogger().debug("Could not remove existing markup from database");
			}
		}
	}

	/**
	 * get the local file name for a new markup
	 */
	public synchronized String markupSetFile(SessionID sessionId, DocID docId, String markupName)
		throws VueRemoteException
	{
		String result = null;
        String drawingFileName = getFileName(sessionId, docId);
        //If the drawing is in a package, for a new file that we did
        //not know about before, we do not have a session. Use the
        //absolutely unique file name to check if it already exists
		if(drawingFileName == null && docId.isPackageFile())
        {
			drawingFileName = docId.getOriginalUrl();
        }
		if(drawingFileName != null)
		{
			if(settings.isMarkupSaveLocal())
			{
				String[] markupDirAndFilename = getMarkupDirAndFilename(drawingFileName);
				// getMarkupDirAndFilename can return null, which leaves the result null.
				if(markupDirAndFilename == null)
				{
					return null;
				}
				File dir = new File(markupDirAndFilename[0]);
				if(!dir.exists())
				{
					// mkdir creates only the last level, so a missing parent directory leaves dir
					// null and the result null.
					if(!dir.mkdir())
					{
						dir = null;
					}
				}
				else if(!dir.isDirectory())
				{
					dir = null;
				}
				if(dir != null)
				{
					File file = new File(dir, markupName);
					if(isInsideDir(dir, file))
					{
						result = file.getAbsolutePath();
					}
				}
			}
			else
			{
				SectionPropertiesFile database = getDatabase();
				if(database == null)
				{
					return null;
				}

				Iterator keys = database.getKeys(drawingFileName);
				String currentUser = getSessionManager().getSession(sessionId).getUserName();
				if(currentUser == null || currentUser.trim().length() < 1)
				{
					permissionError(sessionId);
				}

				int maxIndex = 0;
				int index = 0;
				if(keys != null)
				{
					StringBuffer buffer = new StringBuffer();

					while(keys.hasNext())
					{
						Object tempKey = keys.next();
						String key = tempKey.toString();
						if(key != null && key.startsWith(MARKUP_KEY_PREFIX))
						{
							try
							{
								// Tracks the highest numeric suffix, such as "Markup7" giving 7,
								// so new entries get a key above every existing one. Keys with
								// non-numeric suffixes are skipped for numbering.
								index =
								Integer.parseInt(key.substring(MARKUP_KEY_PREFIX.length()));
								if(index > maxIndex)
								{
									maxIndex = index;
								}
							}
							catch(Exception e)
							{
								//Do not worry in case the DB has invalid keys
								//since we need them anyway.
							}


							String data = database.getValue(drawingFileName, key);
							if(data != null && data.trim().length() > 0)
							{
								buffer.setLength(0);
								buffer.append(data);
								String localFileName = nextPart(buffer);
								String remoteFileName = nextPart(buffer);
								if(remoteFileName != null && remoteFileName.equals(markupName))
								{
									String remoteUserName = nextPart(buffer);

									//Compare permissions here
									String permissions = getPermissions();
									// Permission value "0" lets any user reuse an existing markup;
									// otherwise only the user stored in the entry may. Any other
									// match throws.
									if(remoteUserName != null &&
										("0".equals(permissions) || remoteUserName.equals(currentUser)))
									{
										result = localFileName;
										break;
									}
									permissionError(sessionId);
								}
							}
						}
					}
				}

				if(result == null)
				{
					//There may be an entry in the database which may currently refer to
					//nothing (since the user may have deleted the cache or changed the markup
					//dir etc. So we may be overwriting that and allowing loss of data in
					//this rar scene.)

					File dir = getMarkupDir();

					int cnt;

					// The seed depends on the database contents; up to five "tmp" plus hex names
					// are tried before giving up with a null result.
					int hashCode = database.hashCode();
					Random random = new Random(hashCode);


					//Get a unique file name
					for(cnt = 0; cnt < 5; cnt++)
					{
						int random1 = random.nextInt();
						File path = new File(dir, "tmp" + Integer.toHexString(random1));
						if(!path.exists())
						{
							result = path.getAbsolutePath();
							break;
						}
					}
					if(result != null)
					{
						Date createdDate = new java.util.Date(System.currentTimeMillis());

						String value =
							result + LIST_SEPARATOR +
							markupName + LIST_SEPARATOR +
							currentUser + LIST_SEPARATOR +
							createdDate.toGMTString();
						//Add the entry under the index following the highest one

						maxIndex++;

						// The key is not advanced inside this loop, so all five passes test the
						// same key; the value is stored only if that key is free.
						for(cnt = 0; cnt < 5; cnt++)
						{
							String key = MARKUP_KEY_PREFIX + maxIndex;
							if(database.getValue(drawingFileName,key) == null)
							{
								database.putValue(drawingFileName,key,value);
								saveDatabase(database);
							}
						}
					}
					return result;
				}

				// index holds the suffix of the last key parsed, which is the matched entry only
				// when its suffix parsed as a number.
				String fileKeyValue = MARKUP_KEY_PREFIX + index;

				//At this stage, result refers to the existing local copy of the markup.
				Date createdDate = new java.util.Date(System.currentTimeMillis());

				// Rewrites the matched entry with the current user and date while keeping the same
				// local copy path.
				database.putValue(drawingFileName, fileKeyValue,
					result + LIST_SEPARATOR +
					markupName + LIST_SEPARATOR +
					currentUser + LIST_SEPARATOR +
					createdDate.toGMTString());
				saveDatabase(database);
			}
		}
		return result;
	}

	/**
	 * check if a file is CSI markup
	 */
	static boolean isCSIMarkup(String fileName)
	{
		try
		{
			ConvertedInputStream stream = new ConvertedInputStream(new FileInputStream(fileName));
			// Only the first four bytes are checked; unreadable or short files count as not
			// markup.
			int magicNumber = stream.readInt();
			stream.close();
			return magicNumber == MARKUP_MAGIC_NUMBER;
		}
		catch(Exception e)
		{
			//if any errors occur return false
			return false;
		}
	}

	/**
	 * check that a file lies within the given directory
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/dirX" from matching "/a/dir". The
			// length check rejects the directory itself.
			if(!dirPath.endsWith(File.separator))
			{
				dirPath = dirPath + File.separator;
			}
			return filePath.startsWith(dirPath) && filePath.length() > dirPath.length();
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * get markup directory and filename from the drawing filename
	 */
	private String[] getMarkupDirAndFilename(String drawingFileName)
	{
		String fileName = SystemFlags.toFileName(drawingFileName);
		if(fileName == null)
		{
			return null;
		}
		
		File file = new File(fileName);

		// A drawing path with no parent directory has no place for a local markup directory.
		if(file.getParent() == null)
		{
			return null;
		}

		String[] markupDirAndFilename = new String[2];
		markupDirAndFilename[0] = settings.getMarkupLocalDir();
		if(markupDirAndFilename[0] == null)
		{
			// Without a configured local directory, markups go in an "avred" folder next to the
			// drawing.
			markupDirAndFilename[0] = new File(file.getParent(), LOCAL_MARKUP_DIR_NAME).getAbsolutePath();
		}
		markupDirAndFilename[1] = file.getName();
		return markupDirAndFilename;
	}
}

/*
 * Keeps the viewer's 3D coordinate systems in step with markups by storing them as markup user
 * data under one key. The stored value is a Hashtable from an Integer page to a
 * CoordinateSystemTable, and serialize and deserialize turn it into a flat record stream and back.
 * Markup events store a snapshot of the viewer's systems in markups that lack one, or load a
 * markup's systems into the viewer when a different markup becomes current; file event 18
 * reapplies them and model event 21 stores a new snapshot. The constructor registers four
 * listeners and event 12001 removes them, restoring the systems that were saved at construction.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.markupbean.UserDataHandler;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CoordinateSystemMarkupHandler implements UserDataHandler, MarkupEventListener, VueFileListener, VueMarkupListener, VueModelListener
{
	private VueFrame frame;
	
	/**
	 * Last markup seen in events 3, 8, 10 or 12; null until one arrives, which makes the file and
	 * model handlers do nothing.
	 */
	private Markup currentMarkup = null;

	//Coordinate Systems for each page
	private Hashtable pageSystems = new Hashtable();
	
	private static final int LOWEST_LEVEL  = 0;
	private static final int MIDDLE_LEVEL  = 1;
	private static final int HIGHEST_LEVEL = 2;
	
	private static final String USER_DATA_KEY = "UserCoordSys";


	public CoordinateSystemMarkupHandler(VueFrame frame) {
		this.frame = frame;
		// The snapshot is taken only on a 3D page; otherwise pageSystems stays empty and event
		// 12001 has nothing to restore.
		if (this.frame.getActiveVueBean().is3dPage())
		{
			//store current coordinate sets
			pageSystems = withCurrentSystems(pageSystems);
		}
		this.frame.getMarkupBroadcaster().addMarkupEventListener(this);
		this.frame.getVueEventBroadcaster().addMarkupListener(this);
		this.frame.getVueEventBroadcaster().addModelListener(this);
		this.frame.getVueEventBroadcaster().addFileListener(this);
		
		// grab the markup bean and set the fire handler for 3D vertices.
		MarkupBean mb = this.frame.getActiveVueBean().getMarkupBean();
		if(mb != null) {
			mb.setFireHandler("com.melsanor.markupbean.Vertex3DSpec", new Vertex3DFireHandler(this.frame));
		}
		
	}

    // UserDataHandler interface ---------------------------------------------------

    @Override
    public Object deserialize(byte[] data) {

        // The stream holds an int count, then for each system its page, ID, name, flags and 16
        // matrix doubles in row order. Systems sharing a page go into one table, which is created
        // when that page first appears. An IOException discards everything read so far and makes
        // the method return null.
        ConvertedInputStream stream = new ConvertedInputStream(new ByteArrayInputStream(data));
        try {
			int totalSystems = stream.readInt();
			Hashtable systemTables = new Hashtable();
			
			for (int count = 0; count < totalSystems; count++)
			{
				int page = stream.readInt();
				int systemID = stream.readInt();
				String systemName = MarkupEntityReader.readString(stream, true);
				
				Messages.debugMsg("read coordinate system: " + systemName + " " + systemID + " " + page);
				
				int flags = stream.readInt();

				//matrix elements
				double[][] elems = new double[4][4];
				for (int row = 0; row < 4; row++)
				{
					for (int col = 0; col < 4; col++)
					{
						elems[row][col] = stream.readDouble();
					}
				}
				
				CoordinateSystem system = new CoordinateSystem(systemID, systemName);
				system.setMatrixData(new HMatrix(elems));
				// bit 2: trihedron displayed
				system.displayTrihedron((flags & 2) != 0);
				
				CoordinateSystemTable table = (CoordinateSystemTable) systemTables.get(new Integer(page));
				if (table == null)
				{
					table = new CoordinateSystemTable(page);
					systemTables.put(new Integer(page), table);
				}
				table.addSystem(system);
				// bit 1: active system
				if ((flags & 1) != 0)
				{
					table.setActiveId(systemID);
				}
			}
			return systemTables;
		}
		catch (IOException ioe) {
			Messages.debugMsg("Error reading coordinate system table from Markup", ioe);
		}
		
        return null;
    }
    
    @Override
    public byte[] serialize(Object data) {
        // Writes the layout that deserialize reads; null or non-Hashtable data yields just a count
        // of 0.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ConvertedOutputStream stream = new ConvertedOutputStream(byteStream, false);
        try {
			Hashtable userData = new Hashtable();
			if (data != null && (data instanceof Hashtable))
			{
				userData = (Hashtable) data;
			}
			
			// The total is summed over all tables first, because the count has to precede the
			// records.
			int totalSystems = 0;
			for (Enumeration tables = userData.elements(); tables.hasMoreElements();)
			{
				totalSystems += ((CoordinateSystemTable) tables.nextElement()).getCount();
			}
			
			//number of coordinate systems:
			stream.writeInt(totalSystems);
			for (Enumeration tables = userData.elements(); tables.hasMoreElements();)
			{
				CoordinateSystemTable table = (CoordinateSystemTable) tables.nextElement();
				int activeId = table.getActiveId();
				CoordinateSystem[] systems = table.getSystems();
				
				if (systems.length == 0)
				{
					continue;
				}
				
				for (int i = 0; i < systems.length; i++)
				{
					//page of coord system
					stream.writeInt(table.getPage3());
					
					//id
					stream.writeInt(systems[i].getID());
					
					//Name
					MarkupEntityReader.writeString(stream, systems[i].getName(), true);
					
					HMatrix matrix = systems[i].getMatrixData(null);

					// A system that shows its trihedron and is also the active one gets flags 3.
					int flags = 0;
					if (systems[i].isTrihedronDisplayed())
					{
						flags |= 2;
					}
					if (systems[i].getID() == activeId)
					{
						flags |= 1;
					}
					stream.writeInt(flags);
			
					//matrix
					for (int row = 0; row < 4; row++)
					{
						for (int col = 0; col < 4; col++)
						{
							stream.writeDouble(matrix.getElement(row, col));
						}
					}
				}
			}
		}
		catch (IOException e) {
			Messages.debugMsg("Error while writing outcoordinate system user data", e);
		}
        // The buffer is returned even after an IOException.
        return byteStream.toByteArray();
    }
    
    // MarkupListener interface ----------------------------------------------------
    


    @Override
    public void onMarkupEvent(VueEvent event) {
		switch (event.getEvent())
		{
		// After removing all four listeners this handler receives no more events; on a 3D page the
		// systems stored at construction for the active page are then put back into the viewer.
		case 12001:
			frame.getMarkupBroadcaster().removeMarkupEventListener(this);
			frame.getVueEventBroadcaster().removeMarkupListener(this);
			frame.getVueEventBroadcaster().removeModelListener(this);
			frame.getVueEventBroadcaster().removeFileListener(this);
			
			if (frame.getActiveVueBean().is3dPage())
			{
				CoordinateSystemTable table = (CoordinateSystemTable) pageSystems.get(new Integer(frame.getActiveVueBean().getPage()));
				if (table != null)
				{
					getCoordinateSystem2().set(table.getSystems(), table.getActiveId());
				}
			}
			break;
		}
	}    // MarkupEventListener interface ----------------------------------------------------

	@Override
	public void onMarkupEvent(MarkupEvent event) {
		switch (event.getEvent())
		{
		//Note:  before markup becomes active, if it is new
		case 3:
			// The markup is reached through the entity's layer; user data is only filled in when
			// absent, so stored systems are never overwritten here.
			Markup markup = ((MarkupEntityImpl) event.getParameter()).getMarkupLayer().getMarkup();
			this.currentMarkup = markup;
			
			if (markup.getUserData(USER_DATA_KEY) == null
					&& frame.getActiveVueBean().is3dPage())
			{
				markup.setUserData(USER_DATA_KEY, withCurrentSystems((Hashtable) null));
			}

			break;
			
		
		case 8:
			markup = (Markup) event.getParameter();
			this.currentMarkup = markup;
			MarkupBean bean = frame.getActiveVueBean().getMarkupBean();

			//first markup in session-- so its Users coords must be sent to all the records
			if (markup.getUserData(USER_DATA_KEY) == null && frame.getActiveVueBean().is3dPage())
			{
				// When other markups already exist, the viewer's systems are cleared and system 0
				// made active instead of being copied into this markup.
				if (bean.getMarkupsCount() > 1)
				{
					//other markups are already in here, so clear out the coord systems
					getCoordinateSystem2().clear();
					getCoordinateSystem2().setActiveSystem(0);
				}
				else
				{
					markup.setUserData(USER_DATA_KEY, withCurrentSystems((Hashtable) null));
				}
			}
			break;
		
		case 10:
		case 12:
			markup = (Markup) event.getParameter();
			// Systems are applied only when a different markup becomes current, so repeated events
			// for the same markup leave the viewer's systems alone.
			if (markup != this.currentMarkup)
			{
				applyMarkupSystems(frame.getActiveVueBean(), markup);
			}
			this.currentMarkup = markup;
			break;
		default:
			break;
		}
	}

	
	/**
	 * Does nothing off 3D pages, when the user data is not a Hashtable, or when it has no table
	 * for the bean's current page.
	 */
	public static void applyMarkupSystems(VueBean bean, Markup markup) {
		
		if (!bean.is3dPage()) {
			return;
		}	

		Object userData = markup.getUserData(USER_DATA_KEY);

		if (userData instanceof Hashtable)
		{
			Hashtable userDataT = (Hashtable) userData;
			
			CoordinateSystemTable table = (CoordinateSystemTable) userDataT.get(new Integer(bean.getPage()));
			if (table != null)
			{
				coordinateSystemOf(bean).set(table.getSystems(), table.getActiveId());
			}
		}
	}
    // VueFileEventListener interface ----------------------------------------------------

	@Override
	public void onFileEvent(VueEvent e) {
		// Event 18 loads the current markup's table for the current page into the viewer, if that
		// table exists.
		if (e.getEvent() == 18)
		{
			//show the coordinate systems of the now active markup
			if (currentMarkup != null && frame.getActiveVueBean().is3dPage())
			{
				//get the markup layer
				Object userData = currentMarkup.getUserData(USER_DATA_KEY);
				if (userData != null && (userData instanceof Hashtable))
				{
					Hashtable userDataT = (Hashtable) userData;
					int page = getCurrentPage();
					CoordinateSystemTable table = (CoordinateSystemTable) userDataT.get(new Integer(page));
					
					if (table != null)
					{
						CoordinateSystem[] systems = table.getSystems();
						getCoordinateSystem2().set(systems, table.getActiveId());
					}
				}
			}
		}

	}

	private int getCurrentPage() {
		return frame.getActiveVueBean().getPage();
	}

	@Override
	public void onModelEvent(VueModelEvent e) {
		
		// Event 21 refreshes only the current page's entry; tables of other pages stay in the
		// existing Hashtable, and a new one is made when the data is missing or of another type.
		// An exception is logged and leaves the user data unchanged.
		if (e.getType() == 21 && currentMarkup != null)
		{
			Object userData = currentMarkup.getUserData(USER_DATA_KEY);
			
			Hashtable userDataT = null;
			if (userData != null && (userData instanceof Hashtable))
			{
				userDataT = (Hashtable) userData;
			}
			try {
				currentMarkup.setUserData(USER_DATA_KEY, withCurrentSystems(userDataT));
			}
			catch (Exception ex) {
				Messages.debugMsg("Vertices not re-transformed on coordinate system change due to exception:  ", ex);
			}
			
		}
	}
	

	private VueCoordinateSystem getCoordinateSystem2() {
		VueBean bean = frame.getActiveVueBean();
		return coordinateSystemOf(bean);
	}

	private static VueCoordinateSystem coordinateSystemOf(VueBean bean) {
		return bean.getController().get3DController().getCoordinateSystem();
	}
	
	private Hashtable withCurrentSystems(Hashtable table) {
		VueBean bean = frame.getActiveVueBean();
		return attachSystems(bean, table);
	}
	
	/**
	 * Changes and returns the given table, creating it when null; an older entry for the same page
	 * is replaced.
	 */
	private static Hashtable attachSystems(VueBean bean, Hashtable table) {
		if (table == null)
		{
			table = new Hashtable();
		}

		VueCoordinateSystem sys3D = bean.getController().get3DController().getCoordinateSystem();

		CoordinateSystemTable coordTable = snapshot(sys3D, bean.getPage());
		

		table.put(new Integer(coordTable.getPage3()) , coordTable);

		return table;
	}
	
	/**
	 * Builds a new CoordinateSystem from each system in the viewer; when no system is active, the
	 * stored active ID is 0.
	 */
	private static CoordinateSystemTable snapshot(VueCoordinateSystem sys3D, int page)
	{
		Vector v = new Vector();
		Enumeration elements = sys3D.get();

		while (elements.hasMoreElements())
		{
			CoordinateSystem s = (CoordinateSystem) elements.nextElement();
			v.addElement(new CoordinateSystem(s));
		}
		CoordinateSystem[] systems = new CoordinateSystem[v.size()];
		v.copyInto(systems);
		
		int activeID = 0;
		if (sys3D.getActiveSystem() != null)
		{
			activeID = sys3D.getActiveSystem().getID();
		}
		return new CoordinateSystemTable(systems, page, activeID);
	}

}

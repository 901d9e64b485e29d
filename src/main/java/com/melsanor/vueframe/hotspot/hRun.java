/*
 * Runs as a task that calls onHotSpotEvent on each listener registered with a hotspot manager. It
 * reads the listener vector by reflection from a private field, whose name depends on whether the
 * manager is a HotSpotManagerEx.
 */
package com.melsanor.vueframe.hotspot;

import com.melsanor.util.Messages;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

class hRun implements Runnable {
    final HotSpotManager m_HSM;

    hRun(HotSpotManager  manager) {
        m_HSM = manager;
    }

    @Override
    public void run() {
    	Vector<HotSpotListener> m_vectorU = null;
    	try{
        if( m_HSM instanceof  HotSpotManagerEx )
        {
        	Field field = HotSpotManagerEx.class.getDeclaredField("m_listeners");
        	field.setAccessible(true); 
        	m_vectorU = (Vector<HotSpotListener>)field.get(m_HSM);
        }
        else
        {
        	Field field = HotSpotManager.class.getDeclaredField("hotSpotListeners");
        	field.setAccessible(true); 
        	m_vectorU = (Vector<HotSpotListener>)field.get(m_HSM);
        }
    	} catch(NoSuchFieldException mne){
    		mne.printStackTrace();
    	} 
    	  catch (IllegalAccessException e) {
    		e.printStackTrace();
		}
    	
		// If the field cannot be read, the exception is printed and no listener is notified.
		if(m_vectorU != null)
		{
			Enumeration enum1 = m_vectorU.elements();
			while(enum1.hasMoreElements())
			{
				HotSpotListener listner = (HotSpotListener)enum1.nextElement();
				try
				{
					listner.onHotSpotEvent();
				}
				catch(Exception ex)
				{
					// An exception from one listener is logged at debug level 10, and the
					// remaining listeners are still notified.
					Messages.debugMsg(10,
							"Error while notifying hotspot listener "
									+ listner, ex);
				}
			}
		}
    }
}

/*
 * Builds the XML reply document sent back to Vue. The private constructor creates an empty DOM
 * with a CSIDATA element and sets up the helper objects kept in DMSXmlDocument fields.
 * createDMSResponse then adds a Response element under the root, and returns null if either step
 * fails. Reads go through the cached Response element to its GetProperties child, while the add
 * methods pass the shared document, root and element helper to the error and property helpers.
 */
package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.propsaction.DMSProperty;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class DMSXmlResponse provides a way to manage the 
 * XML to respond to Vue
 *
 */
public class DMSXmlResponse extends DMSXmlDocument implements DMSXmlDocumentDefs
{
	private static final Logger m_logger = LogManager.getLogger(DMSXmlResponse.class);
	/**
	 * Filled lazily by getDMSResponse and reused after the first successful lookup.
	 */
	private Element m_responseElement = null;
	
	private DMSXmlResponse() throws ParserConfigurationException
	{
		super();			
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();    	 
		// XML response begin...  
	    // create the new dom tree     
	    DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
	    m_xmlDoc = documentBuilder.newDocument();
	    
		// initialize the XML strings, etc.
	    m_dmsAction = new DMSXmlAction();
	    m_dmsXmlElmtsAttrs = new DMSXmlElementsAttributes();
	    m_dmsXmlProperties = new DMSXmlProperties();	
	    m_dmsXmlErrors = new DMSXmlErrors();	
			
	    // The document itself is passed as the parent, so CSIDATA sits at the top level of the new
	    // tree.
	    m_dmsXmlElmtsAttrs.addElement("CSIDATA", m_xmlDoc, m_xmlDoc);	
	}
	
	public static DMSXmlResponse createDMSResponse()
	{
		DMSXmlResponse rsr;
		
		try
		{
			rsr = new DMSXmlResponse();
		}
		catch (ParserConfigurationException e)
		{
			m_logger.error("Failed to create new DMS XML document", e);
			// Callers get null instead of an exception, so they must check the result before use.
			return null;
		}
		
		// Fails when there is no root or Response cannot be added, and the half-built object is
		// then dropped.
		if(!rsr.createResponse())
			return null;
		
		return rsr;
	}
	
	// add the <Response> element under the XML root
	private boolean createResponse()
	{
		Element csiData = getRoot(); 
	
		if(csiData == null)
			return false;  	

		// <Response>
		 if(m_dmsXmlElmtsAttrs.addElement("Response", csiData, m_xmlDoc) == null)
			 return false;  
		 
		return true;
	}
	
	private Element getDMSResponse()
	{
		
		// A null result is not cached, so the lookup is tried again on the next call.
		if ( m_responseElement == null ) 
			m_responseElement = m_dmsXmlElmtsAttrs.findElement("Response", getRoot());
		
		return m_responseElement;
	}
	
	
	// Extract the properties (first instance)
	public DMSProperty getResponseProperties()
	{
	    DMSProperty properties[]=null;
		DMSProperty csiProperty = null;
		Element gpElement, responseElement;
		ArrayList<DMSProperty> list;	
		
	    responseElement = getDMSResponse();
	    
	    if(responseElement != null)
	    {	
		    gpElement = m_dmsXmlElmtsAttrs.findElement("GetProperties", responseElement);	    
		    if(gpElement != null)
		    {
		    	list = m_dmsXmlProperties.getProperties(gpElement, m_dmsXmlElmtsAttrs);
		    	// Only the first property is returned: with three parsed properties, element 0 is
		    	// handed back and the other two are ignored.
		    	if(!list.isEmpty())
		    	{
		    		properties = list.toArray(new DMSProperty[1]);
		    		csiProperty = properties[0];
		    	}
		    }
	    }
	                     	    
	    return csiProperty;
	}
	
	// add an error
	public boolean addError(boolean critical, int code, String desc)
	{
		// The root is passed as the anchor, not the Response element.
		return m_dmsXmlErrors.addError(
				critical, code, desc, m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
	}
	
	public boolean addError(VuelinkException csie)
	{
		return m_dmsXmlErrors.addError(
				csie, m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
	}
	
	// add properties under name
	public boolean addProperties(DMSProperty[] properties, String name)
	{
		return m_dmsXmlProperties.addProperties(
				properties, name, m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
	}
	
	public boolean addProperty(DMSProperty dmsProperty)
	{
		return m_dmsXmlProperties.addProperty(
				dmsProperty, m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
	}
	
}

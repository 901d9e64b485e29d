package com.melsanor.vuelink.xml;

import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Class DOMUtil is used to output the XML
 *
 */
public class DOMUtil
{
	private PrintWriter out;
	
	/**
	 * With this constructor out stays null, so writeXmlToFile has no stream to write to.
	 */
	public DOMUtil()
	{
		out = null;
	}
	
    // Normal constructor with Writer argument
    public DOMUtil(Writer w) 
    {
		try
		{
			out = new PrintWriter(w);
		}
		catch (Exception e)
		{
			// A failure here is only printed and out stays null.
			e.printStackTrace(System.err);
		}
    }

	/**
	 * Errors are printed rather than thrown, so a caller cannot tell whether the output was
	 * written.
	 */
	public void writeXmlToFile(Document doc, String encoding)
	{
		try
		{
			Source source = new DOMSource(doc);
			Result result = new StreamResult(out);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			// Get the document's specific doctype
			DocumentType doctype = doc.getDoctype();
    			// If it's non-null, copy its identifiers to the output properties
    		if(doctype != null)
			{
		        String publicId = doctype.getPublicId();
		        String systemId = doctype.getSystemId();
		        // If it has a public ID, set the corresponding property
		        if(publicId != null)
		        {
		          xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
		        }
		        // If it has a system ID, set the corresponding property
		        if(systemId != null)
		        {
		          xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
		        }
			}
			// Indent the output and use the requested encoding
  		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
  		// The encoding is written into the XML declaration and used for the characters the
  		// transformer produces; the Writer's own encoding is not changed to match it.
  		xformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			xformer.transform(source, result);
		}
		catch (TransformerConfigurationException e)
		{
			System.out.println("Transformer Factory error");
			System.out.println("   " + e.getMessage());
			Throwable x = e;
			// The wrapped cause is printed when there is one, since it usually says more than the
			// wrapper.
			if (e.getException() != null)
				x = e.getException();
				
			x.printStackTrace();
		}
		catch (TransformerException e)
		{
			System.out.println("Transformation error");
			System.out.println("   " + e.getMessage());
			Throwable x = e;
			if (e.getException() != null)
				x = e.getException();
				
			x.printStackTrace();
		}	
		catch (Exception e)
		{
			e.printStackTrace();		
		}
	}
}

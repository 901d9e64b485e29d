package com.melsanor.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class ListDirServlet extends HttpServlet 
{
    	/**
    	 * These fields are static, so every instance of the servlet shares the last RootDir and
    	 * RootURL set by init.
    	 */
    	private static String m_rootDir = "";
	private static String m_rootURL = "";

	private String m_bgColor = null;
	private String m_selectedHREFFormat;	
	
	public void init(ServletConfig config) throws ServletException 
	{
	  super.init(config);
	  // RootDir must be set and exist, and RootURL must be set, or the service does not start.
	  m_rootDir = config.getInitParameter("RootDir");
	  if ((m_rootDir != null) && !m_rootDir.equals("")) 
	  {
	      	if (!(new File(m_rootDir)).exists())
		    throw new ServletException(m_rootDir + " does not exist. Stopping service.");  
	  } 
	  else
	    throw new ServletException("The RootDir parameter is mandatory. Stopping service.");
	  m_rootURL = config.getInitParameter("RootURL");
	  if ((m_rootURL != null) && !m_rootURL.equals("")) 
	  {
	    // Both roots end with a separator so that relative paths can be appended to them directly.
	    if (!m_rootDir.endsWith(File.separator))
	      m_rootDir += File.separator;
	    if (!m_rootURL.endsWith("/"))
	      m_rootURL += "/";

	    m_bgColor = config.getInitParameter("Background");
	    if (m_bgColor == null) 
		m_bgColor = "#00e0e0";
 	    m_selectedHREFFormat = config.getInitParameter("HREFFormat");
	    if (m_selectedHREFFormat == null) 
		    m_selectedHREFFormat="JavaScript:parent.AppletFrame.setFile('%URL')";
	  } 
	  else
	    throw new ServletException("The RootURL parameter is mandatory. Stopping service.");
	}

	/** Process GET Requests. */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		//get query string
		String queryString = request.getQueryString();
		HttpSession session = request.getSession();
		//Set the current path in the session parsing the query string
		parseQuery(session, queryString);
		//extract full request URL
		String requestURL = new String(HttpUtils.getRequestURL(request));
		//gets the HTML file list stored in the current browsed directory
	 	String[] fileList = getHTMLFileList(session, requestURL);
		//get the current file system directory
		String currentDir = (String) session.getAttribute("curDir");
		//get the current web directory
		String currentURL = (String) session.getAttribute("curURL");
		String previousDirLink = null;
		// This is true whenever currentDir is not empty, that is, whenever the user is below the
		// root.
		if (!m_rootDir.equals(m_rootDir + currentDir)) 
		{
			//remove the last file.separator
			String currentDirNoSlash = currentDir;
			if (currentDirNoSlash.endsWith(File.separator)) 
			{
				// For "a/b/", this gives "a/b"; the parent is then "a", and at the first level it
				// is "", which links back to the root with no query.
				currentDirNoSlash = currentDirNoSlash.substring(0, currentDirNoSlash.lastIndexOf(File.separator));
			}
			//get the parent directory
			int idx = currentDirNoSlash.lastIndexOf(File.separator);
			String topDir = null;
			if (idx != -1)
				topDir = currentDirNoSlash.substring(0, idx);
			else
				topDir = "";
			//creates a 'Go Parent Directory' link
			previousDirLink = "<a href=\"" + escapeHTML(requestURL + (topDir.equals("") ? "" : "?Directory=" + topDir)) + "\">[..]</a> <br>\n";
		}

		//write response HTML header
		response.setContentType("text/html");
		String[] buffer = 	{
						"<html>\n",
						"<body bgcolor=\"" + m_bgColor + "\">\n",
						"<center>\n", 
						"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n",
						"<tr><td>\n", 
						"<font size=\"2\" face=\"Arial, Helvetica, sans-serif\">", 
						"<style><!-- A:hover {color: red;} --></style>\n",
						"<BR><b>" + escapeHTML(m_rootURL + currentURL) + "</b><BR>",
						(previousDirLink != null ? previousDirLink : "")
					 };
		String[] footer = 	{
						"</font>\n",
						"</td>\n",
						"</tr>\n", 
						"</table>\n",
						"</body>\n",
						"</html>\n"
					  };
		//get current output stream
		OutputStream out = response.getOutputStream();
		// The header, the listing and the footer are written in this order; a null listing writes
		// nothing between them.
		send(buffer, out);
		send(fileList, out);
		send(footer, out);
		out.close();
	}

	/** Process POST Requests. */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
	}

	//store the current directory and URL taken from the query string in the session
	private void parseQuery(HttpSession session, String queryString)
	{
		String currentDir = "";
		String currentURL = "";
		//get query string
		if ((queryString != null) && !queryString.equals("")) 
		{
		    currentDir = (String) session.getAttribute("curDir");
		    currentURL = (String) session.getAttribute("curURL");
		    // Only the first Directory value is used when the query repeats it.
		    Object oValue = HttpUtils.parseQueryString(queryString).get("Directory");
		    String sValue = "";
		    if (oValue instanceof String[]) 
		    {
		      sValue = ((String[])oValue)[0];
		    } 
		    else if (oValue instanceof String) 
		    {
		      sValue = (String) oValue;
		    }
		    //Avoid malicious 'hack request'
		    if (sValue.indexOf("..") != -1) 
		    {
			sValue = "";
			String sURL = "";
			session.setAttribute("curDir", sValue);
			session.setAttribute("curURL", sURL);
			return;
		    }
		    
		    if ((sValue != null) && !sValue.equals("")) 
		    {
			currentDir = sValue;
			// The URL form uses '/' whatever the platform separator is, and both forms always end
			// with a separator.
			currentURL = sValue.replace(File.separatorChar, '/');
		    } 
		    else 
		    {
			currentDir = "";
			currentURL = "";
		    }
		    
		    if (!currentDir.endsWith(File.separator))
		      currentDir += File.separator;
		    if (!currentURL.endsWith("/"))
		      currentURL += "/";
		} 
		else 
		{
		    currentDir = "";
		    currentURL = "";
		}
		session.setAttribute("curDir", currentDir);
		session.setAttribute("curURL", currentURL);
	}

    //return the corresponding href format for each file/directory
	private String getHREF(String url)
	{
		String objMask = m_selectedHREFFormat;
		// Every occurrence of the whole "%URL" string is replaced by the url.
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int idx;
		while ((idx = objMask.indexOf("%URL", from)) != -1) 
		{
			sb.append(objMask.substring(from, idx)).append(url);
			from = idx + 4;
                }	
		sb.append(objMask.substring(from));
		return sb.toString();
   	}

	//return a buffer of directories and files contents
	private String[] getHTMLFileList(HttpSession session, String requestURL) throws IOException 
	{
		String currentDir = (String) session.getAttribute("curDir");
		String currentURL = (String) session.getAttribute("curURL");
		// File.list returns null when the path is not a readable directory.
		String[] fileList = new File(m_rootDir + currentDir).list();
		//protect against an invalid directory
		if (fileList == null) 
			return null;
		for (int i = 0; i < fileList.length; i++) 
		{
			//build a 'Goto Sub Directory' link
			File file = new File(m_rootDir + currentDir + fileList[i]);
			if (file.isDirectory()) 
			{
				// Directory links go back to this servlet with the path as the Directory
				// parameter; file links go through the HREF format.
				fileList[i] = "<a href=\"" + escapeHTML(requestURL + "?Directory=" + currentDir + fileList[i]) + "\">[" + escapeHTML(fileList[i]) + "]</a> <br>\n";
			} 
			else 
			{ 
				  String sUrl = m_rootURL + currentURL + fileList[i];
				  //build 'Select File' link
				  fileList[i] = "<a href=\"" + escapeHTML(getHREF(sUrl)) + "\"> " + escapeHTML(fileList[i]) + "</a> <br>\n";
			}
		}
		return fileList;
	}

    //send buffer contents to output stream
	private void send(String[] buffer, OutputStream out) throws IOException 
	{
		if (buffer == null) return;
		for (int i = 0; i < buffer.length; i++) 
		{
			// getBytes uses the platform default charset, not one declared in the content type.
			out.write(buffer[i].getBytes());
		}
	}

	private void message(String msg) 
	{
		System.out.println(msg);
	}

	//encode text for use in HTML content and attribute values
	private static String escapeHTML(String s)
	{
		if (s == null) return null;
		// Quotes are escaped as well, so the result can sit inside a double or single quoted
		// attribute.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) 
		{
			char c = s.charAt(i);
			switch (c) 
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

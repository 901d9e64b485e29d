/*
 * Handles a save request. execute checks the action name and the first argument, gets the backend
 * and its session from the context, and hands off to doSave. doSave sorts the query's properties
 * into flags, document IDs, a name, markup and rendition types, and leftover fields. It opens the
 * payload from a File or a String, wraps it in the Base64 decoder classes and, when asked, in GZIP
 * decompression. It then sends the stream to the backend's chat, markup or rendition save.
 * AuthorizationException passes through unchanged, and every other failure is logged and turned
 * into a VuelinkException.
 */
package com.melsanor.vuelink.wsclient.actions;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.io.Base64Decoder;
import com.melsanor.vuelink.io.Base64DecoderInputStream;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSAction;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.artifact.Field;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.defs.ISDKDocID;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class realized the interface of Action.
 * This class handles 'Save' action of DMS_ACTION_NAME.
 * 
 *
 */
public class ActionSave implements DMSAction<DMSContextImp>, DMSDefs {
	
	/**
	 * The two accepted MIME types for the first argument. For a "file" payload, text/plain means
	 * the file contents are decoded first, while application/octet-stream means they are read as
	 * raw bytes.
	 */
	public final String TYPE_TEXT = "text/plain";
	public final String TYPE_STREAM = "application/octet-stream";
	
	private static final Logger m_logger = LogManager.getLogger(ActionSave.class);

	@Override
	public Object execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args) throws VuelinkException {
		
		// The match ignores case, so "save" and "SAVE" are both accepted.
		if(!("Save".equalsIgnoreCase(query.getActionName()))) {
			throw new VuelinkException(2, new StringBuilder("Invalid action name within query: ").append(query.getActionName()).toString());
		}
		
		if(args == null || args.length == 0) {
			throw new VuelinkException(2, "Expect one argument to Save DMS request");
		}
		
		// Only the first argument is read, and any further arguments are ignored.
		DMSArgument fileArg = args[0];
		String type = fileArg.getType();
		if(type != null) type.trim();
		// The type check is an exact, case-sensitive match against the two constants. For example,
		// "Text/Plain" is rejected with error code 2.
		if(type == null || (!TYPE_TEXT.equals(fileArg.getType()) && !TYPE_STREAM.equals(fileArg.getType()))) {
			throw new VuelinkException(2, new StringBuilder("Expected \"").append(TYPE_TEXT).append("\" or \"").append(TYPE_STREAM).append("\" argument type, got ").append(fileArg.getType()).toString());
		}
		
		String sUploadFile = fileArg.getName();
		// The argument name picks the payload form that doSave expects: "file" must carry a File
		// and "xml" must carry a String.
		if(!"file".equals(sUploadFile) && !"xml".equals(sUploadFile)) {
			throw new VuelinkException(2, new StringBuilder("Expected \"file\" or \"xml\" argument, got ").append(sUploadFile).toString());
		}

		m_logger.info("Executing Save action ...");
		m_logger.info(new StringBuilder("Uploaded file name : ").append(sUploadFile).toString());
		// Save options come from getDMSArgsProperties, not from getProperties as in SetProperties.
		Property[] props = query.getDMSArgsProperties();
		try {			
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			return doSave(be, beSession, query, props, fileArg);
		} catch(AuthorizationException ae) {
			throw ae;
		} catch(Exception e) {
			// The code 8004 exception thrown by doSave is also caught here, so callers always see
			// code 1 "Failed to Save".
			m_logger.error("Exception:", e);
			throw new VuelinkException(1, "Failed to Save"); 
		}
	}
	
	private Object doSave(DMSBackendImp be, DMSBackendSessionImp beSession, DMSQuery query, Property[] props, DMSArgument fileArg) throws VuelinkException {		
		ISDKDocID baseID = null;
		boolean bCompressed = false;
		boolean bSaveChat = false;
		String docName = null;
		String offlineAuthor = null;
		String markupType = null;
		String renditionType = null;
		ISDKDocID saveID = null;
		
		String propName = null;
	    String propValue = null;
	    
	    Vector<Field> fields = new Vector<Field>();
	    
	    // With null properties every option keeps its default: not chat, not compressed, no IDs or
	    // name, and no fields. The request therefore ends in a markup save with null IDs.
	    if (props != null) {
	    	for (int i = 0; i < props.length; i++) {
	    		propName = props[i].getName();
	    		propValue = props[i].getValue();
	    		// Keys match case-sensitively, and a repeated key overwrites the earlier value.
	    		// Both "CSI_DocName" and "name" set docName, so whichever comes later in the array
	    		// wins.
	    		if ("CSI_ClbDocType".equals(propName)){
	    			if ((propValue != null) && propValue.equalsIgnoreCase("chat")){
	    				bSaveChat = true;
	    			}
	    			m_logger.debug(new StringBuilder("Save chat content :").append(bSaveChat).toString());
	    		} else if ("CSI_Compression".equals(propName)){
	    			try {
	    				// Only "true", in any case, turns compression on. A null value gives
	    				// false, because equalsIgnoreCase(null) returns false.
	    				bCompressed = "true".equalsIgnoreCase(propValue);
	    			} catch (Exception ex){
	    				bCompressed = false;
	    			}
	    			m_logger.debug(new StringBuilder("Compressed data : ").append(bCompressed).toString());
	    		} else if ("CSI_DocID".equals(propName)){
	    			m_logger.debug(new StringBuilder("DocID : ").append(propValue).toString());
	    			saveID = new ISDKDocID().String2DocID(propValue);
	    		} else if ("CSI_BaseDocID".equals(propName)){
	    			m_logger.debug(new StringBuilder("BaseDocID : ").append(propValue).toString());
	    			baseID = new ISDKDocID().String2DocID(propValue);
	    		} else if ("CSI_DocName".equals(propName)){
	    			m_logger.debug(new StringBuilder("Name : ").append(propValue).toString());
	    			docName = propValue;
	    		} else if ("CSI_MarkupType".equals(propName)){
	    			m_logger.debug(new StringBuilder("Markup type: ").append(propValue).toString());
	    			markupType = propValue;
	    		} else if ("name".equals(propName)){
	    			m_logger.debug(new StringBuilder("Name : ").append(propValue).toString());
	    			docName = propValue;
	    		} else if ("CSI_RenditionType".equals(propName)){
	    			m_logger.debug(new StringBuilder("Rendition type: ").append(propValue).toString());
	    			renditionType = propValue;
	    		} else if ("CSI_OfflineDocAuthor".equals(propName)){
	    			offlineAuthor = propValue;
	    		} else {
	    			if (propValue != null && propValue.length() > 0){
	    				Field f = new Field();
	        			f.setName(propName);
	        			f.setValue(propValue);
	        			fields.add(f);
	    			}
	    		}
	    	}
	    }
	    
	    InputStream in;
	    try {
	    	String sUploadFile = fileArg.getName();
	    	
	    	InputStream fIn = null;
	    	// instanceof is false for null, so a missing payload falls through to the exception
	    	// below.
	    	if("file".equals(sUploadFile) && (fileArg.get() instanceof File)) {
	    		File file = (File) fileArg.get();
				in = new FileInputStream(file);
				
				// An application/octet-stream file is left undecoded.
				if(TYPE_TEXT.equals(fileArg.getType())) {
					m_logger.debug("Decode input stream ...");
					in = new Base64DecoderInputStream(in);
				}
	    	}
	    	else if("xml".equals(sUploadFile) && (fileArg.get() instanceof String)) {
	    		m_logger.debug("Decode input stream ...");
	    		in = new Base64Decoder(new StringReader((String)fileArg.get()));
	    	}
	    	else {
	    		// This exception is thrown inside the try, so the generic catch below wraps it as
	    		// code 8004.
	    		throw new VuelinkException(2, new StringBuilder("Expected File or String argument, got ").append(fileArg.get()).toString());
	    	}
  	
	    	// Decompression is layered over the decoded stream, so the payload must be GZIP data
	    	// that was encoded afterwards. GZIPInputStream reads the header while it is being
	    	// built, so data that is not GZIP fails here with code 8004.
	    	if (bCompressed){
	    		m_logger.debug("Uncompress input stream ...");
	    		in = new GZIPInputStream(in);
	    	}
	    	
		    // The chat flag takes priority. A rendition type is only checked when the request is
		    // not a chat, and without one the data is saved as markup.
		    if (bSaveChat){
		    	m_logger.debug(new StringBuilder("Save chat transcript to: ").append(docName).toString());
		    	final String clbData = query.getClbSessionData();
	    		m_logger.debug(new StringBuilder("clbSessionData = ").append(clbData).toString());
		    	return be.saveChat(beSession, clbData, in);
		    } else if (renditionType == null){	
		    	return be.saveMarkup(beSession, in, baseID, saveID, docName, markupType, offlineAuthor, fields);
		    } else {
		    	
		    	// A rendition save receives only the base ID and rendition type. saveID, docName,
		    	// the author and the fields are not used here.
		    	return be.saveRendition(beSession, in, baseID, renditionType);
		    }
	    } catch(AuthorizationException ae) {
	    	throw ae;	    	
		} catch(Exception e) {
			m_logger.error("Exception:", e);
			throw new VuelinkException(8004, "Failed to set file content while saving document", e);
		}
	}
	
}

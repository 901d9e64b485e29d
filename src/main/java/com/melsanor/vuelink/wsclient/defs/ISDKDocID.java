package com.melsanor.vuelink.wsclient.defs;

import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.DocID;

/**
 * Document identifier made of id, version, assetID, workflowID and type.
 */
public class ISDKDocID extends DocID implements DMSDefs {

	private static final long serialVersionUID = 1L;
	
	// Constructors
	public ISDKDocID() {
	}
	
	// parameterized constructor
	public ISDKDocID(String mId, String mVersion, String mAssetID, String mWorkflowID, String mType) {
		super(mId, mVersion, mAssetID, mWorkflowID, mType);
	}

	// convert ISDKDocID to its String equivalent
	@Override
	public String DocID2String() {
		// Convert the information to its string format and return it.
		return m_id + ";" + m_version + ";" + m_assetID + ";" + m_workflowID + ";" + m_type;
	}
	
	// convert the DocId String to ISDKDocId
	@Override
	public ISDKDocID String2DocID(String docid){
		
		if (docid == null){
			return null;
		}
		
		// Exactly five slots; a string with more than five ';'-separated parts throws
		// ArrayIndexOutOfBoundsException.
		String[] token = new String[5];
		// split drops trailing empty strings, so "a;b;;;" leaves the last three fields null, just
		// like the text "null".
		String[] temp = docid.split("[;]");
		for(int i=0; i<temp.length; i++){
			// The literal "null" written by DocID2String for a null field maps back to null, so a
			// round trip keeps nulls.
			if(!"null".equalsIgnoreCase(temp[i])) token[i] = temp[i];
		}	
		
		return new ISDKDocID(token[0], token[1], token[2], token[3], token[4]);
	}

}

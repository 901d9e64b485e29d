package com.melsanor.core;

import java.io.Serializable;

/**
 * A synchronization of a Mobile Pack with its source document: the document, the authorization
 * to use, the markups and properties updated or deleted in the pack, the index of the next markup
 * to synchronize, whether the pack is updated afterwards, and the error that stopped the
 * synchronization (null if none).
 */
public class MobilePackSyncOptions implements Serializable {

	/**
	 * Changing this value stops previously serialized options from being read back.
	 */
	static final long serialVersionUID = -1389734563124187290L;

	private DocID docID = null;
	private Authorization authorization = null;
	private Property[] updatedMarkups = null;
	private Property[] deletedMarkups = null;
	private Property[] updatedProperties = null;
	private Property[] deletedProperties = null;
	/**
	 * Index into updatedMarkups; 0 starts with the first markup.
	 */
	private int nextMarkupIndex = 0;
	private boolean updateAfterSynch = true;
	private VueRemoteException vueRemoteException = null;

	public DocID getDocID() {
		return docID;
	}

	public void setDocID(DocID docID) {
		this.docID = docID;
	}

	public Authorization getAuthorization() {
		return authorization;
	}

	public void setAuthorization(Authorization authorization) {
		this.authorization = authorization;
	}

	public Property[] getUpdatedMarkups() {
		return updatedMarkups;
	}

	public void setUpdatedMarkups(Property[] markups) {
		updatedMarkups = markups;
	}

	public Property[] getDeletedMarkups() {
		return deletedMarkups;
	}

	public Property[] getUpdatedProperties() {
		return updatedProperties;
	}

	public void setUpdatedProperties(Property[] properties) {
		updatedProperties = properties;
	}

	public Property[] getDeletededProperties() {
		return deletedProperties;
	}

	/** Returns the index of the next updated markup to synchronize. */
	public int getNextMarkupIndex() {
		return nextMarkupIndex;
	}

	public void setNextMarkupIndex(int index) {
		nextMarkupIndex = index;
	}

	/** Tells whether the pack is downloaded again once the updated markups are synchronized. */
	public boolean isUpdateAfterSynchEnabled() {
		return updateAfterSynch;
	}

	/** Returns the error that stopped the synchronization, or null. */
	public VueRemoteException getVueRemoteException() {
		return vueRemoteException;
	}

	/** Sets the error that stopped the synchronization; an error of another type is wrapped. */
	public void setVueRemoteException(Throwable t) {
		// Null clears the error. Any other Throwable is stored as a new VueRemoteException built
		// from its toString(), so the original object is not kept.
		if (t == null || t instanceof VueRemoteException)
			vueRemoteException = (VueRemoteException) t;
		else
			vueRemoteException = new VueRemoteException(t.toString());
	}
}

package com.melsanor.jvueserver;

import com.melsanor.core.DocID;

/**
 * Utility methods for use by classes implementing the Cache interface.
 *
 */
public class CacheUtil {

    /**
     * This method will add on the multicontent identifier to the remote
     * name in the event that it is a multicontent document.
     *
     * @param docID The document identifier for the file.
     * @return The modified remote name.
     */
    public static final String getRemoteKey(DocID docID) {
        // A null docID gives null, not the remote name.
        if(docID != null) {
            return getRemoteKey(docID.getRemoteName(), docID);
        } else {
            return null;
        }
    } /* getRemoteKey(docID) */

    /**
     * This method will add on the multicontent identifier to the remote
     * name in the event that it is a multicontent document.
     *
     * @param remoteName The name of the remote document.
     * @param docID The document identifier for the file.
     * @return The modified remote name.
     */
    public static final String getRemoteKey(String remoteName, DocID docID) {
        String remoteKey = remoteName;
        // The name is returned unchanged for a null or single-content docID.
        if((docID != null) && docID.isMultiContent()) {
            // E.g. remoteName "a/b.tif" with multi-content index 2 gives "a/b.tif_MC_2".
            remoteKey = remoteName + "_MC_" + docID.getMultiContentIndex();
        }
        return remoteKey;
    } /* getRemoteKey(remoteName, docID) */

} /* class CacheUtil */

/*
 * Shared constants for DMS requests: transfer-encoding bit flags with their MIME types, XML
 * element and attribute names for requests and responses, and the pieces of a multipart header.
 * Classes implement this interface so they can use the names without qualification. Interface
 * fields are implicitly public, static and final.
 */
package com.melsanor.dms;

public interface DMSCodes {
    /**
     * The DMS_ flags are distinct bits and can be combined in one int mask. For example,
     * DMS_MULTIPART | DMS_GZIP is 0x09. DMSRequestSaveDocument keeps such a mask in its mimeTypes
     * field.
     */
    static final int DMS_MULTIPART = 0x01;
    static final int DMS_BASE64ENCODED = 0x02;
    static final int DMS_OCTETSTREAM = 0x04;
    static final int DMS_GZIP = 0x08;

    /**
     * MIME types for the flags above. DMS_XML_TYPE has no matching flag.
     */
    static final String DMS_MULTIPART_TYPE = "multipart/form-data";
    static final String DMS_BASE64ENCODED_TYPE = "text/plain";
    static final String DMS_OCTETSTREAM_TYPE = "application/octet-stream";
    static final String DMS_GZIP_TYPE = "application/x-gzip";
    static final String DMS_XML_TYPE = "text/xml";

    /**
     * DMS_TYPES and DMS_TYPE_VALUES are parallel arrays. Index i of one matches index i of the
     * other, so entry 2 pairs application/octet-stream with 0x04. Keep the order in step when
     * editing either array.
     */
    static final String[] DMS_TYPES = {DMS_MULTIPART_TYPE,
        DMS_BASE64ENCODED_TYPE,
        DMS_OCTETSTREAM_TYPE,
        DMS_GZIP_TYPE
    };

    static final int[] DMS_TYPE_VALUES = {DMS_MULTIPART,
        DMS_BASE64ENCODED,
        DMS_OCTETSTREAM,
        DMS_GZIP
    };

    /*-----------------------------------------------------------------------*/

    /*
    *--- These constants are used during transmission
    */

    /***** Request Tags *****/
    static final String tagCSIMain        = "CSIDATA";
    /**
     * Several of these tag values repeat the request* and response* constants below with the same
     * strings, so changing one name does not change the others.
     */
    static final String tagAuthorization    = "Authorization";
    static final String tagDocID       = "CSI_DocID";
    static final String tagProperty       = "Property";
    static final String tagValue       = "Value";

    /**
     * propertyAttrName holds a property's name. valueAttrValue holds an inline value on Property
     * and Value elements.
     */
    static final String propertyAttrName   = "name";
    static final String propertyAttrValue  = "value";
    static final String valueAttrValue = "value";

    /**
     * Names the property that carries the page index of a multi-content document.
     */
    static final String tagMultiContentPage = "CSI_MultiContentPage";

    /***** Request Tags *****/
    static final String requestTagCSIMain               = "CSIDATA";
    /**
     * The Request element sits directly under the CSIDATA root. The context section, authorization
     * block, Properties element and command element are all written inside it.
     */
    static final String requestTagMain                  = "Request";
    static final String requestTagOriginalURL              = "OriginalURL";
    static final String requestTagDocID                 = "CSI_DocID";
    static final String requestTagAuthorization         = "Authorization";
    static final String requestTagProperty                 = "Property";
    static final String requestTagProperties            = "Properties";
    static final String requestTagClbSessionData        = "CSI_ClbSessionData";

    /***** Response Tags or root elements*****/
    static final String responseTagMain                 = "Response";
    static final String responseTagError                = "ERROR";
    /**
     * FAIL and SUCCEED are response root elements, alongside ERROR.
     */
    static final String responseTagFail                 = "FAIL";
    static final String responseTagSuccess              = "SUCCEED";
    static final String responseTagDocID                = "CSI_DocID";
    static final String responseTagAuthorization        = "Authorization";
    static final String responseTagProperty             = "Property";
    static final String responseTagValue                = "Value";

    /***** Response attributes *****/
    static final String errorAttrCode               = "code";
    static final String errorAttrMessage            = "message";

    /***** Response tags *****/
    static final String guiTagStatic                    = "STATIC";
    static final String guiTagEdit                      = "EDIT";
    static final String guiTagCombo                     = "COMBO";
    static final String guiTagList                      = "LIST";

    /***** Response attributes *****/
    static final String guiAttrValue                       = "value";
    static final String guiAttrID                       = "id";
    static final String guiAttrName                     = "name";
    static final String guiAttrHidden                     = "hidden";
    static final String guiAttrPK                       = "PK";
    static final String guiAttrDefault                  = "default";

    /***** Multi Part Constants *****/
    static final String MULTIPART_SEPARATOR = "CSI_MULTIPART";
    static final String MULTIPART_TAG       = "--";
    /**
     * The part name is appended in double quotes by DMSRequest.writeMultipartHeader.
     */
    static final String MULTIPART_DISPOSITION       = "Content-Disposition: form-data; name=";
    static final String MULTIPART_CONTENT_TYPE = "Content-Type: ";
    static final String MULTIPART_CONTENT_LENGTH = "Content-Length: ";

    /**
     * Names for the server and ticket values of a redirect response.
     */
    static final String RESPONSE_REDIRECT_SERVER    = "Server";
    static final String RESPONSE_REDIRECT_TICKET    = "Ticket";
}

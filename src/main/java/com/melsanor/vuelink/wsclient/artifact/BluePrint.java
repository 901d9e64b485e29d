/*
 * Declares the client-side contract for a SOAP document service. A JAX-WS runtime turns it into a
 * proxy that packs each call into a document/literal wrapped request and unpacks the wrapped
 * response. Most operations take a SessionData last, and many address a document through a
 * WsDocID, which openFile produces from a file name and the save operations return for stored
 * content. Field, Attribute and MarkupList lists flow between calls: the GUI, criteria and listing
 * operations return them, and the browse, search, markup and collaboration operations accept them.
 * The clb operations share a String key of the kind getClbSessionID returns. The interface itself
 * holds no state.
 */
package com.melsanor.vuelink.wsclient.artifact;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace="artifact.wsclient.vuelink.melsanor.com",name="BluePrint")
@XmlSeeAlso({ObjectFactory.class})
public abstract interface BluePrint
{
  // Sends docId as arg0 and session as arg1 inside a delete element, with the action string sent
  // verbatim as the SOAPAction. Wire element names come from @WebParam, not the Java parameter
  // names, so renaming a parameter is harmless, but reordering parameters or changing argN names
  // breaks the mapping. The boolean is read from the unqualified default return element of
  // deleteResponse.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/deleteRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="delete", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.Delete")
  @ResponseWrapper(localName="deleteResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DeleteResponse")
  public abstract boolean delete(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Returns the whole content as one byte array, carried as base64 text in a single response, so
  // the full payload sits in client memory at once. downloadChunk fetches one slice per call
  // instead.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/downloadRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="download", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.Download")
  @ResponseWrapper(localName="downloadResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DownloadResponse")
  public abstract byte[] download(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Offset and length travel as strings, so the caller must format numeric positions itself. For
  // example, Long.toString(1048576L) gives "1048576" for arg2. The result is the byte slice the
  // server returns for that range, again base64-encoded on the wire.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/downloadChunkRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="downloadChunk", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DownloadChunk")
  @ResponseWrapper(localName="downloadChunkResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DownloadChunkResponse")
  public abstract byte[] downloadChunk(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session, @WebParam(name="arg2", targetNamespace="")String offset, @WebParam(name="arg3", targetNamespace="")String length);

  // Resolves a file name string into a WsDocID, the handle type that the delete, download,
  // attribute, rendition, markup and browse operations take as docId.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/openFileRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="openFile", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.OpenFile")
  @ResponseWrapper(localName="openFileResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.OpenFileResponse")
  public abstract WsDocID openFile(@WebParam(name="arg0", targetNamespace="")String fileName, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Each Attribute in the list is marshalled as its own repeated arg1 element between docId (arg0)
  // and session (arg2), so an empty list sends no arg1 elements at all. Returns the server's
  // boolean outcome.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/setAttributesRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="setAttributes", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SetAttributes")
  @ResponseWrapper(localName="setAttributesResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SetAttributesResponse")
  public abstract boolean setAttributes(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")List<Attribute> attributes, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Takes only the session, sent as arg0, and returns the user name string carried in the
  // response's return element.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getUserNameRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getUserName", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetUserName")
  @ResponseWrapper(localName="getUserNameResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetUserNameResponse")
  public abstract String getUserName(@WebParam(name="arg0", targetNamespace="")SessionData session);

  // Returns one DocAttribute for the document. getBasicAttributes takes the same two arguments but
  // returns a BasicAttribute, so the two differ only in operation name and result type.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getAllAttributesRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getAllAttributes", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetAllAttributes")
  @ResponseWrapper(localName="getAllAttributesResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetAllAttributesResponse")
  public abstract DocAttribute getAllAttributes(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // The action string ends at the operation name, without the Request suffix the other operations
  // use. It is sent as written, so it has to keep matching the server's expectation. Each int in
  // the array goes out as a repeated arg1 element, and the boolean array comes back as repeated
  // return elements.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getPrivileges")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getPrivileges", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetPrivileges")
  @ResponseWrapper(localName="getPrivilegesResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetPrivilegesResponse")
  public abstract boolean[] getPrivileges(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")int[] privileges, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Needs no SessionData. The message string is the only argument, so it can be sent before any
  // session object exists, and the reply is a plain string.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/pingRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="ping", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.Ping")
  @ResponseWrapper(localName="pingResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.PingResponse")
  public abstract String ping(@WebParam(name="arg0", targetNamespace="")String message);

  // Takes no arguments, so the request is an empty getDmsConfig wrapper element and the server
  // answers with a DmsConfig object.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getDmsConfigRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getDmsConfig", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetDmsConfig")
  @ResponseWrapper(localName="getDmsConfigResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetDmsConfigResponse")
  public abstract DmsConfig getDmsConfig();

  // Same inputs as getAllAttributes (docId as arg0, session as arg1), but the reply is
  // unmarshalled into a BasicAttribute.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getBasicAttributesRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getBasicAttributes", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetBasicAttributes")
  @ResponseWrapper(localName="getBasicAttributesResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetBasicAttributesResponse")
  public abstract BasicAttribute getBasicAttributes(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Returns a list of RelatedDocument, one per repeated return element. getXrefs has the same
  // signature and result type, so only the wrapper element and action tell the two requests apart.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getRevisionsRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getRevisions", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetRevisions")
  @ResponseWrapper(localName="getRevisionsResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetRevisionsResponse")
  public abstract List<RelatedDocument> getRevisions(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Same shape as getRevisions. Callers must pick the right method, because both deliver
  // List<RelatedDocument> and nothing in the result type distinguishes them.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getXrefsRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getXrefs", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetXrefs")
  @ResponseWrapper(localName="getXrefsResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetXrefsResponse")
  public abstract List<RelatedDocument> getXrefs(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Fetches a Rendition object for the document. saveRendition sends content back and returns a
  // WsDocID rather than a Rendition.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getRenditionRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getRendition", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetRendition")
  @ResponseWrapper(localName="getRenditionResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetRenditionResponse")
  public abstract Rendition getRendition(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // A sessionless flag query: the request is an empty wrapper element and the primitive boolean is
  // read from the response.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/isBrowseEnabledRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="isBrowseEnabled", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.IsBrowseEnabled")
  @ResponseWrapper(localName="isBrowseEnabledResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.IsBrowseEnabledResponse")
  public abstract boolean isBrowseEnabled();

  // Sessionless like isBrowseEnabled; the boolean comes back from an empty isSearchEnabled
  // request.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/isSearchEnabledRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="isSearchEnabled", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.IsSearchEnabled")
  @ResponseWrapper(localName="isSearchEnabledResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.IsSearchEnabledResponse")
  public abstract boolean isSearchEnabled();

  // Another argument-free boolean query, sent with its own action string and an empty isRedirect
  // wrapper.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/isRedirectRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="isRedirect", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.IsRedirect")
  @ResponseWrapper(localName="isRedirectResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.IsRedirectResponse")
  public abstract boolean isRedirect();

  // Takes a Field list as arg1 between docId and session, each Field a repeated element. It
  // returns MarkupList entries, the same type saveMarkup accepts as its markups argument.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/listMarkupRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="listMarkup", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ListMarkup")
  @ResponseWrapper(localName="listMarkupResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ListMarkupResponse")
  public abstract List<MarkupList> listMarkup(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")List<Field> fields, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Has seven arguments, marshalled as arg0 through arg6 in declared order: the content bytes
  // (base64), docId, markups, name, details, fields and session. Swapping name and details
  // compiles fine because both are String, but it sends each value under the other's element.
  // Returns the WsDocID of what was stored.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/saveMarkupRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="saveMarkup", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SaveMarkup")
  @ResponseWrapper(localName="saveMarkupResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SaveMarkupResponse")
  public abstract WsDocID saveMarkup(@WebParam(name="arg0", targetNamespace="")byte[] content, @WebParam(name="arg1", targetNamespace="")WsDocID docId, @WebParam(name="arg2", targetNamespace="")List<MarkupList> markups, @WebParam(name="arg3", targetNamespace="")String name, @WebParam(name="arg4", targetNamespace="")String details, @WebParam(name="arg5", targetNamespace="")List<Field> fields, @WebParam(name="arg6", targetNamespace="")SessionData session);

  // Sends content bytes, the source docId, a name string and the session as arg0 to arg3, and
  // returns a WsDocID for the saved result.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/saveRenditionRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="saveRendition", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SaveRendition")
  @ResponseWrapper(localName="saveRenditionResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SaveRenditionResponse")
  public abstract WsDocID saveRendition(@WebParam(name="arg0", targetNamespace="")byte[] content, @WebParam(name="arg1", targetNamespace="")WsDocID docId, @WebParam(name="arg2", targetNamespace="")String name, @WebParam(name="arg3", targetNamespace="")SessionData session);

  // Unlike saveMarkup and saveRendition it takes no WsDocID. Only content, name and session go
  // out, and the stored item's WsDocID comes back.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/saveChatRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="saveChat", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SaveChat")
  @ResponseWrapper(localName="saveChatResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.SaveChatResponse")
  public abstract WsDocID saveChat(@WebParam(name="arg0", targetNamespace="")byte[] content, @WebParam(name="arg1", targetNamespace="")String name, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Takes only the session and returns an Intellistamp object.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getIntellistampRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getIntellistamp", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetIntellistamp")
  @ResponseWrapper(localName="getIntellistampResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetIntellistampResponse")
  public abstract Intellistamp getIntellistamp(@WebParam(name="arg0", targetNamespace="")SessionData session);

  // Takes only the session and returns the policy as a plain String, with no parsing or structure
  // applied on the client.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getMarkupPolicyRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getMarkupPolicy", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetMarkupPolicy")
  @ResponseWrapper(localName="getMarkupPolicyResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetMarkupPolicyResponse")
  public abstract String getMarkupPolicy(@WebParam(name="arg0", targetNamespace="")SessionData session);

  // Trades a key string and the session for a String. Its type matches the clbSessionId argument
  // that every clb operation and getRtcCollaboration take.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getClbSessionIDRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getClbSessionID", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetClbSessionID")
  @ResponseWrapper(localName="getClbSessionIDResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetClbSessionIDResponse")
  public abstract String getClbSessionID(@WebParam(name="arg0", targetNamespace="")String key, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // clbCloseMeeting, clbDocumentSet, clbInitSession, clbUserJoined, clbUserLeft and clbMarkupSaved
  // all take (String clbSessionId, String value, SessionData) and return boolean. Only their
  // wrapper element and action string set them apart, so calling the wrong one still compiles.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbCloseMeetingRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbCloseMeeting", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbCloseMeeting")
  @ResponseWrapper(localName="clbCloseMeetingResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbCloseMeetingResponse")
  public abstract boolean clbCloseMeeting(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")String value, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Same three-argument shape as the other clb notifications. The value string is passed through
  // unchanged as arg1 and the boolean reply is returned.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbDocumentSetRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbDocumentSet", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbDocumentSet")
  @ResponseWrapper(localName="clbDocumentSetResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbDocumentSetResponse")
  public abstract boolean clbDocumentSet(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")String value, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Same signature as the other clb notifications, sent under the clbInitSession wrapper and
  // action.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbInitSessionRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbInitSession", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbInitSession")
  @ResponseWrapper(localName="clbInitSessionResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbInitSessionResponse")
  public abstract boolean clbInitSession(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")String value, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Takes the clb session string and the session, without the value argument the notification
  // calls have, and returns an RtcGui object.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbGuiRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbGui", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbGui")
  @ResponseWrapper(localName="clbGuiResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbGuiResponse")
  public abstract RtcGui clbGui(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")SessionData session);

  // Combines a clb session string, a Field list sent as repeated arg1 elements, and the session.
  // The reply is a single RtcCollaboration.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getRtcCollaborationRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getRtcCollaboration", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetRtcCollaboration")
  @ResponseWrapper(localName="getRtcCollaborationResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetRtcCollaborationResponse")
  public abstract RtcCollaboration getRtcCollaboration(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")List<Field> fields, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Shares the clb notification shape. The value string travels as arg1 and the reply is a
  // boolean.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbUserJoinedRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbUserJoined", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbUserJoined")
  @ResponseWrapper(localName="clbUserJoinedResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbUserJoinedResponse")
  public abstract boolean clbUserJoined(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")String value, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Shares the clb notification shape, sent under the clbUserLeft wrapper and action.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbUserLeftRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbUserLeft", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbUserLeft")
  @ResponseWrapper(localName="clbUserLeftResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbUserLeftResponse")
  public abstract boolean clbUserLeft(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")String value, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Shares the clb notification shape and is distinguished only by the clbMarkupSaved wrapper and
  // action.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/clbMarkupSavedRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="clbMarkupSaved", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbMarkupSaved")
  @ResponseWrapper(localName="clbMarkupSavedResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.ClbMarkupSavedResponse")
  public abstract boolean clbMarkupSaved(@WebParam(name="arg0", targetNamespace="")String clbSessionId, @WebParam(name="arg1", targetNamespace="")String value, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Takes no arguments and needs no session; the String reply is read from the response's return
  // element.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getGUIDMSRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getGUIDMS", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetGUIDMS")
  @ResponseWrapper(localName="getGUIDMSResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetGUIDMSResponse")
  public abstract String getGUIDMS();

  // Sends docId, a Field list and the session, and returns DocList entries, one per repeated
  // return element. getBrowseGui returns a List<Field> of the same type as the fields argument.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/dmsBrowseRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="dmsBrowse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DmsBrowse")
  @ResponseWrapper(localName="dmsBrowseResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DmsBrowseResponse")
  public abstract List<DocList> dmsBrowse(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")List<Field> fields, @WebParam(name="arg2", targetNamespace="")SessionData session);

  // Returns the Attribute list that matches dmsSearch's criteria parameter type; setAttributes
  // takes the same Attribute type.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getSearchCriteriaRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getSearchCriteria", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetSearchCriteria")
  @ResponseWrapper(localName="getSearchCriteriaResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetSearchCriteriaResponse")
  public abstract List<Attribute> getSearchCriteria(@WebParam(name="arg0", targetNamespace="")SessionData session);

  // Has four arguments, marshalled as arg0 to arg3: docId, fields, criteria and session. Fields
  // and criteria are both lists but of different element types, so the compiler catches a swap
  // between them.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/dmsSearchRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="dmsSearch", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DmsSearch")
  @ResponseWrapper(localName="dmsSearchResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.DmsSearchResponse")
  public abstract List<DocList> dmsSearch(@WebParam(name="arg0", targetNamespace="")WsDocID docId, @WebParam(name="arg1", targetNamespace="")List<Field> fields, @WebParam(name="arg2", targetNamespace="")List<Attribute> criteria, @WebParam(name="arg3", targetNamespace="")SessionData session);

  // Takes only the session and returns Field entries, the type accepted by the fields parameter of
  // dmsSearch, dmsBrowse, listMarkup and saveMarkup.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getSearchGuiRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getSearchGui", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetSearchGui")
  @ResponseWrapper(localName="getSearchGuiResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetSearchGuiResponse")
  public abstract List<Field> getSearchGui(@WebParam(name="arg0", targetNamespace="")SessionData session);

  // Mirrors getSearchGui under its own action string, returning a Field list from the session
  // alone.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getBrowseGuiRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getBrowseGui", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetBrowseGui")
  @ResponseWrapper(localName="getBrowseGuiResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetBrowseGuiResponse")
  public abstract List<Field> getBrowseGui(@WebParam(name="arg0", targetNamespace="")SessionData session);

  // Takes only the session and returns a single MarkupGui object rather than a Field list, unlike
  // the search and browse GUI calls.
  @WebMethod(action="artifact.wsclient.vuelink.melsanor.com/BluePrint/getMarkupGuiRequest")
  @WebResult(targetNamespace="")
  @RequestWrapper(localName="getMarkupGui", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetMarkupGui")
  @ResponseWrapper(localName="getMarkupGuiResponse", targetNamespace="artifact.wsclient.vuelink.melsanor.com", className="com.melsanor.vuelink.wsclient.artifact.GetMarkupGuiResponse")
  public abstract MarkupGui getMarkupGui(@WebParam(name="arg0", targetNamespace="")SessionData session);
}

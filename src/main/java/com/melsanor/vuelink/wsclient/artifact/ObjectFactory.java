package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.melsanor.vuelink.wsclient.artifact package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melsanor.vuelink.wsclient.artifact
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DmsBrowseResponse }
     * 
     */
    public DmsBrowseResponse createDmsBrowseResponse() {
        // Each factory method only calls the public no-arg constructor. JAXB classes must keep
        // that constructor for unmarshalling to work.
        return new DmsBrowseResponse();
    }

    /**
     * Create an instance of {@link DocList }
     * 
     */
    public DocList createDocList() {
        return new DocList();
    }

    /**
     * Create an instance of {@link GetSearchGuiResponse }
     * 
     */
    public GetSearchGuiResponse createGetSearchGuiResponse() {
        return new GetSearchGuiResponse();
    }

    /**
     * Create an instance of {@link Field }
     * 
     */
    public Field createField() {
        return new Field();
    }

    /**
     * Create an instance of {@link GetDmsConfigResponse }
     * 
     */
    public GetDmsConfigResponse createGetDmsConfigResponse() {
        return new GetDmsConfigResponse();
    }

    /**
     * Create an instance of {@link DmsConfig }
     * 
     */
    public DmsConfig createDmsConfig() {
        return new DmsConfig();
    }

    /**
     * Create an instance of {@link DmsBrowse }
     * 
     */
    public DmsBrowse createDmsBrowse() {
        return new DmsBrowse();
    }

    /**
     * Create an instance of {@link WsDocID }
     * 
     */
    public WsDocID createWsDocID() {
        return new WsDocID();
    }

    /**
     * Create an instance of {@link SessionData }
     * 
     */
    public SessionData createSessionData() {
        return new SessionData();
    }

    /**
     * Create an instance of {@link OpenFileResponse }
     * 
     */
    public OpenFileResponse createOpenFileResponse() {
        return new OpenFileResponse();
    }

    /**
     * Create an instance of {@link IsRedirectResponse }
     * 
     */
    public IsRedirectResponse createIsRedirectResponse() {
        return new IsRedirectResponse();
    }

    /**
     * Create an instance of {@link SaveRendition }
     * 
     */
    public SaveRendition createSaveRendition() {
        return new SaveRendition();
    }

    /**
     * Create an instance of {@link GetBasicAttributes }
     * 
     */
    public GetBasicAttributes createGetBasicAttributes() {
        return new GetBasicAttributes();
    }

    /**
     * Create an instance of {@link IsRedirect }
     * 
     */
    public IsRedirect createIsRedirect() {
        return new IsRedirect();
    }

    /**
     * Create an instance of {@link ClbUserJoined }
     * 
     */
    public ClbUserJoined createClbUserJoined() {
        return new ClbUserJoined();
    }

    /**
     * Create an instance of {@link Download }
     * 
     */
    public Download createDownload() {
        return new Download();
    }

    /**
     * Create an instance of {@link SaveChat }
     * 
     */
    public SaveChat createSaveChat() {
        return new SaveChat();
    }

    /**
     * Create an instance of {@link GetGUIDMSResponse }
     * 
     */
    public GetGUIDMSResponse createGetGUIDMSResponse() {
        return new GetGUIDMSResponse();
    }

    /**
     * Create an instance of {@link GetClbSessionIDResponse }
     * 
     */
    public GetClbSessionIDResponse createGetClbSessionIDResponse() {
        return new GetClbSessionIDResponse();
    }

    /**
     * Create an instance of {@link GetXrefsResponse }
     * 
     */
    public GetXrefsResponse createGetXrefsResponse() {
        return new GetXrefsResponse();
    }

    /**
     * Create an instance of {@link RelatedDocument }
     * 
     */
    public RelatedDocument createRelatedDocument() {
        return new RelatedDocument();
    }

    /**
     * Create an instance of {@link GetRevisionsResponse }
     * 
     */
    public GetRevisionsResponse createGetRevisionsResponse() {
        return new GetRevisionsResponse();
    }

    /**
     * Create an instance of {@link SaveMarkup }
     * 
     */
    public SaveMarkup createSaveMarkup() {
        return new SaveMarkup();
    }

    /**
     * Create an instance of {@link MarkupList }
     * 
     */
    public MarkupList createMarkupList() {
        // A MarkupList is also a DocList, so it can appear wherever DocList content is expected.
        return new MarkupList();
    }

    /**
     * Create an instance of {@link OpenFile }
     * 
     */
    public OpenFile createOpenFile() {
        return new OpenFile();
    }

    /**
     * Create an instance of {@link ClbCloseMeeting }
     * 
     */
    public ClbCloseMeeting createClbCloseMeeting() {
        return new ClbCloseMeeting();
    }

    /**
     * Create an instance of {@link GetAllAttributes }
     * 
     */
    public GetAllAttributes createGetAllAttributes() {
        // Request and response wrappers come in pairs. When an operation is added, both classes
        // need an entry here.
        return new GetAllAttributes();
    }

    /**
     * Create an instance of {@link ClbDocumentSet }
     * 
     */
    public ClbDocumentSet createClbDocumentSet() {
        return new ClbDocumentSet();
    }

    /**
     * Create an instance of {@link GetSearchCriteria }
     * 
     */
    public GetSearchCriteria createGetSearchCriteria() {
        return new GetSearchCriteria();
    }

    /**
     * Create an instance of {@link ClbUserLeftResponse }
     * 
     */
    public ClbUserLeftResponse createClbUserLeftResponse() {
        return new ClbUserLeftResponse();
    }

    /**
     * Create an instance of {@link IsSearchEnabled }
     * 
     */
    public IsSearchEnabled createIsSearchEnabled() {
        return new IsSearchEnabled();
    }

    /**
     * Create an instance of {@link GetMarkupGuiResponse }
     * 
     */
    public GetMarkupGuiResponse createGetMarkupGuiResponse() {
        return new GetMarkupGuiResponse();
    }

    /**
     * Create an instance of {@link MarkupGui }
     * 
     */
    public MarkupGui createMarkupGui() {
        return new MarkupGui();
    }

    /**
     * Create an instance of {@link GetAllAttributesResponse }
     * 
     */
    public GetAllAttributesResponse createGetAllAttributesResponse() {
        return new GetAllAttributesResponse();
    }

    /**
     * Create an instance of {@link DocAttribute }
     * 
     */
    public DocAttribute createDocAttribute() {
        return new DocAttribute();
    }

    /**
     * Create an instance of {@link Ping }
     * 
     */
    public Ping createPing() {
        return new Ping();
    }

    /**
     * Create an instance of {@link ClbUserJoinedResponse }
     * 
     */
    public ClbUserJoinedResponse createClbUserJoinedResponse() {
        return new ClbUserJoinedResponse();
    }

    /**
     * Create an instance of {@link SetAttributesResponse }
     * 
     */
    public SetAttributesResponse createSetAttributesResponse() {
        return new SetAttributesResponse();
    }

    /**
     * Create an instance of {@link GetIntellistamp }
     * 
     */
    public GetIntellistamp createGetIntellistamp() {
        return new GetIntellistamp();
    }

    /**
     * Create an instance of {@link ClbInitSessionResponse }
     * 
     */
    public ClbInitSessionResponse createClbInitSessionResponse() {
        return new ClbInitSessionResponse();
    }

    /**
     * Create an instance of {@link SetAttributes }
     * 
     */
    public SetAttributes createSetAttributes() {
        return new SetAttributes();
    }

    /**
     * Create an instance of {@link Attribute }
     * 
     */
    public Attribute createAttribute() {
        return new Attribute();
    }

    /**
     * Create an instance of {@link ClbDocumentSetResponse }
     * 
     */
    public ClbDocumentSetResponse createClbDocumentSetResponse() {
        return new ClbDocumentSetResponse();
    }

    /**
     * Create an instance of {@link ClbUserLeft }
     * 
     */
    public ClbUserLeft createClbUserLeft() {
        return new ClbUserLeft();
    }

    /**
     * Create an instance of {@link GetMarkupPolicy }
     * 
     */
    public GetMarkupPolicy createGetMarkupPolicy() {
        return new GetMarkupPolicy();
    }

    /**
     * Create an instance of {@link GetPrivileges }
     * 
     */
    public GetPrivileges createGetPrivileges() {
        return new GetPrivileges();
    }

    /**
     * Create an instance of {@link ListMarkupResponse }
     * 
     */
    public ListMarkupResponse createListMarkupResponse() {
        return new ListMarkupResponse();
    }

    /**
     * Create an instance of {@link IsSearchEnabledResponse }
     * 
     */
    public IsSearchEnabledResponse createIsSearchEnabledResponse() {
        return new IsSearchEnabledResponse();
    }

    /**
     * Create an instance of {@link GetMarkupPolicyResponse }
     * 
     */
    public GetMarkupPolicyResponse createGetMarkupPolicyResponse() {
        return new GetMarkupPolicyResponse();
    }

    /**
     * Create an instance of {@link DmsSearchResponse }
     * 
     */
    public DmsSearchResponse createDmsSearchResponse() {
        return new DmsSearchResponse();
    }

    /**
     * Create an instance of {@link SaveMarkupResponse }
     * 
     */
    public SaveMarkupResponse createSaveMarkupResponse() {
        return new SaveMarkupResponse();
    }

    /**
     * Create an instance of {@link GetUserName }
     * 
     */
    public GetUserName createGetUserName() {
        return new GetUserName();
    }

    /**
     * Create an instance of {@link ListMarkup }
     * 
     */
    public ListMarkup createListMarkup() {
        return new ListMarkup();
    }

    /**
     * Create an instance of {@link DmsSearch }
     * 
     */
    public DmsSearch createDmsSearch() {
        return new DmsSearch();
    }

    /**
     * Create an instance of {@link GetBasicAttributesResponse }
     * 
     */
    public GetBasicAttributesResponse createGetBasicAttributesResponse() {
        return new GetBasicAttributesResponse();
    }

    /**
     * Create an instance of {@link BasicAttribute }
     * 
     */
    public BasicAttribute createBasicAttribute() {
        return new BasicAttribute();
    }

    /**
     * Create an instance of {@link ClbCloseMeetingResponse }
     * 
     */
    public ClbCloseMeetingResponse createClbCloseMeetingResponse() {
        return new ClbCloseMeetingResponse();
    }

    /**
     * Create an instance of {@link GetPrivilegesResponse }
     * 
     */
    public GetPrivilegesResponse createGetPrivilegesResponse() {
        return new GetPrivilegesResponse();
    }

    /**
     * Create an instance of {@link IsBrowseEnabledResponse }
     * 
     */
    public IsBrowseEnabledResponse createIsBrowseEnabledResponse() {
        return new IsBrowseEnabledResponse();
    }

    /**
     * Create an instance of {@link SaveRenditionResponse }
     * 
     */
    public SaveRenditionResponse createSaveRenditionResponse() {
        return new SaveRenditionResponse();
    }

    /**
     * Create an instance of {@link GetSearchCriteriaResponse }
     * 
     */
    public GetSearchCriteriaResponse createGetSearchCriteriaResponse() {
        return new GetSearchCriteriaResponse();
    }

    /**
     * Create an instance of {@link ClbGui }
     * 
     */
    public ClbGui createClbGui() {
        return new ClbGui();
    }

    /**
     * Create an instance of {@link GetSearchGui }
     * 
     */
    public GetSearchGui createGetSearchGui() {
        return new GetSearchGui();
    }

    /**
     * Create an instance of {@link GetGUIDMS }
     * 
     */
    public GetGUIDMS createGetGUIDMS() {
        return new GetGUIDMS();
    }

    /**
     * Create an instance of {@link ClbGuiResponse }
     * 
     */
    public ClbGuiResponse createClbGuiResponse() {
        return new ClbGuiResponse();
    }

    /**
     * Create an instance of {@link RtcGui }
     * 
     */
    public RtcGui createRtcGui() {
        return new RtcGui();
    }

    /**
     * Create an instance of {@link GetXrefs }
     * 
     */
    public GetXrefs createGetXrefs() {
        return new GetXrefs();
    }

    /**
     * Create an instance of {@link ClbMarkupSaved }
     * 
     */
    public ClbMarkupSaved createClbMarkupSaved() {
        return new ClbMarkupSaved();
    }

    /**
     * Create an instance of {@link Delete }
     * 
     */
    public Delete createDelete() {
        return new Delete();
    }

    /**
     * Create an instance of {@link IsBrowseEnabled }
     * 
     */
    public IsBrowseEnabled createIsBrowseEnabled() {
        return new IsBrowseEnabled();
    }

    /**
     * Create an instance of {@link GetIntellistampResponse }
     * 
     */
    public GetIntellistampResponse createGetIntellistampResponse() {
        return new GetIntellistampResponse();
    }

    /**
     * Create an instance of {@link Intellistamp }
     * 
     */
    public Intellistamp createIntellistamp() {
        return new Intellistamp();
    }

    /**
     * Create an instance of {@link GetRtcCollaborationResponse }
     * 
     */
    public GetRtcCollaborationResponse createGetRtcCollaborationResponse() {
        return new GetRtcCollaborationResponse();
    }

    /**
     * Create an instance of {@link RtcCollaboration }
     * 
     */
    public RtcCollaboration createRtcCollaboration() {
        return new RtcCollaboration();
    }

    /**
     * Create an instance of {@link GetDmsConfig }
     * 
     */
    public GetDmsConfig createGetDmsConfig() {
        return new GetDmsConfig();
    }

    /**
     * Create an instance of {@link GetRendition }
     * 
     */
    public GetRendition createGetRendition() {
        return new GetRendition();
    }

    /**
     * Create an instance of {@link GetMarkupGui }
     * 
     */
    public GetMarkupGui createGetMarkupGui() {
        return new GetMarkupGui();
    }

    /**
     * Create an instance of {@link GetRtcCollaboration }
     * 
     */
    public GetRtcCollaboration createGetRtcCollaboration() {
        return new GetRtcCollaboration();
    }

    /**
     * Create an instance of {@link ClbMarkupSavedResponse }
     * 
     */
    public ClbMarkupSavedResponse createClbMarkupSavedResponse() {
        return new ClbMarkupSavedResponse();
    }

    /**
     * Create an instance of {@link DownloadChunk }
     * 
     */
    public DownloadChunk createDownloadChunk() {
        return new DownloadChunk();
    }

    /**
     * Create an instance of {@link DownloadResponse }
     * 
     */
    public DownloadResponse createDownloadResponse() {
        return new DownloadResponse();
    }

    /**
     * Create an instance of {@link SaveChatResponse }
     * 
     */
    public SaveChatResponse createSaveChatResponse() {
        return new SaveChatResponse();
    }

    /**
     * Create an instance of {@link GetBrowseGui }
     * 
     */
    public GetBrowseGui createGetBrowseGui() {
        return new GetBrowseGui();
    }

    /**
     * Create an instance of {@link PingResponse }
     * 
     */
    public PingResponse createPingResponse() {
        return new PingResponse();
    }

    /**
     * Create an instance of {@link DeleteResponse }
     * 
     */
    public DeleteResponse createDeleteResponse() {
        return new DeleteResponse();
    }

    /**
     * Create an instance of {@link GetRenditionResponse }
     * 
     */
    public GetRenditionResponse createGetRenditionResponse() {
        return new GetRenditionResponse();
    }

    /**
     * Create an instance of {@link Rendition }
     * 
     */
    public Rendition createRendition() {
        return new Rendition();
    }

    /**
     * Create an instance of {@link ClbInitSession }
     * 
     */
    public ClbInitSession createClbInitSession() {
        return new ClbInitSession();
    }

    /**
     * Create an instance of {@link DownloadChunkResponse }
     * 
     */
    public DownloadChunkResponse createDownloadChunkResponse() {
        return new DownloadChunkResponse();
    }

    /**
     * Create an instance of {@link GetClbSessionID }
     * 
     */
    public GetClbSessionID createGetClbSessionID() {
        return new GetClbSessionID();
    }

    /**
     * Create an instance of {@link GetUserNameResponse }
     * 
     */
    public GetUserNameResponse createGetUserNameResponse() {
        return new GetUserNameResponse();
    }

    /**
     * Create an instance of {@link GetBrowseGuiResponse }
     * 
     */
    public GetBrowseGuiResponse createGetBrowseGuiResponse() {
        return new GetBrowseGuiResponse();
    }

    /**
     * Create an instance of {@link GetRevisions }
     * 
     */
    public GetRevisions createGetRevisions() {
        return new GetRevisions();
    }

    /**
     * Create an instance of {@link MarkupDisplayOption }
     * 
     */
    public MarkupDisplayOption createMarkupDisplayOption() {
        // The returned instance has every flag false until it is set.
        return new MarkupDisplayOption();
    }

    /**
     * Create an instance of {@link RtcSession }
     * 
     */
    public RtcSession createRtcSession() {
        return new RtcSession();
    }

    /**
     * Create an instance of {@link RtcDisplayOption }
     * 
     */
    public RtcDisplayOption createRtcDisplayOption() {
        return new RtcDisplayOption();
    }

    /**
     * Create an instance of {@link OptionList }
     * 
     */
    public OptionList createOptionList() {
        return new OptionList();
    }

}

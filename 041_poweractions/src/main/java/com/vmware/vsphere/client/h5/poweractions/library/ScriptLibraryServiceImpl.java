/*
 * Reads content library data through the data query service and the content library vAPI services.
 * getScriptLibraries lists every library with its id, name and whether it is local.
 * getScriptLibraryItems lists the items of type "script" in one library and makes one extra
 * file-list call per item to take the first file's extension. getScriptLibraryItemContent opens a
 * download session, prepares the item's first file, polls until it is prepared, and downloads it
 * over HTTPS using an SSL context built from the vCenter thumbprint. It then parses the script
 * parameters, and the session is deleted in a finally block once it has been created.
 */
package com.vmware.vsphere.client.h5.poweractions.library;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptContent;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptLibrary;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptLibraryItem;
import com.vmware.vsphere.client.h5.poweractions.utils.PowerActionsUtil;
import com.vmware.vsphere.client.h5.poweractions.utils.ScriptParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Service for communicating with the content library.
 */
public class ScriptLibraryServiceImpl implements ScriptLibraryService {
   private static final Log _logger = LogFactory.getLog(ScriptLibraryServiceImpl.class);

   /**
    * Item model name; the item property paths below are built as this prefix plus "/" and a
    * property.
    */
   public static final String LIBRARY_ITEM_MODEL = "com.vmware.content.library.ItemModel";
   private static final String SCRIPT_LIBRARY_ITEM_TYPE = "script";
   private static final String LIBRARY_ITEM_TYPE_PROPERTY = LIBRARY_ITEM_MODEL + "/type";
   private static final String LIBRARY_ITEM_LIBRARY_ID_PROPERTY = LIBRARY_ITEM_MODEL + "/libraryId";
   private static final String LIBRARY_ITEM_NAME_PROPERTY = LIBRARY_ITEM_MODEL + "/name";
   private static final String LIBRARY_ITEM_ID_PROPERTY = LIBRARY_ITEM_MODEL + "/id";
   private static final String LIBRARY_ITEM_DESCRIPTION_PROPERTY = LIBRARY_ITEM_MODEL + "/description";
   private static final String LIBRARY_ITEM_MODIFIED_TIME_PROPERTY = LIBRARY_ITEM_MODEL + "/lastModifiedTime.@formatted";
   private static final String LIBRARY_ITEM_SYNC_TIME_PROPERTY = LIBRARY_ITEM_MODEL + "/lastSyncTime.@formatted";
   private static final String LIBRARY_ITEM_LIBRARY_NAME_PROPERTY = LIBRARY_ITEM_MODEL + "/libraryName";
   private static final String LIBRARY_ITEM_SIZE_PROPERTY = LIBRARY_ITEM_MODEL + "/size.@formatted";
   private static final String LIBRARY_ITEM_VERSION_PROPERTY = LIBRARY_ITEM_MODEL + "/contentVersion";
   private static final String LIBRARY_MODEL = "com.vmware.content.LibraryModel";
   private static final String LIBRARY_NAME_PROPERTY = LIBRARY_MODEL + "/name";
   private static final String LIBRARY_ID_PROPERTY = LIBRARY_MODEL + "/id";
   private static final String LIBRARY_TYPE_PROPERTY = LIBRARY_MODEL + "/type";
   /**
    * The loop condition is counter <= limit, so a file that never becomes prepared costs 11 status
    * calls and 11 sleeps of 500 ms, about 5.5 s in total.
    */
   private static final int SESSION_STATE_POLL_LIMIT = 10; // Limit of times for polling the file preparation status

   /**
    * All collaborators are injected through the constructor and never reassigned.
    */
   private final QueryService _queryService;
   private final File _fileService;
   private final KeystoreService _keystoreService;
   private final DownloadSession _downloadSession;
   private final com.vmware.content.library.item.downloadsession.File _downloadSessionFile;

   /**
    * Service for communicating with the content libary api.
    *
    * @param queryServiceFactory The service factory of query service.
    * @param fileService The file service for finding info about the library item.
    * @param keystoreService The trusted keystore service.
    * @param downloadSession The download session api service.
    * @param downloadSessionFile The file api service.
    */
   public ScriptLibraryServiceImpl(QueryServiceFactory queryServiceFactory,
                                   File fileService,
                                   KeystoreService keystoreService,
                                   DownloadSession downloadSession,
                                   com.vmware.content.library.item.downloadsession.File downloadSessionFile) {
      _queryService = queryServiceFactory.getQueryService();
      _fileService = fileService;
      _keystoreService = keystoreService;
      _downloadSession = downloadSession;
      _downloadSessionFile = downloadSessionFile;
   }

   @Override
   public List<ScriptLibrary> getScriptLibraries() {
      // There is no where clause, so every library visible to the query service is returned, not
      // only those holding scripts.
      ResultSet librariesResult = _queryService
         .select(
            LIBRARY_ID_PROPERTY,
            LIBRARY_NAME_PROPERTY,
            LIBRARY_TYPE_PROPERTY)
         .from(LIBRARY_MODEL)
         .fetch();

      List<ScriptLibrary> scriptLibraries = new ArrayList<>(librariesResult.getItems().size());
      for (ResourceItem resultItem : librariesResult.getItems()) {
         ScriptLibrary scriptLibrary = new ScriptLibrary();
         // The id is kept as the full URI string; getScriptLibraryItems later reduces it to the
         // object id with PowerActionsUtil.getVapiUriObjectId.
         URI libraryUri = (URI) resultItem.get(LIBRARY_ID_PROPERTY);
         scriptLibrary.id = libraryUri.toString();
         scriptLibrary.name = (String) resultItem.get(LIBRARY_NAME_PROPERTY);

         LibraryModel.LibraryType libraryType = (LibraryModel.LibraryType) resultItem.get(LIBRARY_TYPE_PROPERTY);
         // Calling equals on the constant makes a null library type yield false instead of
         // throwing.
         scriptLibrary.isLocalLibrary = LibraryModel.LibraryType.LOCAL.equals(libraryType);
         scriptLibraries.add(scriptLibrary);
      }

      return scriptLibraries;
   }

   @Override
   public List<ScriptLibraryItem> getScriptLibraryItems(String scriptLibraryId) {
      // Both predicates must hold: the item type is "script" and the item's libraryId equals the
      // object id taken from the given library URI.
      ResultSet resultSet = _queryService
              .select(
                      LIBRARY_ITEM_ID_PROPERTY,
                      LIBRARY_ITEM_NAME_PROPERTY,
                      LIBRARY_ITEM_DESCRIPTION_PROPERTY,
                      LIBRARY_ITEM_SYNC_TIME_PROPERTY,
                      LIBRARY_ITEM_MODIFIED_TIME_PROPERTY,
                      LIBRARY_ITEM_LIBRARY_NAME_PROPERTY,
                      LIBRARY_ITEM_SIZE_PROPERTY,
                      LIBRARY_ITEM_VERSION_PROPERTY)
              .from(LIBRARY_ITEM_MODEL)
              .where(
                      LogicalOperator.AND,
                      new PropertyPredicate(
                              LIBRARY_ITEM_TYPE_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL,
                              SCRIPT_LIBRARY_ITEM_TYPE),
                      new PropertyPredicate(
                              LIBRARY_ITEM_LIBRARY_ID_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL,
                              PowerActionsUtil.getVapiUriObjectId(scriptLibraryId)))
              .fetch();

      // Presized to the result count; the items are mapped one to one in result order.
      List<ScriptLibraryItem> scriptItems = new ArrayList<>(resultSet.getItems().size());
      for (ResourceItem resultItem : resultSet.getItems()) {
         ScriptLibraryItem scriptLibraryItem = new ScriptLibraryItem();
         scriptLibraryItem.name = (String) resultItem.get(LIBRARY_ITEM_NAME_PROPERTY);
         URI libraryItem = (URI) resultItem.get(LIBRARY_ITEM_ID_PROPERTY);
         scriptLibraryItem.id = libraryItem.toString();
         scriptLibraryItem.description = (String) resultItem.get(LIBRARY_ITEM_DESCRIPTION_PROPERTY);
         scriptLibraryItem.lastModifiedDate = (String) resultItem.get(LIBRARY_ITEM_MODIFIED_TIME_PROPERTY);
         scriptLibraryItem.lastSyncDate = (String) resultItem.get(LIBRARY_ITEM_SYNC_TIME_PROPERTY);
         scriptLibraryItem.size = (String) resultItem.get(LIBRARY_ITEM_SIZE_PROPERTY);
         scriptLibraryItem.libraryName = (String) resultItem.get(LIBRARY_ITEM_LIBRARY_NAME_PROPERTY);
         // The raw contentVersion value is turned into a string and converted by
         // PowerActionsUtil.getLibraryItemContentVersion.
         scriptLibraryItem.version = PowerActionsUtil
            .getLibraryItemContentVersion(resultItem.get(LIBRARY_ITEM_VERSION_PROPERTY).toString());
         // This issues a separate file-list call for every item in the result.
         scriptLibraryItem.scriptType = getScriptFileExtension(libraryItem);
         scriptItems.add(scriptLibraryItem);
      }

      return scriptItems;
   }

   @Override
   public ScriptContent getScriptLibraryItemContent(String libraryItemUri) throws Exception {
      ScriptContent scriptContent = new ScriptContent();
      // The URI is split into a node id and an object id: the node id goes into every invocation
      // config, and the object id identifies the item for the download session.
      String libraryItemNodeUuid = PowerActionsUtil.getVapiUriNodeId(libraryItemUri);
      String libraryItemId = PowerActionsUtil.getVapiUriObjectId(libraryItemUri);

      // Create download session
      DownloadSessionModel downloadSpec = new DownloadSessionModel();
      downloadSpec.setLibraryItemId(libraryItemId);
      // The same client token goes into the create call and into the invocation config that is
      // later reused for the delete.
      String newClientToken = VapiUtil.newClientToken();
      InvocationConfig downloadSessionInvConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid, newClientToken);

      // The session is created before the try, so the finally block only runs when a session id
      // exists; a failed create skips the delete.
      String downloadSessionId = _downloadSession.create(newClientToken, downloadSpec, downloadSessionInvConfig);

      try {
         // List files in library item
         InvocationConfig invocationConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid);
         // File calls use a config built from the node id without a client token.
         List<FileTypes.Info> filesToDownload = _downloadSessionFile.list(downloadSessionId, invocationConfig);

         // If the item has no files, scriptContent is returned with body and params left unset.
         if (!filesToDownload.isEmpty()) {
            // Only the first listed file is downloaded; any further files in the item are ignored.
            String fileName = filesToDownload.get(0).getName();

            // The info returned by prepare is replaced by the first get inside the loop.
            FileTypes.Info downloadFileInfo = _downloadSessionFile.prepare(
               downloadSessionId, fileName, null, invocationConfig);
            // Wait until the file is prepared for download
            int counter = 0;
            // The loop polls the file status and stops as soon as it reads PREPARED, or when the
            // counter passes the limit.
            while (counter <= SESSION_STATE_POLL_LIMIT) {
               downloadFileInfo = _downloadSessionFile.get(downloadSessionId, fileName, invocationConfig);
               if (FileTypes.PrepareStatus.PREPARED.equals(downloadFileInfo.getStatus())) {
                  break;
               }
               counter++;
               TimeUnit.MILLISECONDS.sleep(500);
            }

            // The loop can end by hitting the limit without PREPARED; the download is attempted
            // only when an endpoint is present, otherwise the content stays empty.
            if (downloadFileInfo != null && downloadFileInfo.getDownloadEndpoint() != null) {
               URI downloadUri = downloadFileInfo.getDownloadEndpoint().getUri();
               // The vCenter service is looked up by the item's node id only to supply the server
               // thumbprint for the HTTPS download.
               VcService vcService = VimSessionUtil.getService(libraryItemNodeUuid);
               String content = downloadLibraryItemFromURI(downloadUri, vcService.getThumbprint());
               scriptContent.body = content;
               // Parameters are parsed from the same downloaded text that is stored as the body.
               scriptContent.params = ScriptParser.extractScriptParams(content);
            }
         }
      } finally {
         // Runs whether the download succeeds or throws, so no download session is left open on
         // the server.
         _downloadSession.delete(downloadSessionId, downloadSessionInvConfig);
      }

      return scriptContent;
   }

   /**
    * Returns null when the URI is null, when no file service was injected, or when the item has no
    * files; for a first file named "deploy.ps1" it returns "ps1".
    */
   private String getScriptFileExtension(URI libraryItem) {
      if (libraryItem == null || _fileService == null) {
         return null;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItem);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItem);

      InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid);
      List<com.vmware.content.library.item.FileTypes.Info> files = _fileService.list(libraryItemId, invConfig);

      if (!files.isEmpty()) {
         return FilenameUtils.getExtension(files.get(0).getName());
      }

      return null;
   }

   /**
    * Create a HTTP client to get and transfer a script file from given HTTP URI.
    *
    * @param downloadUri The URI to download from.
    * @param thumbprint The thumbprint of the server.
    * @return The file content of provided URI.
    */
   private String downloadLibraryItemFromURI(URI downloadUri, String thumbprint) {
      // Stays empty if the response has no entity.
      String content = "";
      try {
         SSLBuilder builder = new SSLBuilder();
         SSLContext sslContext;
         // With a thumbprint, the SSL context is built by SSLBuilder from it; without one, the JVM
         // default SSLContext is used.
         if (thumbprint != null) {
            builder = builder.thumbprint(thumbprint);
            SSLBuilder.SSLContextAndHostnameVerifier ctxAndVerifier = builder.buildSSLContext();
            sslContext = ctxAndVerifier.getSslContext();
         } else {
            sslContext = SSLContext.getDefault();
         }

         HttpGet httpGet = new HttpGet(downloadUri);
         // Try-with-resources closes the response and then the client, even when reading the body
         // fails.
         try (CloseableHttpClient httpClient = HttpClients.custom()
                  .setSSLContext(sslContext)
                  .build();
               CloseableHttpResponse response = httpClient.execute(httpGet)) {
            content = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
         }
      } catch (Exception ex) {
         // Any failure, including SSL setup, is logged and rethrown as an IllegalStateException,
         // which leaves getScriptLibraryItemContent after its finally block deletes the session.
         _logger.error("System Error: Unable to download the script file content.", ex);
         throw new IllegalStateException("Unable to download the script file content.", ex);
      }
      return content;
   }
}

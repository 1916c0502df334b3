/*
 * Prepares content uploads for content library items through vAPI update sessions, and offers
 * helpers for localized messages, export endpoints and item deletion. The two public trigger
 * methods both hand off to one internal routine, which picks a path from the spec's transfer type.
 * A PUSH transfer opens a session with files that have no source endpoint and returns their upload
 * endpoints to the caller. Any other type opens a session on a remote URL, waits for the preview
 * and completes the session when there are no warnings. If any step throws, or the preview ends in
 * ERROR, the library item is deleted; otherwise a task is looked up from the session ID through
 * the task monitor.
 */
package com.vmware.vsphere.client.libraryItem.util;

import com.vmware.content.library.Item;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.File;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.library.util.LibraryUtil;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemEndpointInfo;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemResult;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemSpec;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;

/**
 * Util class which contains static methods for creating VAPI classes which are
 * later used by library item operations.
 */
public class LibraryItemUtil {
   /**
    * Name of the resource bundle used for every localized lookup in this class.
    */
   public static String LIBRARY_SERVICE_STRINGS = "libraryservice";

   private static final Log _logger = LogFactory.getLog(LibraryItemUtil.class);

   /**
    * The bundle is loaded through the class loader of LibraryUtil, not of this class.
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(LIBRARY_SERVICE_STRINGS, key,
            LibraryUtil.class.getClassLoader());
   }

   /**
    * The localized message is wrapped by ErrorTransformUtil and returned, not thrown, so the
    * caller decides where to use it.
    */
   public static Exception getLocalizedError(String key) {
      String message = getLocalizedString(key);
      return ErrorTransformUtil.convertError(message);
   }

   /**
    * Returns true when the URI is null or its string form has no characters, and false otherwise.
    */
   public static Boolean isNullOrEmpty(URI uri) {
      Boolean isNullOrEmpty = false;
      if (uri == null || StringUtils.isEmpty(uri.toString())) {
         isNullOrEmpty = true;
      }
      return isNullOrEmpty;
   }

  /**
   * Behaves the same as triggerUploadContentsUpdate: whether existing session files are replaced
   * depends on importSpec.isUpdate, not on which entry point is called.
   */
  public static OperationResult triggerUploadContentsAdd(
        ImportLibraryItemSpec importSpec,
        String libraryItemId,
        OperationResult operationResult,
        Item libraryItemService,
        UpdateSession updateSession,
        File updateSessionFile,
        VapiTaskMonitor vapiTaskMonitor) {
     return triggerUploadContentsInternal(importSpec, libraryItemId,
           operationResult, libraryItemService, updateSession,
           updateSessionFile, vapiTaskMonitor);
  }

  /**
   * Same delegation as triggerUploadContentsAdd, so the spec's isUpdate flag alone decides update
   * behaviour.
   */
  public static OperationResult triggerUploadContentsUpdate(
        ImportLibraryItemSpec importSpec,
        String libraryItemId,
        OperationResult operationResult,
        Item libraryItemService,
        UpdateSession updateSession,
        File updateSessionFile,
        VapiTaskMonitor vapiTaskMonitor) {
     return triggerUploadContentsInternal(
           importSpec, libraryItemId,
           operationResult, libraryItemService,
           updateSession,
           updateSessionFile, vapiTaskMonitor);
  }

   /**
    * Creates the upload or import session for the library item. On failure
    * the library item is deleted, otherwise the import task is attached.
    */
   private static OperationResult triggerUploadContentsInternal(
         ImportLibraryItemSpec importSpec,
         String libraryItemId,
         OperationResult operationResult,
         Item libraryItemService,
         UpdateSession updateSession,
         File updateSessionFile,
         VapiTaskMonitor vapiTaskMonitor) {
      // Stays null if session creation fails, which is why getTask is only reached on the success
      // branch.
      String sessionId = null;
      LibraryItemResult result = new LibraryItemResult();
      List<LibraryItemEndpointInfo> endPointList = null;
      boolean isImportInErrorState = false;
      URI libraryUri = importSpec.target;
      // Node UUID taken from the target library URI routes every vAPI call below to the node that
      // owns the library.
      String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      try {
         // transferType must be the exact name of a FileTypes.SourceType constant, because the
         // session helpers also pass it to SourceType.valueOf.
         if (importSpec.transferType.equals(FileTypes.SourceType.PUSH.name())) {
            // create & get upload end point for from local multiple file.
            if (!ArrayUtils.isEmpty(importSpec.multipleSources)) {
               // A non-empty multipleSources array selects the multi-file session; a null or empty
               // array falls through to the single-file session built from importSpec.source.
               sessionId =
                     createUploadLocalMultipleFilesSession(
                           libraryItemId, updateSessionFile, updateSession,
                           importSpec);
            }
            else {
               // create & get upload end point for from local file.
               sessionId =
                     createUploadLocalFileSession(
                           libraryItemId, updateSessionFile, updateSession,
                           importSpec);
            }

            // On the URL path sessionId is taken from the returned session model.
            endPointList = getLibraryItemEndPointList(updateSessionFile,
                  sessionId, libraryNodeUuid);

            // For PUSH the caller gets the session ID together with one upload endpoint per
            // session file, so it can push the contents itself.
            result.sessionId = sessionId;
            result.endPointList = endPointList;
            operationResult.result = result;
         } else {
            // create & get upload end point for OVA/OVF Template uploaded using
            // remote URL.

            UpdateSessionModel model =
                  createImportFromURLSession(libraryItemId,
                        updateSessionFile, updateSession, importSpec);
            // For URL imports the whole session model becomes the result, so the caller can read
            // the preview warnings when the session was left uncompleted.
            sessionId = model.getId();
            //check if there was an import error - preview failed
            isImportInErrorState = model.getState() == UpdateSessionModel.State.ERROR
                  ? true
                  : false;

            operationResult.result = model;
         }
         // Set only when neither path threw, since the assignment comes after both branches inside
         // the try.
         operationResult.entity = libraryUri;
      } catch (Exception e) {
         // Failures from either path land here, including those the session helpers rethrow after
         // cancelling their session.
         _logger.error("Preparing file upload failed. spec = "
               + ObjectUtil.prettyPrint(importSpec), e);
         operationResult.error = ErrorTransformUtil.convertError(e);
      }

      // Either a caught exception or a preview that ended in ERROR removes the item created for
      // this import, and no task is attached in that case.
      if (operationResult.error != null || isImportInErrorState) {
         // Delete the created library item
         String libraryItemNodeUuid =
               VapiUriSchemeUtil.getNodeUuid(libraryUri);
         // The three-argument overload logs and swallows its own failures, so a failed delete does
         // not replace the error already stored in operationResult.
         deleteLibraryItem(libraryItemId, libraryItemNodeUuid,
               libraryItemService);
      } else {
         // No error, add task to import
         operationResult.task = getTask(sessionId, vapiTaskMonitor);
      }

      // The same OperationResult instance that was passed in is filled in and returned.
      return operationResult;
   }


   /**
    * Lists the upload end points of the files in the given update session.
    */
   public static List<LibraryItemEndpointInfo> getLibraryItemEndPointList(
         File updateSessionFile, String sessionId, String libraryNodeUuid) {
      // Get End Point
      List<LibraryItemEndpointInfo> endPointList = new ArrayList<>();
      // The config carries only the node UUID, no session token, because this is a read of an
      // existing session.
      InvocationConfig invConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid);
      // Lists every file currently in the session; the endpoint list follows the order the service
      // returns.
      List<FileTypes.Info> fileInfoList = updateSessionFile.list(sessionId, invConfig);

      // Construct a list of LibraryItemEndpointInfo from File.Info
      for (FileTypes.Info fileInfo : fileInfoList) {
         _logger.info("Upload end point for source:" + fileInfo.getName() + ":"
               + fileInfo.getUploadEndpoint().getUri());
         // Each entry pairs the file name with the upload URI the service assigned to that file.
         endPointList.add(new LibraryItemEndpointInfo(fileInfo.getName(),
               fileInfo.getUploadEndpoint().getUri()));
      }
      return endPointList;
   }

   /**
    * Generate URI objects that will be later used to access files on VC
    * @param ovfFileInfos info about ovf library item files
    * @return List<LibraryItemEndpointInfo>
    */
   public static List<LibraryItemEndpointInfo> getOVFExportURIs(
         List<OvfFileInfo> ovfFileInfos) {
      // Files whose download URL is null are logged and skipped, so the returned list can be
      // shorter than the input.
      List<LibraryItemEndpointInfo> endPointList =
            new ArrayList<>(ovfFileInfos.size());
      for (OvfFileInfo fileInfo : ovfFileInfos) {
         URI fileUri = fileInfo.getFileUrl();
         String fileName = fileInfo.getName();
         if (fileUri != null) {
            endPointList.add(createEndpoint(fileName, fileUri));
         } else {
            _logger.info("Download url not available for file: " + fileName);
         }
      }
      return endPointList;
   }

   /**
    * Create endpoint for file, make sure path encoding is done correctly.
    * @param fileName
    * @param fileUri
    * @return LibraryItemEndpointInfo
    */
   public static LibraryItemEndpointInfo createEndpoint(
         String fileName, URI fileUri) {
      // Rebuilding the URI from its decoded path lets URIBuilder encode the path again, e.g. for
      // file names that contain spaces.
      try {
         URIBuilder uriBuilder = new URIBuilder(fileUri);
         uriBuilder.setPath(fileUri.getPath());
         fileUri = uriBuilder.build();
      } catch (URISyntaxException ex) {
         // Return original URI, will most likely not work, but couldn't encode
         // it correctly.
         _logger.warn("Uri was not well formed, export may not work : "
               + fileUri);
      }
      // On a URISyntaxException the URI passed in is used unchanged.
      return new LibraryItemEndpointInfo(fileName, fileUri);
   }

   /**
    * Delete the specified library item
    * @param libraryItemId
    * @param libraryNodeUuid
    * @param libraryItemStub
    * @param vapiTaskMonitor
    * @return OperationResult from delete operation
    */
   public static OperationResult deleteLibraryItem(
         String libraryItemId,
         String libraryNodeUuid,
         Item libraryItemStub,
         VapiTaskMonitor vapiTaskMonitor) {
      OperationResult operationResult = new OperationResult();

      // The callback is bound to the task monitor and the library node, and supplies the
      // invocation config used for the delete.
      VapiAsyncCallback<Void> asyncCallback =
            new VapiAsyncCallback<Void>(vapiTaskMonitor, libraryNodeUuid);

      try {
         // The delete is issued asynchronously; the callback receives its completion.
         libraryItemStub.delete(libraryItemId, asyncCallback,
               asyncCallback.getInvocationConfig());
         // Blocks until the activation of the delete call is known, so getTask can resolve the
         // task from the activation ID.
         asyncCallback.waitForActivationTask();
         // getTask returns null on failure, so a result with neither task nor error is possible.
         operationResult.task =
               getTask(asyncCallback.getActivationId(), vapiTaskMonitor);
      } catch (InterruptedException | ExecutionException e) {
         _logger.error("Deleting library item: " + libraryItemId, e);
         // Only interruption and execution failures are recorded here; other exceptions propagate
         // to the caller.
         operationResult.error = e;
      }
      return operationResult;
   }

   /**
    * Synchronous, best-effort variant used for cleanup: it does nothing when either ID is null and
    * only logs a failed delete.
    */
   public static void deleteLibraryItem(
         String libraryItemId, String libraryNodeUuid, Item libraryItemStub) {

      if (libraryItemId != null && libraryNodeUuid != null) {
         try {
            InvocationConfig invConfig =
                  VapiUtil.newInvocationConfig(libraryNodeUuid);
            libraryItemStub.delete(libraryItemId, invConfig);
         } catch (Exception e) {
            _logger.error(String.format(
                  "Failed to delete library item with ID: %s.", libraryItemId),
                  e);
         }
      }
   }

   /**
    * The caller chooses the endpoint: a remote source for URL imports, or null when the client
    * uploads the content.
    */
   public static FileTypes.AddSpec createAddFileSpec(
         String fileName, FileTypes.SourceType sourceType,
         TransferEndpoint endpoint) {
      FileTypes.AddSpec fileSpec = new FileTypes.AddSpec();
      fileSpec.setName(fileName);
      fileSpec.setSourceType(sourceType);
      fileSpec.setSourceEndpoint(endpoint);
      return fileSpec;
   }

   /**
    * Creates an import session. Preforms preview. If no warnings complete
    * the session.
    */
   private static UpdateSessionModel createImportFromURLSession(
         String libraryItemId,
         File updateSessionFile,
         UpdateSession updateSession,
         ImportLibraryItemSpec importSpec) throws Exception {

      // Every call below reads from importSpec; target supplies the node UUID and source supplies
      // the file name.
      URI source = importSpec.source;
      String sslThumbprint = importSpec.sslThumbprint;
      String transferType = importSpec.transferType;
      boolean isUpdate = importSpec.isUpdate;
      // Create new update session for the library item
      UpdateSessionModel createSpec = new UpdateSessionModel();
      createSpec.setLibraryItemId(libraryItemId);
      // A fresh client token for each session is passed both to create and to its invocation
      // config.
      String sessionToken = VapiUtil.newClientToken();
      URI libraryUri = importSpec.target;
      String libraryNodeUuid =
            VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid, sessionToken);

      // Creation happens before the try, so a failure here propagates with no session to cancel.
      String sessionId = updateSession.create(sessionToken, createSpec,
            invConfig);

      // Any failure after the session exists, including the preview wait, cancels the session
      // before rethrowing.
      try {
      // Create the AddSpec and start the update session
      TransferEndpoint endpoint = new TransferEndpoint();
      endpoint.setSslCertificateThumbprint(sslThumbprint);
      endpoint.setUri(source);
      String fileName = TransferUtil.getSourceFileName(source);
      // Calls after creation use a config without the session token.
      InvocationConfig noActIdInvConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid);
      // For updates, every file already in the session is removed first, so the session holds only
      // the new source.
      if (isUpdate) {
         // Cleanup all files before adding updated files.
         List<FileTypes.Info> fileInfoList =
               updateSessionFile.list(sessionId, noActIdInvConfig);
         for (FileTypes.Info fileInfo : fileInfoList) {
            updateSessionFile.remove(sessionId, fileInfo.getName(),
                  noActIdInvConfig);
         }
      }

      // An unknown transferType makes valueOf throw IllegalArgumentException, which the catch
      // turns into a cancelled session.
      FileTypes.AddSpec fileSpec = createAddFileSpec(fileName,
            FileTypes.SourceType.valueOf(transferType), endpoint);
      updateSessionFile.add(sessionId, fileSpec, noActIdInvConfig);
      _logger.info(String.format(
            "Created import session from URL with ID: %s for library item with ID: %s.",
            sessionId, libraryItemId));

      // Wait until preview is finished before completing the session. (i.e
      // until preview status is not PREPARING or UNAVAILABLE)
      UpdateSessionModel model =
            updateSession.get(sessionId, noActIdInvConfig);
      // The preview state is compared by its string form, and the session is polled once a second
      // while it reads PREPARING or UNAVAILABLE.
      while (model != null && model.getPreviewInfo() != null &&
            ("PREPARING".equals(model.getPreviewInfo().getState().toString())
                  || "UNAVAILABLE".equals(model.getPreviewInfo().getState().toString()))) {
         // An interrupt during the sleep goes through the catch below, so the session is
         // cancelled.
         Thread.sleep(1000);
         model = updateSession.get(sessionId, noActIdInvConfig);
      }

      // With no preview info the warnings are treated as absent, so the session is completed.
      List<PreviewWarningInfo> warnings =
            model.getPreviewInfo() != null
                  ? model.getPreviewInfo().getWarnings()
                  : null;
      // When warnings exist the session stays open and the model carrying them is returned.
      if (warnings == null || warnings.size() == 0) {
         // Complete the session when the preview has no warnings.
         updateSession.complete(sessionId, noActIdInvConfig);
         _logger.info(String.format(
               "Session with ID: %s completed successfully.", sessionId));
      }

      // This is the model from the last poll, read before complete was called, so its state does
      // not show the completion.
      return model;
      } catch (Exception e) {
         // we need to cleanup the update session
         updateSession.cancel(sessionId,
               VapiUtil.newInvocationConfig(libraryNodeUuid));
         // Rethrowing lets triggerUploadContentsInternal record the error and delete the library
         // item.
         throw e;
      }
   }

   /**
    * Creates an update session for uploading a local file.
    * @return Session ID
    */
   private static String createUploadLocalFileSession(
         String libraryItemId,
         File updateSessionFile,
         UpdateSession updateSession,
         ImportLibraryItemSpec importSpec) {

      // Only source, transferType, isUpdate, the add flags and target are read; sslThumbprint is
      // not used for local uploads.
      URI source = importSpec.source;
      String transferType = importSpec.transferType;
      boolean isUpdate = importSpec.isUpdate;
      // Create new update session for the library item
      UpdateSessionModel createSpec = new UpdateSessionModel();
      createSpec.setLibraryItemId(libraryItemId);
      String sessionToken = VapiUtil.newClientToken();
      URI libraryUri = importSpec.target;
      String libraryNodeUuid =
            VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid, sessionToken);

      // Created outside the try, so a failed create leaves nothing to cancel.
      String sessionId = updateSession.create(sessionToken, createSpec,
            invConfig);

      // Create the AddSpec and start the update session
      String fileName = TransferUtil.getSourceFileName(source);
      // Calls after creation use a config without the session token.
      InvocationConfig noActIdInvConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid);
      try {
      if (isUpdate) {
         // Cleanup all files before adding updated files.
         List<FileTypes.Info> fileInfoList =
               updateSessionFile.list(sessionId, noActIdInvConfig);
         for (FileTypes.Info fileInfo : fileInfoList) {
            updateSessionFile.remove(sessionId, fileInfo.getName(),
                  noActIdInvConfig);
         }
      }
      // The list and remove calls above are inside the try block, so their failures also cancel
      // the session.
         // The manifest and certificate take the source base name, e.g. "vm.ova" gives "vm.mf" and
         // "vm.cert". A null endpoint means the client pushes the content later.
         if (importSpec.addManifest) {
            FileTypes.AddSpec mfSpec =
                  createAddFileSpec(
                        TransferUtil.getSourceFileNameWithoutExt(source)
                              + ".mf",
                        FileTypes.SourceType.valueOf(transferType), null);
            // Added before the main file, so the manifest appears first in the session's file
            // list.
            updateSessionFile.add(sessionId, mfSpec, noActIdInvConfig);
         }

         if (importSpec.addCertificate) {
            FileTypes.AddSpec certSpec =
                  createAddFileSpec(
                        TransferUtil.getSourceFileNameWithoutExt(source)
                              + ".cert",
                        FileTypes.SourceType.valueOf(transferType), null);
            updateSessionFile.add(sessionId, certSpec, noActIdInvConfig);
         }

         // The main file goes in last, after the optional manifest and certificate, with no
         // endpoint because the client uploads it.
         FileTypes.AddSpec fileSpec = createAddFileSpec(fileName,
               FileTypes.SourceType.valueOf(transferType), null);
         updateSessionFile.add(sessionId, fileSpec, noActIdInvConfig);
         _logger.info(String.format(
               "Created import session from local file with ID: %s for library item with ID: %s.",
               sessionId, libraryItemId));
         // Only the session ID is returned; triggerUploadContentsInternal then fetches the upload
         // endpoints.
         return sessionId;
      } catch (Exception e) {
         // we need to cleanup the update session
         updateSession.cancel(sessionId, noActIdInvConfig);
         _logger.info(String.format(
               "Cancelling import session from local file with ID: %s for library item with ID: %s. "
                     + "There was an error while creating or updating a file content.",
               sessionId, libraryItemId));
         throw e;
      }
   }

   /**
    * Creates an update session for uploading multiple local files.
    * @return Session ID
    */
   private static String createUploadLocalMultipleFilesSession(
         String libraryItemId,
         File updateSessionFile,
         UpdateSession updateSession,
         ImportLibraryItemSpec importSpec) {

      // Only transferType, isUpdate, target and multipleSources are read; no manifest or
      // certificate is added on this path.
      String transferType = importSpec.transferType;
      boolean isUpdate = importSpec.isUpdate;
      // Create new update session for the library item
      UpdateSessionModel createSpec = new UpdateSessionModel();
      createSpec.setLibraryItemId(libraryItemId);
      String sessionToken = VapiUtil.newClientToken();
      URI libraryUri = importSpec.target;
      String libraryNodeUuid =
            VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid, sessionToken);

      // Session creation precedes the try, so its failure propagates without a cancel.
      String sessionId = updateSession.create(sessionToken, createSpec,
            invConfig);
      InvocationConfig noActIdInvConfig =
            VapiUtil.newInvocationConfig(libraryNodeUuid);
      // For updates, existing files are cleared before the new sources are added, as in the other
      // session helpers.
      if (isUpdate) {
         // Cleanup all files before adding updated files.
         List<FileTypes.Info> fileInfoList =
               updateSessionFile.list(sessionId, noActIdInvConfig);
         for (FileTypes.Info fileInfo : fileInfoList) {
            updateSessionFile.remove(sessionId, fileInfo.getName(),
                  noActIdInvConfig);
         }
      }
      // The catch covers the add loop, so a failure partway cancels the whole session, including
      // files already added.
      try {
         for (URI file : importSpec.multipleSources) {
            // Each source contributes its last path segment as the file name in the session.
            String fileName = TransferUtil.getSourceFileName(file);
            FileTypes.AddSpec fileSpec =
                  createAddFileSpec(fileName,
                        FileTypes.SourceType.valueOf(transferType), null);
            updateSessionFile.add(sessionId, fileSpec, noActIdInvConfig);
            _logger.info(String.format(
                  "Created import session from local file %s with ID: %s for library item with ID: %s.",
                  fileName, sessionId, libraryItemId));
         }
         // Reached only after every source has been added.
         return sessionId;
      } catch (Exception e) {
         // we need to cleanup the update session
         updateSession.cancel(sessionId, noActIdInvConfig);
         _logger.info(String.format(
               "Cancelling import session from local file with ID: %s for library item with ID: %s. "
                     + "There was an error while creating or updating a file content.",
               sessionId, libraryItemId));
         throw e;
      }
   }

   /**
    * Returns null instead of throwing when the activation ID cannot be derived or the monitor
    * fails, and logs the cause.
    */
   private static ManagedObjectReference getTask(
         String sessionID, VapiTaskMonitor vapiTaskMonitor) {
      ManagedObjectReference task = null;
      try {
         String activationID = getTaskActivationId(sessionID);
         // The monitor waits for the task tied to the activation ID derived from the session ID.
         task = vapiTaskMonitor.waitForActivationTask(activationID, null);
      } catch (Exception e) {
         _logger.error(String.format(
               "Failed to retrieve task for session with ID: %s.",
               sessionID), e);
      }
      return task;
   }

   /**
    * The activation ID is the text before the first colon, e.g. "abc:42" gives "abc"; an ID
    * without a colon is returned whole, and a null ID gives null.
    */
   private static String getTaskActivationId(String sessionID) {
      String activationID = null;
      if (sessionID != null) {
         String[] parts = sessionID.split(":");
         activationID = parts.length > 0 ? parts[0] : null;
      }
      return activationID;
   }
}

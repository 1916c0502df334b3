/*
 * Imports files into a content library item through the content library update-session API, for
 * both new items and updates of existing ones. add checks the source URI schemes, creates the item
 * and hands the upload to LibraryItemUtil. The ImportLibraryItemValidateSpec overload of validate
 * waits for the session's files to become READY, validates them, and then completes the session,
 * fails it or adds missing files for the client to push. The other validate overloads and both
 * apply overloads report progress, query session state, and complete, fail or cancel the session,
 * deleting the session and a newly created item when the import does not succeed. add and the
 * ImportLibraryItemValidateSpec overload of validate store an is-update flag in the user session,
 * and apply and validate(ImportLibraryItemCompleteSpec) read it later, so an existing item is
 * never deleted while it is being updated.
 */
package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.TransferStatus;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.File;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.libraryItem.model.FileType;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemEndpointInfo;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemValidationResult;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemCompleteSpec;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemProgressSpec;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemUpdateSessionSpec;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemValidateSpec;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryOvaItemCompleteSpec;
import com.vmware.vsphere.client.libraryItem.specs.QueryUpdateSessionStateSpec;
import com.vmware.vsphere.client.libraryItem.util.LibraryItemUtil;
import com.vmware.vsphere.client.libraryItem.util.TransferUtil;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the functionality needed to import a library item.
 */
public class LibraryItemImportMutationProvider implements MutationProvider {

   /**
    * The OVA apply method returns this value as the operation result when the update session no
    * longer exists (a NotFound error from the service).
    */
   private final String UPDATE_SESSION_NOT_FOUND =
         "UPDATE_SESSION_NOT_FOUND";
   /**
    * Injected through the setter rather than the constructor, so it stays null until
    * setVapiTaskMonitor is called; it is passed to LibraryItemUtil for the upload and for item
    * deletion.
    */
   private VapiTaskMonitor _vapiTaskMonitor;
   // key of the user session's flag whether its current operation is update or creation of
   // library item
   private static final String IS_UPDATE_KEY = LibraryItemImportMutationProvider.class.getName() + ".isUpdate";

   private static final Log _logger =
         LogFactory.getLog(LibraryItemImportMutationProvider.class);

   /**
    * Must be called before add or any cleanup path runs, because those hand the monitor to
    * LibraryItemUtil.
    */
   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      _vapiTaskMonitor = vapiTaskMonitor;
   }

   private final Item _libraryItemService;
   private final UpdateSession _updateSession;
   private final File _updateSessionFile;
   private final FeatureStateService _featureStateService;
   /**
    * waitTillReady polls a file at most this many times, sleeping TRANSFER_STATUS_CHECK_INTERVAL
    * after each non-ready status: 100 polls × 3000 ms is about 300 seconds per file, and
    * shouldValidateNow can wait that long for each non-ready file in turn.
    */
   private final int MAX_RETRY_COUNT = 100;
   /**
    * Milliseconds, passed to Thread.sleep between status polls.
    */
   private final int TRANSFER_STATUS_CHECK_INTERVAL = 3000;

   /**
    * Create instance of LibraryItemImportMutationProvider
    * @param libraryItemService
    * @param updateSession
    * @param updateSessionFile
    * @param featureStateService
    */
   public LibraryItemImportMutationProvider(Item libraryItemService,
                                     UpdateSession updateSession,
                                     File updateSessionFile,
                                     FeatureStateService featureStateService) {
      _libraryItemService = libraryItemService;
      _updateSession = updateSession;
      _updateSessionFile = updateSessionFile;
      _featureStateService = featureStateService;
   }

   /**
    * Creates the library item and starts the content upload; if a scheme check or the create call
    * throws, the error is converted and returned and no upload is started.
    */
   public OperationResult add(ImportLibraryItemSpec importSpec) {
      OperationResult operationResult = new OperationResult();
      String libraryItemId = null;
      // Stored before anything can fail, so the later apply calls in the same user session know
      // whether to delete the item on failure.
      SessionUtil.setData(IS_UPDATE_KEY, importSpec.isUpdate);
      try {
         // When multipleSources is non-empty, only those URIs are checked and importSpec.source is
         // not; createLibraryItem still derives the item type from importSpec.source.
         if (!ArrayUtils.isEmpty(importSpec.multipleSources)) {
            for (URI file : importSpec.multipleSources) {
               String uriScheme = file.getScheme();
               if (!TransferUtil.isSourceSchemeSupported(file)) {
                  // Thrown inside the try, so it ends up in operationResult.error instead of
                  // escaping to the caller.
                  throw new IllegalArgumentException("Unsupported URI scheme:" + uriScheme);
               }
            }
         } else {
            String uriScheme = importSpec.source.getScheme();
            if (!TransferUtil.isSourceSchemeSupported(importSpec.source)) {
               throw new IllegalArgumentException("Unsupported URI scheme:" + uriScheme);
            }
         }
         libraryItemId = createLibraryItem(importSpec);
      } catch (Exception e) {
         _logger.error("Creating library item failed. spec = "
               + ObjectUtil.prettyPrint(importSpec), e);
         // The error is transformed for the client, and the method returns before the upload is
         // triggered.
         operationResult.error = ErrorTransformUtil.convertError(e);
         return operationResult;
      }

      // LibraryItemUtil receives the new item id and the update-session services and returns the
      // operation result that is passed back to the client.
      operationResult = LibraryItemUtil.triggerUploadContentsAdd(importSpec, libraryItemId,
            operationResult, _libraryItemService, _updateSession, _updateSessionFile, _vapiTaskMonitor);
      return operationResult;
   }

   /**
    * Builds the ItemModel from the spec and the target library URI, picks the item type from the
    * source file type and creates the item on the library's node. Type choice: an OVA source
    * becomes "ovf" only when isImportOvaSupportAvailableForVc holds; otherwise, for example on a
    * server that fails that check, it falls to the last branch and uses
    * TransferUtil.getLibraryItemType(FileType.OVA). A SCRIPT source is typed as UNKNOWN while the
    * power-actions feature is off.
    */
   private String createLibraryItem(ImportLibraryItemSpec importSpec) {
      String libraryId = VapiUriSchemeUtil.getId(importSpec.target);
      String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(importSpec.target);
      ItemModel itemSpec = new ItemModel();
      itemSpec.setDescription(importSpec.itemDescription);
      itemSpec.setName(importSpec.itemName);
      itemSpec.setLibraryId(libraryId);
      String itemType;
      FileType sourceType = TransferUtil.getFileType(importSpec.source);

      if (sourceType == FileType.OVA && isImportOvaSupportAvailableForVc(importSpec)) {
         itemType = "ovf";
      } else if (sourceType == FileType.SCRIPT && !isPowerActionsFeatureEnabled()) {
         itemType = TransferUtil.getLibraryItemType(FileType.UNKNOWN);
      } else {
         itemType = TransferUtil.getLibraryItemType(sourceType);
      }
      itemSpec.setType(itemType);

      // The same token serves as the create call's client token and as the invocation's activation
      // id.
      String activationId = VapiUtil.newClientToken();
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryNodeUuid, activationId);
      String libraryItemId = _libraryItemService.create(activationId,
            itemSpec,
            invConfig);
      return libraryItemId;
   }

   /** @return whether the user session's current operation is an update of a library item */
   private static boolean isUpdate() {
      // Boolean.TRUE.equals yields false when nothing is stored, so a missing flag is treated as a
      // creation, and the failure paths then delete the item.
      return Boolean.TRUE.equals(SessionUtil.getData(IS_UPDATE_KEY));
   }

   /**
    * Failures are logged and swallowed, so cleanup called from finally blocks never replaces the
    * caller's own result or exception.
    */
   private void deleteSession(String sessionID, String libraryItemNodeUuid) {
      try {
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid);
         _updateSession.delete(
                    sessionID,
               invConfig);
      } catch (Exception sessionDeleteException) {
         _logger.error("Session delete exception.", sessionDeleteException);
      }
   }

   /**
    * Waits for the session's files to become ready, then validates them. With no errors, the
    * session is completed unless the server reports preview warnings, and the UpdateSessionModel
    * is returned so the client can act on them. Invalid files fail the session. Otherwise the
    * missing files plus spec.vmdkFiles are added as push entries, and their upload endpoints are
    * returned with isComplete false.
    */
   public ValidationResult validate(URI libraryUri, ImportLibraryItemValidateSpec spec) {
      ValidationResult result = new ValidationResult();
      boolean isUpdateComplete = false;
      String libraryItemIdToDelete = null;
      String sessionID = spec.sessionID;
      LibraryItemValidationResult valResult = new LibraryItemValidationResult();
      List<LibraryItemEndpointInfo> endPointList = null;
      SessionUtil.setData(IS_UPDATE_KEY, spec.isUpdate);
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);
      try {
         _logger.info("Import to CL : Checking to see if Transfer can be validated now");
         // The readiness result only chooses the log message; validation runs in either case.
         boolean okToValidate = shouldValidateNow(sessionID, nodeUuid);
         if (!okToValidate) {
            _logger.error("Import to CL: Waited enough for the Transfer Status to be ready. Will let this transfer fail");
         } else {
            _logger.info("Import to CL: The Transfer Session is ready. Will proceed to Validate");
         }
         FileTypes.ValidationResult validationResult =
           _updateSessionFile.validate(
                    sessionID, invConfig);
         if (!validationResult.getHasErrors()) {

            // No validation errors were found - complete the session
            // unless there are preview warnings
            UpdateSessionModel model = _updateSession.get(
                    sessionID,
               invConfig);
            List<PreviewWarningInfo> warnings = model.getPreviewInfo() != null ? model.getPreviewInfo().getWarnings() : null;
            // A null or empty warning list completes the session now; with warnings the session
            // stays active for the client to decide.
            if (warnings == null || !(warnings.size() > 0)) {
               _updateSession.complete(
                       sessionID,
                  invConfig);
               _logger.info(String.format("Session with ID: %s completed successfully.", sessionID));
               isUpdateComplete = true;
            }
            // Returns early with the session model as the result, so the
            // LibraryItemValidationResult and the deletion block below are skipped on this path.
            result.result = model;
            return result;
         } else {
            // complete session with error
            List<FileTypes.ValidationError> invalidFiles = validationResult.getInvalidFiles();
            // Invalid files end the session: the item id is fetched first (for deletion below) and
            // the session is failed with one message that lists every invalid file.
            if (!invalidFiles.isEmpty()) {
               libraryItemIdToDelete = _updateSession.get(
                       sessionID,
                  invConfig).getLibraryItemId();
               String clientErrorMessage = createErrorMessage(invalidFiles);
               _updateSession.fail(
                       sessionID,
                       clientErrorMessage,
                  invConfig);
               _logger.error(String.format("Session with ID: %s failed with error: %s.", sessionID, clientErrorMessage));
               isUpdateComplete = true;
            } else {

               // Add the missing file entries to the update session
               Set<String> missingFiles = validationResult.getMissingFiles();
               for (String vmdkFileName : spec.vmdkFiles) {
                  if (!missingFiles.contains(vmdkFileName)) {
                     missingFiles.add(vmdkFileName);
                  }
               }
               // Entries are added as PUSH sources, and their endpoints are then read back so the
               // client knows where to upload; isComplete stays false on this path.
               addMissingFiles(sessionID, missingFiles, FileTypes.SourceType.PUSH, nodeUuid);
               endPointList =
                     LibraryItemUtil.getLibraryItemEndPointList(_updateSessionFile, sessionID, nodeUuid);
            }
         }
         valResult.endPointList = endPointList;
         valResult.isComplete = isUpdateComplete;
         result.result = valResult;
      } catch (Exception e) {
         _logger.error(String.format("Session with ID: %s failed validation. spec = %s",
               sessionID, ObjectUtil.prettyPrint(spec)), e);
         // The exception is returned to the client, and the item id is looked up so the new item
         // can still be removed; a failed lookup leaves nothing to delete.
         result.error = e;
         try {
            libraryItemIdToDelete = _updateSession.get(sessionID, invConfig)
               .getLibraryItemId();
         } catch (Exception sessionGetException) {
            _logger.error("Session lookup exception.", sessionGetException);
         }
      }
      // Only new items are cleaned up: the session is deleted before its item, and with
      // spec.isUpdate set the existing item is kept.
      if (libraryItemIdToDelete != null && !spec.isUpdate) {
         deleteSession(sessionID, nodeUuid);
         LibraryItemUtil.deleteLibraryItem(libraryItemIdToDelete, nodeUuid, _libraryItemService, _vapiTaskMonitor);
      }
      return result;
   }

   /**
    * Checks if the file types are ready
    * @param sessionID
    * @param nodeUuid
    * @return
    */
   private boolean shouldValidateNow(String sessionID, String nodeUuid) {
      if (_updateSessionFile == null) {
         return false;
      }
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);

      // fetch the files on the session.
      List<FileTypes.Info> files = _updateSessionFile.list(
              sessionID,
         invConfig);

      _logger.debug(String.format("Import to CL : Validation PreCheck : List received : Total File Count %d", files.size()));
      for (FileTypes.Info file : files) {
         if (file == null) {
            continue;
         }

         TransferStatus trState = file.getStatus();
         String fileName = file.getName();
         _logger.debug(String.format("Import to CL : Status of File [%s] is [%s]", fileName, trState));

         if (trState != TransferStatus.READY) {
            _logger.warn(String.format("Import to CL : Not ready to validate yet. will wait for File [%s] state [%s] to become READY", fileName, trState));
            boolean isReady = waitTillReady(sessionID, fileName, nodeUuid);

            if (!isReady) {
               // return , indicating retry may not succeed
               _logger.warn(String.format("Import to CL : Not Ready File [%s] never got ready", fileName));
               return false;
            }
         }
      }

      _logger.debug("Import to CL : All files are READY to Validate");
      return true;
   }

   /**
    * Wait till the transfer is ready with maxCount
    * @param sessionId
    * @param fileName
    * @param nodeUuid
    * @return
    */
   private boolean waitTillReady(String sessionId, String fileName, String nodeUuid) {
      // Polls the file's status: READY returns true, ERROR returns false at once, and any other
      // status sleeps and retries until MAX_RETRY_COUNT polls are used. The first poll happens
      // immediately, so a file already READY returns after zero retries.
      int count = 0;
      try {
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
         while (count < MAX_RETRY_COUNT) {
            FileTypes.Info file = _updateSessionFile.get(sessionId, fileName, invConfig);
            TransferStatus trState = file.getStatus();

            if (trState == TransferStatus.READY) {
               _logger.debug(String.format("Import to CL : File [%s] : State Ready after %d retries", fileName, count));
               return true;
            } else if (trState == TransferStatus.ERROR) {
               _logger.warn(String.format("Import to CL: backend Error in Transfer for File [%s] after %d retries... ", fileName, count));
               return false;
            } else {
               _logger.debug(String.format("Import to CL : Still waiting to be ready : File [%s] State [%s] @count[%d]", fileName, trState, count));
            }
            ++count;
            Thread.sleep(TRANSFER_STATUS_CHECK_INTERVAL);
         }
         return false;
      } catch (InterruptedException e) {
         _logger.error("Import to CL : InterruptedException during pre-Validation : waitTillReady" + e);
         // Restores the interrupt flag so callers further up can still see the interruption, and
         // reports the file as not ready.
         Thread.currentThread().interrupt();
         return false;
      }
   }

   /**
    * Makes one add call per file name, each with its own invocation config; an empty set makes no
    * calls.
    */
   private void addMissingFiles(String sessionID, Set<String> missingFiles, FileTypes.SourceType sourceType, String nodeUuid) {
      if (!missingFiles.isEmpty()) {
         for (String fileName : missingFiles) {
            FileTypes.AddSpec fileSpec = LibraryItemUtil.createAddFileSpec(fileName, sourceType, null);
            InvocationConfig invConfig = VapiUtil.newInvocationConfig(
                  nodeUuid);
            _updateSessionFile.add(
                    sessionID,
               fileSpec, invConfig);
            _logger.info(String.format("Session with ID: %s - added missing file: %s.", sessionID, fileName));
         }
      }
   }

   /**
    * Builds one block per invalid file: its name and a colon, a line separator, the default error
    * message, and a line separator. Two invalid files therefore give four lines.
    */
   private String createErrorMessage(List<FileTypes.ValidationError> invalidFiles){
      StringBuilder errorBuilder = new StringBuilder();
      for (FileTypes.ValidationError error: invalidFiles) {
         errorBuilder.append(error.getName()).append(":");
         errorBuilder.append(System.lineSeparator());
         errorBuilder.append(error.getErrorMessage().getDefaultMessage());
         errorBuilder.append(System.lineSeparator());
      }
      return errorBuilder.toString();
   }

   /**
    * Ends an upload session. A client error message fails the session, a cancel only marks the
    * item for removal, and otherwise progress is set to 100 and the session is completed. The
    * session is deleted in finally on every path. A new item (per the stored is-update flag) that
    * failed or was canceled is then deleted, and the delete's result replaces operationResult.
    */
   public OperationResult apply(URI libraryUri, ImportLibraryItemCompleteSpec spec) {
      OperationResult operationResult = new OperationResult();
      String sessionID = spec.updateSessionID;
      String libraryItemToDelete = null;
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);
      try {
         if (spec.clientErrorMessage != null) {
            libraryItemToDelete = _updateSession.get(
                    sessionID,
               invConfig).getLibraryItemId();

            _updateSession.fail(
                    sessionID,
                spec.clientErrorMessage,
               invConfig);
         } else if (!Boolean.TRUE.equals(spec.isCanceled)) {
            // Reports client progress as 100 just before complete is requested.
            _updateSession.keepAlive(
                    sessionID,
                  100L,
                  invConfig);

            _updateSession.complete(
                    sessionID,
               invConfig);
            _logger.info(String.format("Session with ID: %s completed successfully.", sessionID));
         } else {
            libraryItemToDelete = _updateSession.get(
                    sessionID,
               invConfig).getLibraryItemId();
         }
      } catch (Exception e) {
         _logger.error("Completing file download failed. spec = "
               + ObjectUtil.prettyPrint(spec), e);
         try {
            libraryItemToDelete = _updateSession.get(sessionID, invConfig)
               .getLibraryItemId();
         } catch (Exception sessionGetException) {
            _logger.error("Session lookup exception.", sessionGetException);
         }
         operationResult.error = e;
      } finally {
         // Runs on every outcome; deleteSession swallows its own errors.
         deleteSession(sessionID, nodeUuid);
      }
      if (libraryItemToDelete != null && !isUpdate()) {
         operationResult =
               LibraryItemUtil.deleteLibraryItem(libraryItemToDelete, nodeUuid, _libraryItemService, _vapiTaskMonitor);
      }
      return operationResult;
   }

   /**
    * Ends an OVA upload session. Error or cancel marks the item for removal, fails the session if
    * there is a message, and cancels it. Otherwise an ACTIVE session gets the client's warning
    * behavior and is completed once progress is 100 or it is a pull session, while an ERROR or
    * CANCELED session marks its item for removal. A missing session yields
    * UPDATE_SESSION_NOT_FOUND with no cleanup.
    */
   public OperationResult apply(URI libraryUri, ImportLibraryOvaItemCompleteSpec spec) {
      OperationResult operationResult = new OperationResult();
      String sessionID = spec.updateSessionID;
      String libraryItemToDelete = null;
      UpdateSessionModel updateSpec = null;
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);
      try {

         if (spec.clientErrorMessage != null || Boolean.TRUE.equals(spec.isCanceled)) {
            libraryItemToDelete = _updateSession.get(
                sessionID,
                invConfig).getLibraryItemId();
            if (spec.clientErrorMessage != null) {
               _updateSession.fail(
                       sessionID,
                       spec.clientErrorMessage,
                       invConfig);
            }
            _updateSession.cancel(
                    sessionID,
                    invConfig);
         } else {

            updateSpec = _updateSession.get(sessionID, invConfig);
            if (isUpdateSessionActive(updateSpec)) {
               // The warning behavior is sent to the server before complete.
               updateSpec.setWarningBehavior(spec.warningBehaviour);
               _updateSession.update(
                       sessionID,
                       updateSpec,
                       invConfig);

               if (isReadyToCompleteOvaUpdateSession(updateSpec, spec.isPullSession)) {
                  // Client progress is reported as 100% or the session is a pull session.
                  _updateSession.complete(
                          sessionID,
                          invConfig);
              }
              // Logged for every active session, whether or not complete was called above.
              _logger.info(String.format("Session with ID: %s completed successfully.", sessionID));

            } else if (isUpdateSessionEnded(updateSpec)) {
               _logger.info(String.format("Session with ID: %s has ended due to either an ERROR or CANCELLATION.", sessionID));
               libraryItemToDelete = _updateSession.get(sessionID, invConfig)
                       .getLibraryItemId();
            }
         }
      } catch (NotFound e) {
         // No item id is fetched here, so nothing is deleted for a vanished session.
         operationResult.result = UPDATE_SESSION_NOT_FOUND;
      } catch (Exception e) {
            _logger.error("Completing file download failed. spec = "
              + ObjectUtil.prettyPrint(spec), e);
         try {
            libraryItemToDelete = _updateSession.get(sessionID, invConfig)
                .getLibraryItemId();
         } catch (Exception sessionGetException) {
            _logger.error("Session lookup exception.", sessionGetException);
         }
         operationResult.error = e;
      } finally {
         try {
            // updateSpec still holds the model read before complete, so a session completed above
            // is deleted here. On the error or cancel branch updateSpec is null, so the session is
            // deleted only when the client canceled.
            if (isReadyToCompleteOvaUpdateSession(updateSpec, spec.isPullSession) || Boolean.TRUE.equals(spec.isCanceled)) {
               deleteSession(sessionID, nodeUuid);
            }
         } catch (Exception e) {
            _logger.error("Deleting session failed. " + e);
            operationResult.error = e;
         }
      }

      // The deletion result replaces any earlier operation result or error.
      if (libraryItemToDelete != null && !isUpdate()) {
         operationResult = LibraryItemUtil.deleteLibraryItem(libraryItemToDelete, nodeUuid, _libraryItemService, _vapiTaskMonitor);
         _logger.info(String.format("Session with ID: %s completed successfully.", sessionID));
      }

      return operationResult;
   }

   /**
    * Reports true once the session is no longer ACTIVE. A failed lookup also leaves updateSpec
    * null and reports true, so a client polling until true stops in that case as well.
    */
   public ValidationResult validate(URI libraryUri, QueryUpdateSessionStateSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      String sessionID = spec.updateSessionID;
      UpdateSessionModel updateSpec = null;
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);
      try {
         updateSpec = _updateSession.get(sessionID, invConfig);
      } catch (Exception e) {
         _logger.error("Error while retrieving current state of Update Session: " + e);
      } finally {
         if (updateSpec != null && updateSpec.getState() == UpdateSessionModel.State.ACTIVE) {
            validationResult.result = false;
            _logger.debug(String.format("Update Session: %s is still active", updateSpec.getId()));
         } else {
            validationResult.result = true;
         }
      }
      return validationResult;
   }

   /**
    * Like the non-OVA apply, but returns the session model and completes the session only when
    * every preview warning is covered by ignored warning behaviors. The session is deleted in
    * finally when that check passes; both lists stay null on the error, cancel and exception
    * paths, so the check passes and the session is deleted there too.
    */
   public ValidationResult validate(URI libraryUri, ImportLibraryItemCompleteSpec spec) {
      ValidationResult operationResult = new ValidationResult();
      String sessionID = spec.updateSessionID;
      String libraryItemToDelete = null;
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);
      List<PreviewWarningInfo> previewWarningList = null;
      List<WarningBehavior> warningBehaviorList = null;
      try {
         if (spec.clientErrorMessage != null) {
            libraryItemToDelete = _updateSession.get(
                    sessionID,
               invConfig).getLibraryItemId();

            _updateSession.fail(
                    sessionID,
                spec.clientErrorMessage,
               invConfig);
         } else if (!Boolean.TRUE.equals(spec.isCanceled)) {
            // Reports client progress as 100 before reading the preview warnings.
            _updateSession.keepAlive(
                    sessionID,
                  100L,
                  invConfig);
            UpdateSessionModel result = _updateSession.get(
                    sessionID,
                    invConfig);
            PreviewInfo pInfo = result.getPreviewInfo();
            if(pInfo != null) {
               previewWarningList = pInfo.getWarnings();
            }
            operationResult.result = result;
            warningBehaviorList = result.getWarningBehavior();
            if (isReadyToCompleteUpateSession(previewWarningList, warningBehaviorList)) {
               _updateSession.complete(
                       sessionID,
                  invConfig);
            }
         } else {
            libraryItemToDelete = _updateSession.get(
                    sessionID,
               invConfig).getLibraryItemId();
         }
      } catch (Exception e) {
         _logger.error("Completing file download failed. spec = "
               + ObjectUtil.prettyPrint(spec), e);
         try {
            libraryItemToDelete = _updateSession.get(sessionID, invConfig)
               .getLibraryItemId();
         } catch (Exception sessionGetException) {
            _logger.error("Session lookup exception.", sessionGetException);
         }
         operationResult.error = e;
      } finally {
         if (isReadyToCompleteUpateSession(previewWarningList, warningBehaviorList)) {
            deleteSession(sessionID, nodeUuid);
         }
      }
      if (libraryItemToDelete != null && !isUpdate()) {
         // Unlike apply, the deletion result is not returned; the session model or error stays the
         // result.
         LibraryItemUtil.deleteLibraryItem(libraryItemToDelete, nodeUuid, _libraryItemService, _vapiTaskMonitor);
      }
      return operationResult;
   }

   /**
    * Only reads the session model; any failure is returned in the error field.
    */
   public ValidationResult validate(URI libraryUri, ImportLibraryItemUpdateSessionSpec spec) {
      ValidationResult operationResult = new ValidationResult();
      String sessionID = spec.updateSessionID;
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(
            nodeUuid);
      try {
         UpdateSessionModel result = _updateSession.get(sessionID, invConfig);
         operationResult.result = result;
      } catch (Exception e) {
         _logger.error("Retrieving the update session "
               + "failed for spec = " + ObjectUtil.prettyPrint(spec), e);
         operationResult.error = e;
      }

      return operationResult;
   }

   /**
    * Forwards the client's transfer progress as a keep-alive. Failures are only logged, and an
    * empty ValidationResult is returned in every case.
    */
   public ValidationResult validate(
         URI libraryUri, ImportLibraryItemProgressSpec spec) {
      try {
         String libraryNodeUuid =
               VapiUriSchemeUtil.getNodeUuid(libraryUri);
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(
               libraryNodeUuid);
         _updateSession.keepAlive(spec.sessionID,
                                  spec.transferProgress,
                                  invConfig);
         _logger.info(String.format("Session with ID: %s reported progress: %s.", spec.sessionID, spec.transferProgress));
      } catch (Exception e) {
         _logger.error("Reporting transfer progress failed. spec = "
               + ObjectUtil.prettyPrint(spec), e);
      }

      return new ValidationResult();
   }

   /**
    * Checks the status of automatic warnings ignoring ovf import and determines whether the client can complete the update session
    * @param previewWarnings
    * @param acceptedWarnings
    * @return
    */
   private boolean isReadyToCompleteUpateSession(List<PreviewWarningInfo> previewWarnings, List<WarningBehavior> acceptedWarnings) {
      if (previewWarnings != null && !previewWarnings.isEmpty()) {
         if (acceptedWarnings != null && !acceptedWarnings.isEmpty()) {
            for (WarningBehavior warning : acceptedWarnings) {
               if (!warning.getIgnored()) {
                  return false;
               }
            }
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * A null model gives false. Otherwise the state name must be ACTIVE and client progress must be
    * 100, or the session must be a pull session; for example a push session at 99 is not ready.
    */
   private boolean isReadyToCompleteOvaUpdateSession(UpdateSessionModel updateSpec, Boolean isPullSession) {
      if (updateSpec != null) {
         return updateSpec.getState().toString().equals("ACTIVE") && (updateSpec.getClientProgress().longValue() == 100 || isPullSession);
      }
      return  false;
   }

   /**
    * A null model counts as inactive.
    */
   private boolean isUpdateSessionActive(com.vmware.content.library.item.UpdateSessionModel updateSpec) {
      if (updateSpec != null) {
         return updateSpec.getState() == com.vmware.content.library.item.UpdateSessionModel.State.ACTIVE;
      }
      return false;
   }

   /**
    * True only for sessions that ended in ERROR or CANCELED; null counts as not ended.
    */
   private boolean isUpdateSessionEnded(com.vmware.content.library.item.UpdateSessionModel updateSpec) {
      if (updateSpec != null) {
         return updateSpec.getState() == com.vmware.content.library.item.UpdateSessionModel.State.ERROR ||
               updateSpec.getState() == com.vmware.content.library.item.UpdateSessionModel.State.CANCELED;
      }
      return false;
   }

   /**
    * Decides, from the spec's server GUID, whether OVA sources are created as "ovf" items; the
    * second argument is passed as it stands.
    */
   private boolean isImportOvaSupportAvailableForVc(ImportLibraryItemSpec importSpec) {
      return VcServiceUtil.is671VcOrLaterByServerGuid(importSpec.serverGuid, true);
   }

   /**
    * When this flag is off, script sources are created as items of the UNKNOWN file type.
    */
   private boolean isPowerActionsFeatureEnabled() {
      return _featureStateService.isEnabled(Feature.h5uiPowerActions);
   }
}

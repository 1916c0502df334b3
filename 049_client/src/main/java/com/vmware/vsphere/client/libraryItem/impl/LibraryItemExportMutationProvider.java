/*
 * Runs two export flows over vAPI sessions: downloading a content library item, and exporting a
 * virtual machine or vApp as OVF. For a library item, one apply creates a download session,
 * prepares every file and returns the session ID with its activation task. The validate taking a
 * validate spec then polls until all files are prepared and returns their endpoints. The validate
 * taking a progress spec reports transfer progress and completes the session once every byte has
 * arrived. The apply taking a complete spec fails or finishes the session and then deletes it. For
 * OVF, one apply creates an export session and one validate polls its state, sets progress and
 * deletes the session on completion or error.
 */
package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.ovf.ExportSession;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemEndpointInfo;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemState;
import com.vmware.vsphere.client.libraryItem.model.LibraryItemValidationResult;
import com.vmware.vsphere.client.libraryItem.specs.ExportLibraryItemCompleteSpec;
import com.vmware.vsphere.client.libraryItem.specs.ExportLibraryItemProgressSpec;
import com.vmware.vsphere.client.libraryItem.specs.ExportLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.ExportLibraryItemValidateSpec;
import com.vmware.vsphere.client.libraryItem.specs.ExportOVFSpec;
import com.vmware.vsphere.client.libraryItem.util.LibraryItemUtil;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * An implementation of mutation provider, which deals with 
 * library item and OVF export operations.
 */
public class LibraryItemExportMutationProvider implements MutationProvider {

   private static final Log _logger =
         LogFactory.getLog(LibraryItemExportMutationProvider.class);

   private final DownloadSession _downloadSession;
   private final ExportSession _exportSession;
   private final File _downloadSessionFile;
   /**
    * Set through the setter rather than the constructor, and read only by getTask; if it is unset,
    * getTask catches the failure and the library item apply returns no task.
    */
   private VapiTaskMonitor _vapiTaskMonitor;

   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      _vapiTaskMonitor = vapiTaskMonitor;

   }

   public LibraryItemExportMutationProvider(
         DownloadSession downloadSession,
         File downloadSessionFile, 
         ExportSession exportSession) {
      _downloadSession = downloadSession;
      _downloadSessionFile = downloadSessionFile;
      _exportSession = exportSession;

   }

   /**
    * Each call is routed to the node taken from the item URI; the client token goes into both the
    * create call and its invocation config, while the list and prepare calls use a config without
    * a token.
    */
   public OperationResult apply(URI libraryItem, ExportLibraryItemSpec spec) {
      OperationResult operationResult = new OperationResult();
      String libraryItemId = VapiUriSchemeUtil.getId(libraryItem);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItem);
      String sessionID = null;
      InvocationConfig invConfig = null;
      try {
         // Create the download session
         DownloadSessionModel createSpec = new DownloadSessionModel();
         createSpec.setLibraryItemId(libraryItemId);
         String clientToken = VapiUtil.newClientToken();
         invConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid, clientToken);
         sessionID = _downloadSession.create(clientToken, createSpec, invConfig);
         _logger.info(String.format("Created export session with ID: %s for library item with ID: %s.", sessionID, libraryItemId));
         
         // Prepare the files that will be downloaded
         invConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid);
         List<FileTypes.Info> filesToDownload = _downloadSessionFile.list(sessionID, invConfig);
         for (FileTypes.Info fileInfo: filesToDownload){
            // Every listed file is requested for preparation; an exception on any one file ends
            // the loop, so the result holds only the error and no session ID.
            _downloadSessionFile.prepare(sessionID, fileInfo.getName(), null, invConfig);
         }
         operationResult.result = sessionID;
      } catch (Exception e) {
         _logger.error("Creating and preparing download session failed. spec = " + ObjectUtil.prettyPrint(spec), e);
         operationResult.error = e;
      }
      // getTask swallows its own errors, so a failed task lookup leaves task null without setting
      // error.
      if (operationResult.error == null) {
         operationResult.task = getTask(sessionID);
      }
      return operationResult;
   }

   /**
    * Exceptions are not caught here and reach the caller; the result is the new export session ID,
    * and no task is attached.
    */
   public OperationResult apply(
         ManagedObjectReference vmMoref, ExportOVFSpec spec) {
      OperationResult operationResult = new OperationResult();
      String moref = ManagedObjectUtil.morefToString(vmMoref);

      ExportSessionTypes.CreateSpec createSpec = new ExportSessionTypes.CreateSpec();
      createSpec.setExportFlags(spec.getExportFlags());
      createSpec.setTargetType(ExportSessionTypes.TargetType.DOWNLOAD_TARGET);
      createSpec.setName(spec.getName());
      createSpec.setDescription(spec.getDescription());
      String clientToken = VapiUtil.newClientToken();
      ExportSessionTypes.SourceInfo sourceInfo = new ExportSessionTypes.SourceInfo();
      // Only virtual machines and vApps fill the source; any other managed object type leaves
      // sourceInfo empty.
      if (ManagedObjectUtil.isOfType(vmMoref, VirtualMachine.class)) {
         sourceInfo.setVmId(moref);
      } else if (ManagedObjectUtil.isOfType(vmMoref, VirtualApp.class)) {
         sourceInfo.setVappId(moref);
      }
      InvocationConfig invConfig = VapiUtil
            .newInvocationConfig(vmMoref.getServerGuid(), clientToken);
      operationResult.result = _exportSession.create(clientToken, sourceInfo,
            createSpec, invConfig);
      _logger.info(String.format("Created export session with ID: %s for virtual machine moref:  %s.", operationResult.result, moref));

      return operationResult;
   }

   /**
    * Polls the OVF export session named by spec.sessionID and maps its state to a library item
    * state; a failed fetch yields ERROR, the exception, and an attempt to delete the session.
    */
   public ValidationResult validate(
         ManagedObjectReference vmMoref, ExportOVFSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      LibraryItemValidationResult result = new LibraryItemValidationResult();
      validationResult.result = result;
      String nodeUuid = vmMoref.getServerGuid();
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);

      ExportSessionTypes.Info info = null;
      try {
         info = _exportSession.get(spec.sessionID, invConfig);
      } catch (Exception e) {
         result.libraryItemState = LibraryItemState.ERROR;
         validationResult.error = e;
         _logger.error("Received the following exception while trying to create an export session:\n", e);
         safeDelete(spec, nodeUuid); // try to delete the session
         return validationResult;
      }

      switch (info.getState().getEnumValue()) {
         case EXPORT_READY:
            List<OvfFileInfo> allFiles = info.getFiles();
            // Converts per-file byte counts into an overall percentage that is pushed to the
            // session before the completion checks.
            long progress = getTotalProgressOvfFileInfo(allFiles);
            safeSetProgress(spec, progress, nodeUuid);
            result.libraryItemState = LibraryItemState.READY;
            // Defaults to the export URIs of all files; the branches below may narrow the list or
            // change the state.
            result.endPointList = LibraryItemUtil.getOVFExportURIs(allFiles);
            List<OvfFileInfo> filesWithURL = getOvfFilesWithURL(allFiles);

            // Completion is tested before the manifest case, so a fully transferred export is
            // reported COMPLETED, set to 100, and deleted even though every file also has a URL.
            if (areFilesDownloaded(allFiles)) {
               // hurray, we are done
               result.libraryItemState = LibraryItemState.COMPLETED;
               safeSetProgress(spec, 100, nodeUuid);
               safeDelete(spec, nodeUuid); // delete session if completed
            } else if (filesWithURL.size() == allFiles.size()) {
               // we have URLs for all the files, so report only the files not downloaded yet
               result.libraryItemState = LibraryItemState.MANIFEST_READY;
               // Only files with no bytes transferred are kept, so a partly downloaded file drops
               // out of the list.
               result.endPointList = getFilesNotDownloadedYet(filesWithURL);
            }
            break;
         case EXPORT_ERROR:
            result.libraryItemState = LibraryItemState.ERROR;
            // The caller receives a generic exception, while the detailed errors from the session
            // info only go to the log.
            validationResult.error = new Exception("Received a list of OVFError");
            _logger.error(String.format("Received a list of OVFError: %s", info.getErrors()));
            safeDelete(spec, nodeUuid);
            break;
         case EXPORT_PREPARING:
         case EXPORT_IN_PROGRESS:
            // No progress is set while the export is still being prepared or running.
            result.libraryItemState = LibraryItemState.INITIALIZING;
            break;
         default:
            result.libraryItemState = LibraryItemState.UNKNOWN;
            break;
      }
      return validationResult;
   }

   // returns true only if all files are completely downloaded
   private boolean areFilesDownloaded(List<OvfFileInfo> files) {
      // A file whose size is zero or negative counts as not downloaded; an empty list returns
      // true.
      for(OvfFileInfo file: files) {
         if (file.getSize() <= 0) {
            return false;
         }

         if (file.getBytesTransferred() != file.getSize()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Each file weighs 100 / n and adds its transferred fraction of that share. For example, two
    * files, one at 50 of 100 bytes and one at 0 of 200, give 0.5 * 50 + 0 = 25. The sum is
    * truncated, and an empty list returns 0.
    */
   private long getTotalProgressOvfFileInfo(List<OvfFileInfo> files) {
      int noOfFiles = files.size();
      double slice = 100.0 / noOfFiles;
      double totalProgress = 0;

      for (OvfFileInfo fileInfo : files) {
         long bytesTransferred = fileInfo.getBytesTransferred();
         long fileSize = fileInfo.getSize();
         double progress = (fileSize <= 0) ? 0 : ((double) bytesTransferred / fileSize);
         double deltaProgress = progress * slice;
         totalProgress += deltaProgress;
      }

      return (long) totalProgress;
   }

   /**
    * Failures are only logged, so a failed progress update never changes the validation result.
    */
   private void safeSetProgress(ExportOVFSpec spec, long progress, String nodeUuid) {

      try {
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
         _exportSession.progress(spec.sessionID, progress, invConfig);
      } catch (Exception e) {
         _logger.error(String.format("Error while setting progress for session:%s %s", spec.sessionID, e));
      }
   }

   /**
    * Used after a fetch failure, an export error and completion; a failed delete is only logged.
    */
   private void safeDelete(ExportOVFSpec spec, String nodeUuid) {
      try {
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
         _exportSession.delete(spec.sessionID, invConfig);
      } catch (Exception e) {
         _logger.error(String.format("Error while deleting session:%s %s", spec.sessionID, e));
      }
   }

   /**
    * A file counts as not yet downloaded only when it has no bytes transferred.
    */
   private List<LibraryItemEndpointInfo> getFilesNotDownloadedYet(List<OvfFileInfo> filesWithURL) {
      List<LibraryItemEndpointInfo> notDownloadedYet = new ArrayList<LibraryItemEndpointInfo>();

      for(OvfFileInfo file: filesWithURL) {
         if (file.getBytesTransferred() <= 0) {
            notDownloadedYet.add(LibraryItemUtil.createEndpoint(file.getName(), file.getFileUrl()));
         }
      }

      return notDownloadedYet;
   }

   /**
    * Keeps files whose URL is non-null, so the caller can compare this count with the full list to
    * see whether every file has a URL.
    */
   private List<OvfFileInfo> getOvfFilesWithURL(List<OvfFileInfo> files) {
      List<OvfFileInfo> result = new ArrayList<OvfFileInfo>();
      for (OvfFileInfo fileInfo : files) {
         if (fileInfo.getFileUrl() != null) {
            result.add(fileInfo);
         }
      }
      return result;
   }

   /**
    * Polls the prepare status of the download session's files; isComplete in the returned result
    * tells the client when the endpoints are usable.
    */
   public ValidationResult validate(
         URI libraryItem, ExportLibraryItemValidateSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      try {
         String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItem);
         LibraryItemValidationResult valResult = getValidationResult(spec.sessionID, libraryNodeUuid);
         boolean isReadyForDownload = valResult.isComplete;
         if (isReadyForDownload) {
            InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryNodeUuid);
            // Once all files are prepared, the session is kept alive with a progress value of 10.
            _downloadSession.keepAlive(spec.sessionID, 10l, invConfig);
            _logger.info(String.format("Session with ID: %s is prepared.", spec.sessionID));
         }
         validationResult.result = valResult;
      } catch (Exception e) {
         _logger.error(String.format("Error while waiting for session with ID: %s to prepare files. spec = %s", spec.sessionID, ObjectUtil.prettyPrint(spec)), e);
         validationResult.error = e;
      }
      return validationResult;
   }

   /**
    * A client error message fails the session; otherwise a non-canceled session is finished with a
    * progress value of 100, and a canceled one gets no call. Every branch deletes the session
    * afterwards.
    */
   public OperationResult apply(
         URI libraryItem, ExportLibraryItemCompleteSpec spec) {
      OperationResult operationResult = new OperationResult();
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItem);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid);
      try {
         if (spec.clientErrorMessage != null) {
            _downloadSession.fail(spec.sessionID, spec.clientErrorMessage, invConfig);
            _logger.error(String.format("Session with ID: %s failed with error: %s.", spec.sessionID, spec.clientErrorMessage));
         } else if (!Boolean.TRUE.equals(spec.isCanceled)) {
            //This call finish the session, after all files were successfully downloaded.
            //Only if the export process is not canceled.
            _downloadSession.keepAlive(spec.sessionID, 100l, invConfig);
            _logger.info(String.format("Session with ID: %s completed successfully.", spec.sessionID));
         }
      } catch (Exception e) {
         _logger.error(String.format("Session with ID: %s failed to complete. spec = %s", spec.sessionID, ObjectUtil.prettyPrint(spec)), e);
         operationResult.error = e;
      } finally {
         //Session should be deleted immediately in case of fail/success.
         deleteSession(spec.sessionID, invConfig);
      }
      return operationResult;
   }

   /**
    * The result is a Boolean that is true once every file is fully transferred; at that point the
    * session has already been completed and deleted.
    */
   public ValidationResult validate(
         URI libraryItem, ExportLibraryItemProgressSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      try {
         validationResult.result = isFileDownloadComplete(libraryItem, spec.sessionID);
      } catch (Exception e) {
         _logger.error(
               "Reporting transfer progress failed. spec = "
                     + ObjectUtil.prettyPrint(spec), e);
         validationResult.error = e;
      }
      return validationResult;
   }
   
   /**
    * Computes progress as a fraction from 0 to 1 because segment is slice / 100. For example, with
    * four files, slice is 25 and segment is 0.25, so one file half done adds 0.125, and keepAlive
    * receives 12. A null or non-positive size adds nothing and blocks completion. An empty file
    * list counts as downloaded.
    */
   private boolean isFileDownloadComplete(URI libraryItem, String sessionID) {
      boolean areAllFilesDownloaded = true;
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItem);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(libraryItemNodeUuid);

      List<FileTypes.Info> files = _downloadSessionFile.list(sessionID, invConfig);
      int noOfFiles = files.size();
      double slice = 100.0 / noOfFiles;
      double segment = slice / 100;
      double totalProgress = 0;

      for (FileTypes.Info fileInfo : files) {
         long bytesTransferred = fileInfo.getBytesTransferred();
         long fileSize = fileInfo.getSize() == null ? 0 : fileInfo.getSize().longValue();

         if (_logger.isDebugEnabled()) {
            _logger.debug("CL File download status name=" + fileInfo.getName() + 
                ", bytTxfred=" + bytesTransferred + ", fileSize=" + fileSize);
         }

         if (fileSize > 0) {
           double delta =  (double)bytesTransferred/fileSize * segment;
           totalProgress += delta;
         }

         // if any file isn't fully transferred yet, we are not done
         if ((fileSize <= 0) || (fileSize != bytesTransferred)) {
            areAllFilesDownloaded = false;
         }
      }

      if (areAllFilesDownloaded) {
         _logger.info("Download is done, deleting the session. sessionId=" + sessionID);
         ExportLibraryItemCompleteSpec completeSpec =
            new ExportLibraryItemCompleteSpec();
         completeSpec.sessionID = sessionID;
         completeSpec.isCanceled = false;
         completeSpec.clientErrorMessage = null;
         // Runs the completion path, which finishes and deletes the session; errors from it are
         // logged there, and this method still returns true.
         apply(libraryItem, completeSpec);
      } else {
         // If there is no progress this call will refresh session to avoid
         // session expiration
         _downloadSession.keepAlive(sessionID, new Double(totalProgress * 100).longValue(), invConfig);
         _logger.info(String.format("Session with ID: %s reported progress: %s.", sessionID, totalProgress));
      }

      return areAllFilesDownloaded;
   }

   /**
    * Stops at the first file that is not PREPARED, so endpoints are gathered only while all
    * earlier files were prepared. An empty file list gives isComplete true with a null endpoint
    * list. Each file costs one extra get call to read its status.
    */
   private LibraryItemValidationResult getValidationResult(String sessionID, String nodeUuid) {
      boolean areAllFilesPrepared = true;
      LibraryItemValidationResult validationResult = new LibraryItemValidationResult();
      List<LibraryItemEndpointInfo> endPointList = null;

      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
      List<FileTypes.Info> files = _downloadSessionFile.list(sessionID,invConfig);
      for (FileTypes.Info fileInfo: files) {

         // Check the prepare status of each file
         FileTypes.PrepareStatus currentFileState = _downloadSessionFile.get(sessionID, fileInfo.getName(), invConfig).getStatus();
         if (!FileTypes.PrepareStatus.PREPARED.equals(currentFileState)) {
            areAllFilesPrepared = false;
            break;
         }

         String fileName = fileInfo.getName();
         // The URI comes from the list entry, not from the status fetched above.
         URI downloadUrl = fileInfo.getDownloadEndpoint().getUri();
         if (endPointList == null) {
            endPointList = new ArrayList<LibraryItemEndpointInfo>();
         }
         _logger.info("Download end point for source:" + fileName + ":" + downloadUrl);
         endPointList.add(LibraryItemUtil.createEndpoint(fileName, downloadUrl));
      }

      validationResult.endPointList = endPointList;
      validationResult.isComplete = areAllFilesPrepared;
      return validationResult;
   }

   /**
    * Blocks in the task monitor until the activation task appears; any failure is logged and
    * yields null.
    */
   private ManagedObjectReference getTask(String sessionID) {
      ManagedObjectReference task = null;
      try {
         String activationID = getTaskActivationId(sessionID);
         task = _vapiTaskMonitor.waitForActivationTask(activationID, null);
      } catch (Exception e) {
         _logger.error(String.format("Failed to retrieve task for session with ID: %s.", sessionID), e);
      }
      return task;
   }

   private String getTaskActivationId(String sessionID) {
      String activationID = null;
      if (sessionID != null) {
         String[] parts = sessionID.split(":");
         // For example, "a1:b2" gives "a1"; a session ID without a colon is returned whole.
         activationID = parts.length > 0? parts[0]: null;  //The first part is the session's activation ID 
      }
      return activationID;
   }

   /**
    * Failures are only logged, so deleting inside the finally block never replaces the outcome of
    * the completion call.
    */
   private void deleteSession(String sessionID, InvocationConfig invConfig) {
      try {
         _logger.info(String.format("Starts to delete session with id %s", sessionID));
         _downloadSession.delete(sessionID, invConfig);
      } catch (Exception sessionDeleteException) {
         // Log the exception
         _logger.error("Session delete exception.", sessionDeleteException);
      }
   }
}

/*
 * Carries out file operations on datastores: creating folders, deleting, inflating disks, copying,
 * moving, renaming and querying files. Each operation finds the right server manager (file
 * manager, virtual disk manager or datastore namespace manager) from the service instance content
 * of the server named by a reference's server GUID, then issues calls that return task references.
 * The mutating methods first escape the datastore name in their spec, and most failures end up in
 * the returned OperationResult's error rather than being thrown. The query executor supplies
 * datacenters through the "dc" property, and the task monitor is used to wait for tasks when a
 * spec asks for it.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.storage.FileSpec;
import com.vmware.vsphere.client.storage.DatastoreCreateFolderSpec;
import com.vmware.vsphere.client.storage.DatastoreDeleteFileSpec;
import com.vmware.vsphere.client.storage.DatastoreFileCopySpec;
import com.vmware.vsphere.client.storage.DatastoreFileMoveSpec;
import com.vmware.vsphere.client.storage.DatastoreFileRenameSpec;
import com.vmware.vsphere.client.storage.InflateDiskSpec;
import com.vmware.vsphere.client.storage.util.internal.DatastoreBrowserUtil;
import com.vmware.vsphere.client.storage.util.internal.DatastorePathUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreFileMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(DatastoreFileMutationProvider.class);
   /**
    * Reads the "dc" property of datastores to find the datacenter that the copy, move and rename
    * calls pass to the file manager.
    */
   private QueryExecutor _queryExecutor;
   /**
    * Blocks until inflate, copy or move tasks finish when the spec asks to wait, and is passed to
    * the file query helper.
    */
   private TaskMonitor _taskMonitor;

   public DatastoreFileMutationProvider(QueryExecutor queryExecutor,
                                        TaskMonitor taskMonitor) {
      _queryExecutor = queryExecutor;
      _taskMonitor = taskMonitor;
   }

   /**
    * Creates a folder on the datastore. Top-level folders on datastores that
    * don't support top-level directory creation are created through the
    * datastore namespace manager, all others through the file manager.
    */
   public OperationResult add(DatastoreCreateFolderSpec spec) {
      // Escaping runs before any spec field is read, so both branches below see the escaped
      // datastore name.
      DatastorePathUtil.escapeDatastoreNameInDatastoreCreateFolderSpec(spec);
      
      OperationResult opResult = new OperationResult();

      try {
         // A null datastore yields a null server GUID, which is passed on to the service lookup.
         String serverGuid = getServerGuid(spec.datastore);
         // Only a root folder on a datastore without top-level directory support goes through the
         // namespace manager, which also takes the storage policy; e.g. isRootFolder=true with
         // supportTopLevelDirectoryCreate=false picks this branch, and any other combination uses
         // makeDirectory.
         if (spec.isRootFolder && !spec.supportTopLevelDirectoryCreate) {
            DatastoreNamespaceManager dsNamespaceManager =
               getDatastoreNamespaceManager(serverGuid);
            dsNamespaceManager.CreateDirectory(spec.datastore, spec.folderName,
                                               spec.policy, null);
         } else {
            FileManager fileManager = getFileManager(serverGuid);
            // This call uses the datacenter and the parent-creation flag, and not the datastore or
            // the policy.
            fileManager.makeDirectory(spec.folderName, spec.datacenter,
                                      spec.createParentDirectories);
         }
      } catch (Exception e) {
         _logger.error("Failed to create folder: ", e);
         // The error is reported as a method fault instead of being thrown; on success the result
         // carries no task, because no return value from either call is kept.
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Deletes each target with the file manager of the server that owns the first datastore
    * reference, returning one result per target in the same order; targetFiles and fileTypes are
    * read as parallel arrays.
    */
   public OperationResult[] removeOnMultiEntity(ManagedObjectReference[] datastoreRef,
                                                DatastoreDeleteFileSpec spec) {

      DatastorePathUtil.escapeDatastoreNameInDatastoreDeleteFileSpec(spec);
      OperationResult[] opResults = null;
      try {
         // Results are indexed like targetFiles, so result i describes targetFiles[i].
         opResults = new OperationResult[spec.targetFiles.length];

         FileManager fileManager = getFileManager(
               getServerGuid(datastoreRef[0]));

         for (int i = 0; i < spec.targetFiles.length; i++) {
            opResults[i] = new OperationResult();
            String targetFile = spec.targetFiles[i];
            String targetFileType = spec.fileTypes[i];

            // A failure on one file is recorded in that file's own result, and the loop moves on
            // to the next file.
            try {
               ManagedObjectReference task =  fileManager.delete(
                     spec.sourceDatacenter,
                     targetFile,
                     targetFileType);

               // The delete task is returned without waiting for it to finish.
               opResults[i].task = task;
            } catch (Exception e) {
               _logger.error("Failed to remove file or folder " + targetFile
                     + ": ", e);
               opResults[i].error = MixedUtil.getMethodFault(e);
            }
         }
      } catch (Exception e) {
         // A failure outside the per-file try, such as an empty datastoreRef array or a fileTypes
         // array shorter than targetFiles, replaces the whole array with a single error result and
         // drops any per-file results already built.
         _logger.error("Failed to remove file or folder: ", e);
         opResults = new OperationResult[1];
         opResults[0] = new OperationResult();
         opResults[0].error = MixedUtil.getMethodFault(e);
      }

      return opResults;
   }

   /**
    * Starts inflating the target disk with the virtual disk manager of the datastore's server and
    * returns the task; if waitTaskToComplete is set, it first blocks until the task monitor
    * returns.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef, 
                                InflateDiskSpec spec) {
      DatastorePathUtil.escapeDatastoreNameInInflateDiskSpec(spec);
      OperationResult opResult = new OperationResult();

      try {
         VirtualDiskManager diskManager = 
               getVirtualDiskManager(datastoreRef.getServerGuid());
         ManagedObjectReference task = 
               diskManager.inflateVirtualDisk(spec.targetFile, 
                                              spec.sourceDatacenter);
         opResult.task = task;
         if (spec.waitTaskToComplete) {
            // If monitoring throws, the error is set and opResult.task still holds the task
            // reference.
            _taskMonitor.monitorTask(task);
         }
      } catch (Exception e) {
         _logger.error("Failed to inflate disk: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Will copy the files from their initial sourcePaths to a destinationPath.
    * Files whose destination path can't be composed are skipped, and a file
    * whose copy fails sets the result's error; the other files are still copied.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef, 
                                DatastoreFileCopySpec spec) {

      DatastorePathUtil.escapeDatastoreNameInDatastoreFileCopySpec(spec);
      OperationResult result = new OperationResult();
      // The entity is set before any step can fail, so early error returns also name the
      // datastore.
      result.entity = datastoreRef;

      // get the file manager
      FileManager fileManager = null;
      try {
         // The manager and the destination datacenter are each fetched once before the loop; if
         // either fails, the call ends before any copy starts.
         fileManager = getFileManager(datastoreRef.getServerGuid());
      } catch (Exception e) {
         _logger.error("Excepton while acquiring file manager.", e);
         // Here the raw exception is stored, not a method fault as in add and inflate.
         result.error = e;
         return result;
      }

      // get destination datastore datacenter
      ManagedObjectReference destinationDatacenter;
      try {
         // The destination datacenter comes from the destination datastore's "dc" property, while
         // the source datacenter comes straight from the spec.
         destinationDatacenter = 
               (ManagedObjectReference)_queryExecutor.getProperty(
                     spec.destinationDatastore, "dc");
      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving destination datastore's datacenter.",
               e);
         result.error = e;
         return result;
      }

      // execute copy operation
      List<ManagedObjectReference> copyTasks =
            new ArrayList<ManagedObjectReference>(spec.sourcePaths.length);
      // sourcePaths and sourceFileTypes are read as parallel arrays.
      for (int i = 0; i < spec.sourcePaths.length; ++i) {
         String filePath = spec.sourcePaths[i];
         String fileType = spec.sourceFileTypes[i];

         String destinationPath = null;
         try {
             // The target is built from the source path, the destination path and preservePath; a
             // path the helper rejects with IllegalArgumentException is skipped and leaves no
             // error in the result.
             destinationPath = 
                 DatastorePathUtil.getDestinationPath(filePath, 
                                                      spec.destinationPath, 
                                                      spec.preservePath);
         } catch (IllegalArgumentException e) {
             continue;
         }

         try {
            copyTasks.add(fileManager.copy(spec.sourceDatacenter, filePath, 
               destinationDatacenter, destinationPath, spec.overwrite, 
               fileType));
         } catch (Exception ex) {
            // A per-file failure is logged and reported in result.error; the other files go on.
            _logger.error("Failed to copy file.", ex);
            // Each failure overwrites result.error, so only the last one is reported.
            result.error = ex;
         }
      }

      // wait tasks if needed
      if (spec.waitTasksToComplete && !copyTasks.isEmpty()) {
         try {
            // Waiting begins only after every copy has been started; if all files were skipped or
            // failed, there is nothing to wait for.
            _taskMonitor.monitorTasks(copyTasks);
         } catch (Exception ex) {
            _logger.error("Failed to copy files.", ex);
            // A monitoring failure overwrites any per-file error, and the result never carries the
            // copy task references.
            result.error = ex;
         }
      }
      return result;
   }

   /**
    * Will move the files from their initial sourcePaths to a destinationPath.
    * Files whose destination path can't be composed are skipped, and files
    * whose move fails set the result's error. Unless "waitTasksToComplete" is set,
    * the move operation isn't necessarily finished after the call returns.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreFileMoveSpec spec) {

      // Follows the same steps as the copy method, with the file manager's move in place of copy.
      DatastorePathUtil.escapeDatastoreNameInDatastoreFileMoveSpec(spec);

      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      // get the file manager
      FileManager fileManager = null;
      try {
         fileManager = getFileManager(datastoreRef.getServerGuid());
      } catch (Exception e) {
         _logger.error("Excepton while acquiring file manager.", e);
         result.error = e;
         return result;
      }

      // get destination datastore datacenter
      ManagedObjectReference destinationDatacenter;
      try {
         destinationDatacenter = (ManagedObjectReference)_queryExecutor
               .getProperty(spec.destinationDatastore, "dc");
      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving destination datastore's datacenter.",
               e);
         result.error = e;
         return result;
      }

      // execute move operation
      List<ManagedObjectReference> moveTasks =
            new ArrayList<ManagedObjectReference>(spec.sourcePaths.length);
      for (int i = 0; i < spec.sourcePaths.length; ++i) {
         String filePath = spec.sourcePaths[i];
         String fileType = spec.sourceFileTypes[i];

         String destinationPath = null;
         try {
             destinationPath =
                 DatastorePathUtil.getDestinationPath(filePath,
                                                      spec.destinationPath,
                                                      spec.preservePath);
         } catch (IllegalArgumentException e) {
             // A skipped file leaves no trace in the result.
             continue;
         }

         try {
            moveTasks.add(fileManager.move(spec.sourceDatacenter, filePath,
               destinationDatacenter, destinationPath, spec.overwrite,
               fileType));
         } catch (Exception ex) {
            // A per-file failure is logged and reported in result.error; the other files go on.
            _logger.error("Failed to move file.", ex);
            // As in copy, a later failure overwrites an earlier error.
            result.error = ex;
         }
      }

      // wait tasks if needed
      if (spec.waitTasksToComplete && !moveTasks.isEmpty()) {
         try {
            // Without waitTasksToComplete, the moves may still be running when the result returns.
            _taskMonitor.monitorTasks(moveTasks);
         } catch (Exception ex) {
            _logger.error("Failed to move files.", ex);
            result.error = ex;
         }
      }
      return result;
   }

   /**
    * Queries the files matching the given spec.
    *
    * @param moRef
    *           the object whose files are queried
    * @param spec
    *           the FileSpec
    *
    * @return OperationResult
    */
   public OperationResult apply(ManagedObjectReference moRef, FileSpec spec) {
      // This result is kept only if the query throws; on success it is replaced by the helper's
      // own result, so the entity set here survives only in the error case.
      OperationResult operationResult = new OperationResult();
      operationResult.entity = moRef;
      try {
         operationResult = DatastoreBrowserUtil.queryFiles(_taskMonitor, moRef, spec);
      } catch (Exception ex) {
         _logger.error("Failed to call DatastoreBrowserUtil.queryFiles()",
               ex);
         operationResult.error = ex;
      }
      return operationResult;
   }

   /**
    * Renames by moving sourcePath to a path whose last element is replaced with destinationName,
    * using the datacenter of the datastore itself.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreFileRenameSpec spec) {
      DatastorePathUtil.escapeDatastoreNameInDatastoreFileRenameSpec(spec);

      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      // get the file manager
      FileManager fileManager = null;
      try {
         fileManager = getFileManager(datastoreRef.getServerGuid());
      } catch (Exception e) {
         _logger.error("Excepton while acquiring file manager.", e);
         result.error = e;
         return result;
      }

      // get source datastore datacenter
      ManagedObjectReference sourceDatacenter;
      String destinationPath = null;
      try {
         // The source datacenter is the "dc" property of the datastore being renamed.
         sourceDatacenter = (ManagedObjectReference) _queryExecutor
               .getProperty(datastoreRef, "dc");
      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving destination datastore's datacenter.",
               e);
         result.error = e;
         return result;
      }

      // compose rename destination path.
      try {
          // The new path is built from the source path and the new name; a rejected input ends the
          // call with a new IllegalArgumentException that carries only the original message.
          destinationPath =
              DatastorePathUtil.replacePathTrail(spec.sourcePath,
                                                 spec.destinationName);
      } catch (IllegalArgumentException ex) {
          result.error = new IllegalArgumentException(ex.getMessage());
          return result;
      }

      // execute rename operation
      Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
      // The future-taking form of move is used, with a null destination datacenter, overwrite off
      // and file type File regardless of what sourcePath names; the future receives the task
      // reference.
      fileManager.move(sourceDatacenter, spec.sourcePath, null,
         destinationPath, false, FileManager.FileType.File.name(), future);

      try {
         // get waits only for the move call to hand back its task; the rename task itself is not
         // awaited.
         result.task = future.get();
      } catch (Exception e) {
         _logger.error("Exception while retrieving rename's task.", e);
         result.error = e;
         return result;
      }

      return result;
   }

   /**
    * Allows a missing reference; the resulting null GUID goes on to the service lookup.
    */
   private String getServerGuid(ManagedObjectReference moRef) {
      if (moRef == null) {
         return null;
      }
      return moRef.getServerGuid();
   }

   /**
    * Each call looks up the service and retrieves the service instance content again; nothing is
    * cached between calls.
    */
   private FileManager getFileManager(String serverGuid) throws Exception {
      try {
         VcService service = VimSessionUtil.getService(serverGuid);
         ServiceInstance serviceInstance = service.getServiceInstance();
         ServiceInstanceContent sc = serviceInstance.retrieveContent();

         FileManager fileManager = (FileManager) ManagedObjectUtil
               .getManagedObject(sc.fileManager);

         return fileManager;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Uses the same lookup as getFileManager and picks the virtual disk manager from the content.
    */
   private VirtualDiskManager getVirtualDiskManager(String serverGuid) throws Exception {
      try {
         VcService service = VimSessionUtil.getService(serverGuid);
         ServiceInstance serviceInstance = service.getServiceInstance();
         ServiceInstanceContent sc = serviceInstance.retrieveContent();

         VirtualDiskManager vdManager = (VirtualDiskManager) ManagedObjectUtil
               .getManagedObject(sc.virtualDiskManager);

         return vdManager;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Uses the same lookup for the namespace manager, which is needed only for top-level folders
    * the file manager can't create.
    */
   private DatastoreNamespaceManager getDatastoreNamespaceManager(String serverGuid)
         throws Exception {
      VcService service = VimSessionUtil.getService(serverGuid);
      ServiceInstance serviceInstance = service.getServiceInstance();
      ServiceInstanceContent sc = serviceInstance.retrieveContent();

      DatastoreNamespaceManager dsNamespaceManager =
            (DatastoreNamespaceManager) ManagedObjectUtil.getManagedObject(
               sc.datastoreNamespaceManager);

      return dsNamespaceManager;
   }
}

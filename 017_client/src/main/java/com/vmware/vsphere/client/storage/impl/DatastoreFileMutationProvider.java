/*
 * Performs file operations on datastores: it creates folders, deletes files, inflates disks, and
 * copies, moves and renames files. It does this by calling service managers on the server named by
 * a managed object reference's guid. Each public method first passes its spec through the matching
 * DatastorePathUtil escape call. It then gets a FileManager, VirtualDiskManager or
 * DatastoreNamespaceManager from that server's service instance content and reports the outcome as
 * an OperationResult holding a task reference or an error. Copy, move and rename also read a
 * datacenter through the shared QueryExecutor and wait on one blocking future per file call.
 * Exceptions caught in the try blocks are logged and stored in the result rather than rethrown.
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
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.storage.DatastoreCreateFolderSpec;
import com.vmware.vsphere.client.storage.DatastoreDeleteFileSpec;
import com.vmware.vsphere.client.storage.DatastoreFileCopySpec;
import com.vmware.vsphere.client.storage.DatastoreFileMoveSpec;
import com.vmware.vsphere.client.storage.DatastoreFileRenameSpec;
import com.vmware.vsphere.client.storage.InflateDiskSpec;
import com.vmware.vsphere.client.storage.util.DatastorePathUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates the logic for performing datastore-related file operations.
 */
public class DatastoreFileMutationProvider implements MutationProvider {
   private final static Log _logger =
      LogFactory.getLog(DatastoreFileMutationProvider.class);

   /**
    * Used only to read the "dc" datacenter property in the copy, move and rename operations.
    */
   private QueryExecutor _queryExecutor;

   /**
    * Provide mutations for the data objects retrieved from the underlying
    * data providers.
    *
    * @param queryExecutor - an instance that can be used for querying for data
    */
   public DatastoreFileMutationProvider(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Uses the datastore namespace manager when the folder is a root folder on a datastore that
    * does not support top-level directory creation; it passes the datastore, folder name and
    * policy. Otherwise the file manager makes the directory under the spec's datacenter, creating
    * parents if asked. Both branches take the server guid from spec.datastore. On success the
    * result stays empty, with no task.
    */
   public OperationResult add( DatastoreCreateFolderSpec spec) {
      DatastorePathUtil.escapeDatastoreNameInDatastoreCreateFolderSpec(spec);
      OperationResult opResult = new OperationResult();
      try {
         String serverGuid = getServerGuid(spec.datastore);
         if (spec.isRootFolder && !spec.supportTopLevelDirectoryCreate) {
        	 // Top-level folders on such datastores are created through the namespace manager
        	 DatastoreNamespaceManager dsNamespaceManager = getDatastoreNamespaceManager(serverGuid);
        	 dsNamespaceManager.CreateDirectory(spec.datastore, spec.folderName, spec.policy);
         } else {
	         FileManager fileManager = getFileManager(serverGuid);
	         fileManager.makeDirectory(spec.folderName, spec.datacenter,
	            spec.createParentDirectories);
         }
      } catch (Exception e) {
         _logger.error("Failed to create folder: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Starts one delete for each entry of spec.targetFiles and pairs it with spec.fileTypes at the
    * same index, giving one result per file. Only the first datastore reference is read, to choose
    * the server whose file manager runs every delete.
    */
   public OperationResult[] removeOnMultiEntity(
         ManagedObjectReference[] datastoreRef, DatastoreDeleteFileSpec spec) {
      DatastorePathUtil.escapeDatastoreNameInDatastoreDeleteFileSpec(spec);
      OperationResult[] opResults = null;
      try {
         // Create as many results as delete tasks. Each task can throw
         // exception themselves
         opResults = new OperationResult[spec.targetFiles.length];
         FileManager fileManager = getFileManager(getServerGuid(datastoreRef[0]));
         for (int i = 0; i < spec.targetFiles.length; i++) {
            opResults[i] = new OperationResult();
            String targetFile = spec.targetFiles[i];
            String targetFileType = spec.fileTypes[i];

            // A failing delete marks only its own result, so later files are still tried. For
            // example, three targets where the second throws give results of task, error, task.
            try {
               ManagedObjectReference task = fileManager.delete(
                     spec.sourceDatacenter, targetFile, targetFileType);
               opResults[i].task = task;
            } catch (Exception e) {
               _logger.error(
                     "Failed to remove file or folder " + targetFile + ": ", e);
               opResults[i].error = MixedUtil.getMethodFault(e);
            }
         }
      } catch (Exception e) {
         // An exception raised outside the per-file try lands here and discards any per-file
         // results already built; the method then returns a one-element array holding the fault.
         // Examples are an empty datastoreRef array, a null targetFiles, or a fileTypes array
         // shorter than targetFiles.
         _logger.error("Failed to remove file or folder: ", e);
         opResults = new OperationResult[1];
         opResults[0] = new OperationResult();
         opResults[0].error = MixedUtil.getMethodFault(e);
      }

      return opResults;
   }

   /**
    * The inflate task reference is handed back at once; the method does not wait for the task to
    * finish.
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
      } catch (Exception e) {
         _logger.error("Failed to inflate disk: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Copies every source path with one file manager, looking up the destination datacenter once
    * before the loop. The result has a single task slot and a single error slot. So each copy
    * replaces the task stored by the one before, and an error set by one copy stays set even when
    * later copies succeed.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreFileCopySpec spec) {
      DatastorePathUtil.escapeDatastoreNameInDatastoreFileCopySpec(spec);
      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      FileManager fileManager = null;
      try {
         fileManager = getFileManager(datastoreRef.getServerGuid());
      } catch (Exception e) {
         // Unlike add, remove and inflate, these methods store the raw exception as the error
         // instead of converting it with MixedUtil.getMethodFault.
         _logger.error("Excepton while acquiring file manager.", e);
         result.error = e;
         return result;
      }

      // The destination datacenter is retrieved from the destination
      // datastore.
      ManagedObjectReference destinationDatacenter;
      try {
         // The "dc" value is cast to ManagedObjectReference. A value of any other type throws a
         // ClassCastException, which the catch below records.
         destinationDatacenter =
            (ManagedObjectReference) _queryExecutor.getProperty(
               spec.destinationDatastore, "dc");

      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving destination datastore's datacenter.",
               e);
         result.error = e;
         return result;
      }

      // call the datastore service fileManager.Copy() for each source path in
      // specs.sourcePaths param
      for (int i = 0; i < spec.sourcePaths.length; i++) {
         String filePath = spec.sourcePaths[i];
         String fileType = spec.sourceFileTypes[i];

         String destinationPath = null;
         try {
            destinationPath = DatastorePathUtil.getDestinationPath(filePath,
                  spec.destinationPath, spec.preservePath);
         } catch (IllegalArgumentException e) {
            // A source whose destination path cannot be built is skipped and no error is recorded.
            // If every source is skipped, the result holds only the entity.
            continue;
         }

         // Each copy gets its own future, which is read here to obtain the task or the error.
         Future<ManagedObjectReference> future =
               new BlockingFuture<ManagedObjectReference>();
         fileManager.copy(spec.sourceDatacenter, filePath, destinationDatacenter,
               destinationPath, spec.overwrite, fileType, future);
         try {
            // get() blocks until the copy call has answered, so each copy is issued only after the
            // previous one has returned its task.
            result.task = future.get();
         } catch (Exception e) {
            _logger.error("Exception while retrieving copy's task.", e);
            result.error = e;
         }
      }

      return result;
   }

   /**
    * Follows the copy method step for step but calls move, with the same single task and error
    * slots replaced on each source path.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreFileMoveSpec spec) {
      DatastorePathUtil.escapeDatastoreNameInDatastoreFileMoveSpec(spec);
      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      FileManager fileManager = null;
      try {
         fileManager = getFileManager(datastoreRef.getServerGuid());
      } catch (Exception e) {
         _logger.error("Excepton while acquiring file manager.", e);
         result.error = e;
         return result;
      }

      // The destination datacenter is retrieved from the destination
      // datastore.
      ManagedObjectReference destinationDatacenter;
      try {
         destinationDatacenter =
            (ManagedObjectReference) _queryExecutor.getProperty(
               spec.destinationDatastore, "dc");

      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving destination datastore's datacenter.",
               e);
         result.error = e;
         return result;
      }

      // call the datastore service fileManager.Move() for each source path in
      // specs.sourcePaths param
      for (int i = 0; i < spec.sourcePaths.length; i++) {
         String filePath = spec.sourcePaths[i];
         String fileType = spec.sourceFileTypes[i];

         String destinationPath = null;
         try {
            destinationPath = DatastorePathUtil.getDestinationPath(filePath,
                  spec.destinationPath, spec.preservePath);
         } catch (IllegalArgumentException e) {
            continue;
         }

         // Each move gets its own future, which is read here to obtain the task or the error.
         Future<ManagedObjectReference> future =
               new BlockingFuture<ManagedObjectReference>();
         fileManager.move(spec.sourceDatacenter, filePath,
               destinationDatacenter, destinationPath, spec.overwrite, fileType,
               future);
         try {
            result.task = future.get();
         } catch (Exception e) {
            _logger.error("Exception while retrieving move's task.", e);
            result.error = e;
         }
      }

      return result;
   }

   /**
    * Renames by moving the file: replacePathTrail builds the new path from sourcePath and
    * destinationName. The move is then issued with a null destination datacenter, overwrite off
    * and the File type.
    */
   public OperationResult apply(ManagedObjectReference datastoreRef,
         DatastoreFileRenameSpec spec) {
      DatastorePathUtil.escapeDatastoreNameInDatastoreFileRenameSpec(spec);
      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      FileManager fileManager = null;
      try {
         fileManager = getFileManager(datastoreRef.getServerGuid());
      } catch (Exception e) {
         _logger.error("Excepton while acquiring file manager.", e);
         result.error = e;
         return result;
      }

      ManagedObjectReference sourceDatacenter = null;
      String destinationPath = null;
      try {
         // The datacenter comes from datastoreRef, the datastore that holds the file, and is used
         // as the source datacenter of the move.
         sourceDatacenter =
            (ManagedObjectReference) _queryExecutor.getProperty(datastoreRef,
               "dc");
      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving destination datastore's datacenter.",
               e);
         result.error = e;
         return result;
      }
      try {
         destinationPath = DatastorePathUtil.replacePathTrail(
               spec.sourcePath, spec.destinationName);
      } catch (IllegalArgumentException e) {
         // The path error is wrapped as a new IllegalArgumentException that carries only the
         // message, so the original stack trace is not kept in the result.
         result.error = new IllegalArgumentException(e.getMessage());
         return result;
      }

      Future<ManagedObjectReference> future =
            new BlockingFuture<ManagedObjectReference>();
      fileManager.move(sourceDatacenter, spec.sourcePath, null,
            destinationPath, false, FileManager.FileType.File.name(), future);
      try {
         // As in copy and move, the rename waits on its future to obtain the task reference.
         result.task = future.get();
      } catch (Exception e) {
         _logger.error(
               "Exception while retrieving rename's task.", e);
         result.error = e;
      }
      return result;
   }

   /**
    * Gets the guid part of managed object reference.
    */
   private String getServerGuid(ManagedObjectReference moRef) {
      // A null reference gives a null guid, which callers pass on unchanged to the service lookup.
      if (moRef == null) {
         return null;
      }
      return moRef.getServerGuid();
   }

   /**
    * Gets a FileManager for specified serverGuid.
    *
    * @param serverGuid the serverGuid part of the managed object reference
    */
   private FileManager getFileManager(String serverGuid) throws Exception {
      // Each call looks up the service for the guid and fetches the service instance content
      // again, so nothing is cached between operations. Exceptions reach the caller, which records
      // them in its OperationResult.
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
    * Gets a VirtualDiskManager for specified serverGuid.
    *
    * @param serverGuid the serverGuid part of the managed object reference
    */
   private VirtualDiskManager getVirtualDiskManager(String serverGuid)
         throws Exception {
      // Follows the same lookup path as getFileManager but reads the virtual disk manager
      // reference from the content.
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
    * Gets a DatastoreNamespaceManager for specified serverGuid.
    *
    * @param serverGuid the serverGuid part of the managed object reference
    */
   private DatastoreNamespaceManager getDatastoreNamespaceManager(String serverGuid)
         throws Exception {
      // Called only by add, for top-level folders on datastores without top-level directory
      // creation. Any exception propagates to add's catch.
      VcService service = VimSessionUtil.getService(serverGuid);
      ServiceInstance serviceInstance = service.getServiceInstance();

      ServiceInstanceContent sc = serviceInstance.retrieveContent();
      DatastoreNamespaceManager dsNamespaceManager = (DatastoreNamespaceManager) ManagedObjectUtil
            .getManagedObject(sc.datastoreNamespaceManager);

      return dsNamespaceManager;
   }
}

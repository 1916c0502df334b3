/*
 * Creates folders on a datastore and deletes files from it by calling the vSphere managed objects
 * of the server that owns the datastore reference. Each apply escapes the datastore names in the
 * spec's paths, then looks up the server's FileManager or DatastoreNamespaceManager through its
 * service instance content. Each returns an OperationResult whose entity is the datastore; when a
 * call throws, the error is logged and its method fault is put in the result instead of being
 * thrown. Deletes start server tasks, which are handed together to the TaskMonitor given to the
 * constructor.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.storage.spec.DatastoreCreateFolderSpec;
import com.vmware.vsphere.client.h5.storage.spec.DatastoreDeleteFileSpec;
import com.vmware.vsphere.client.storage.util.internal.DatastorePathUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreFileMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(DatastoreFileMutationProvider.class);

   /**
    * Set once by the constructor; it receives the delete tasks started by the second apply.
    */
   private TaskMonitor _taskMonitor;

   public DatastoreFileMutationProvider(TaskMonitor taskMonitor) {
      _taskMonitor = taskMonitor;
   }

   /**
    * A root folder on a datastore that does not support top-level directory creation goes through
    * DatastoreNamespaceManager.CreateDirectory with the spec's policy. Every other case uses
    * FileManager.makeDirectory on the datacenter, creating parents if the spec asks. For example,
    * isRootFolder true with supportTopLevelDirectoryCreate false takes the namespace manager.
    */
   public OperationResult apply(
         ManagedObjectReference datastoreRef,
         DatastoreCreateFolderSpec spec) {
      // The escaped path replaces folderName in the caller's spec object.
      spec.folderName = DatastorePathUtil
            .escapeDatastoreNameInPath(spec.folderName);

      OperationResult opResult = new OperationResult();
      opResult.entity = datastoreRef;
      try {
         String serverGuid = getServerGuid(datastoreRef);
         if (spec.isRootFolder && !spec.supportTopLevelDirectoryCreate) {
            DatastoreNamespaceManager dsNamespaceManager = getDatastoreNamespaceManager(serverGuid);
            dsNamespaceManager.CreateDirectory(datastoreRef, spec.folderName,
                  spec.policy, null);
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

   public OperationResult apply(
         ManagedObjectReference datastoreRef,
         DatastoreDeleteFileSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = datastoreRef;
      try {
         // The FileManager lookup runs before the null check, so a lookup failure is reported even
         // when there are no target files.
         FileManager fileManager = getFileManager(getServerGuid(datastoreRef));
         if (spec.targetFiles == null) {
            return opResult;
         }

         // All paths are escaped in place before any delete starts, so the caller's array is
         // changed.
         for (int i = 0; i < spec.targetFiles.length; i++) {
            spec.targetFiles[i] = DatastorePathUtil
                  .escapeDatastoreNameInPath(spec.targetFiles[i]);
         }

         List<ManagedObjectReference> removeFileTasks = new ArrayList<ManagedObjectReference>();
         for (int i = 0; i < spec.targetFiles.length; i++) {
            String targetFile = spec.targetFiles[i];
            // fileTypes is read at the same index, so its entries must line up with targetFiles.
            String targetFileType = spec.fileTypes[i];
            // A failed delete for one entry is logged and recorded in opResult.error. The loop
            // goes on with the next entry.
            try {
               ManagedObjectReference task = fileManager.delete(
                     spec.sourceDatacenter, targetFile, targetFileType);
               removeFileTasks.add(task);
            } catch (Exception e) {
               _logger.error("Failed to remove file or folder " + targetFile
                     + ": ", e);
               opResult.error = MixedUtil.getMethodFault(e);
            }
         }
         // Only tasks that actually started are monitored; if every delete failed, the list is
         // empty.
         _taskMonitor.monitorTasks(removeFileTasks);
      } catch (Exception e) {
         _logger.error("Failed to remove file or folder: ", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   private String getServerGuid(ManagedObjectReference moRef) {
      // A null reference gives a null guid, which is then passed on to VimSessionUtil.getService.
      if (moRef == null) {
         return null;
      }
      return moRef.getServerGuid();
   }

   /**
    * Goes from the session's VcService to the service instance, reads its content, and turns the
    * fileManager reference into a managed object proxy.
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

   private DatastoreNamespaceManager getDatastoreNamespaceManager(
         String serverGuid) throws Exception {
      VcService service = VimSessionUtil.getService(serverGuid);
      ServiceInstance serviceInstance = service.getServiceInstance();
      ServiceInstanceContent sc = serviceInstance.retrieveContent();
      DatastoreNamespaceManager dsNamespaceManager = 
            (DatastoreNamespaceManager) ManagedObjectUtil.getManagedObject(sc.datastoreNamespaceManager);
      return dsNamespaceManager;
   }
}

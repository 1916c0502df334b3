/*
 * Finds the datastore browser for a given managed object, runs a datastore file search through it,
 * and returns the outcome as an OperationResult whose entity is the queried object. getFile maps
 * the object to a browser, starts either a single-folder or a sub-folder search, and waits on the
 * shared task monitor until the search task ends. Datastore names are escaped in the spec before
 * the search and unescaped in the results after it. Search failures are returned in the result's
 * error, while an unsupported object type throws IllegalArgumentException.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.storage.FileSpec;
import com.vmware.vsphere.client.storage.util.DatastorePathUtil;

/**
 * Performs actions to retrieve datastore file statuses
 */
public class FilePropertyProvider implements PropertyProviderBean {

   /**
    * Shared by every call; used to wait for each search task to end and to read its result.
    */
   private TaskMonitor _taskMonitor;

   public FilePropertyProvider(TaskMonitor taskMonitor) {
      _taskMonitor = taskMonitor;
   }

   @type("DatastoreBrowser,HostDatastoreBrowser,HostSystem,Datastore,"
         + "VirtualMachine,ComputeResource,ClusterComputeResource")
   public OperationResult getFile(ManagedObjectReference moRef, FileSpec spec)
         throws Exception {
      // Escapes the datastore name in the spec before searching; the matching unescape of the
      // search results later returns names to the caller in their original form.
      DatastorePathUtil.escapeDatastoreNameInFileSpec(spec);
      String errorMessage = null;
      ManagedObjectReference dsBrowserRef = null;
      OperationResult opResult = new OperationResult();
      opResult.entity = moRef;

      ManagedObject managedObject = ManagedObjectUtil.getManagedObject(moRef);

      if (managedObject instanceof DatastoreBrowser) {
         dsBrowserRef = moRef;
      } else if (managedObject instanceof HostSystem) {
         dsBrowserRef = ((HostSystem) managedObject).getDatastoreBrowser();
      } else if (managedObject instanceof Datastore) {
         dsBrowserRef = ((Datastore) managedObject).getBrowser();
      } else if (managedObject instanceof ComputeResource) {
         // This includes ClusterComputeResource
         ManagedObjectReference envBrowserRef =
               ((ComputeResource) managedObject).getEnvironmentBrowser();
         // Compute resources and virtual machines expose no browser of their own, so it is reached
         // through their environment browser, as in the VirtualMachine branch below.
         EnvironmentBrowser envBrowser =
               (EnvironmentBrowser) ManagedObjectUtil
                     .getManagedObject(envBrowserRef);
         dsBrowserRef = envBrowser.getDatastoreBrowser();
      } else if (managedObject instanceof VirtualMachine) {
         ManagedObjectReference envBrowserRef =
               ((VirtualMachine) managedObject).getEnvironmentBrowser();
         EnvironmentBrowser envBrowser =
               (EnvironmentBrowser) ManagedObjectUtil
                     .getManagedObject(envBrowserRef);
         dsBrowserRef = envBrowser.getDatastoreBrowser();
      } else {
         errorMessage =
               ResourceUtil.getString("StorageService",
                     "error.invalidManagedObject", this.getClass()
                           .getClassLoader());

         // The message comes from the StorageService resource bundle, loaded through this class's
         // class loader.
         throw new IllegalArgumentException(errorMessage);
      }

      DatastoreBrowser dsBrowser =
            (DatastoreBrowser) ManagedObjectUtil.getManagedObject(dsBrowserRef);
      try {
         ManagedObjectReference taskRef = null;
         // When subFolders is set, the search also covers folders below datastorePath; otherwise
         // it covers only that folder.
         if (spec.subFolders) {
            taskRef =
                  dsBrowser.searchSubFolders(spec.datastorePath,
                        spec.searchSpec);
         } else {
            taskRef = dsBrowser.search(spec.datastorePath, spec.searchSpec);
         }
         // Blocks until the task ends; task is recorded only after this returns, so a failed wait
         // leaves it unset.
         TaskInfo info = _taskMonitor.monitorTask(taskRef);
         opResult.task = taskRef;

         DatastorePathUtil.unescapeDatastoreNameInSearchResults(info.result);
         opResult.result = info.result;
      } catch (Exception e) {
         // Any failure in starting, monitoring or unescaping is turned into a method fault,
         // leaving result unset.
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }
}

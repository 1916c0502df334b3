/*
 * Runs a datastore file search for several kinds of managed object: queryFiles resolves the object
 * to a datastore browser, starts a search task, waits on it through the TaskMonitor, and returns
 * the task and its result in an OperationResult. Datastore names are escaped in the FileSpec
 * before the search and unescaped in the results afterwards, so the two steps must stay paired.
 * Search failures are logged and reported as a method fault on the result rather than thrown.
 */
package com.vmware.vsphere.client.storage.util;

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
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.storage.FileSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreBrowserUtil {
   private final static Log _logger = LogFactory.getLog(DatastoreBrowserUtil.class);
   
   /*
    * This function for file query list service.
    */
   public static OperationResult queryFiles(TaskMonitor taskMonitor,
         ManagedObjectReference moRef, FileSpec spec) throws Exception {
      // The call's effect lands on spec itself, which the search below reads, so the caller's
      // FileSpec also carries the escaped names afterwards.
      DatastorePathUtil.escapeDatastoreNameInFileSpec(spec);
      
      String errorMessage = null;
      ManagedObjectReference dsBrowserRef = null;
      OperationResult opResult = new OperationResult();
      // Set before any lookup so that an error result still names the queried object.
      opResult.entity = moRef;

      ManagedObject managedObject = ManagedObjectUtil.getManagedObject(moRef);
      // Each branch ends with a datastore browser reference: the object itself, the browser of a
      // host or datastore, or the one reached through the environment browser of a compute
      // resource or virtual machine.
      if (managedObject instanceof DatastoreBrowser) {
         dsBrowserRef = moRef;
      } else if (managedObject instanceof HostSystem) {
         dsBrowserRef = (((HostSystem) managedObject).getDatastoreBrowser());
      } else if (managedObject instanceof Datastore) {
         dsBrowserRef = ((Datastore) managedObject).getBrowser();
      } else if (managedObject instanceof ComputeResource) {
         ManagedObjectReference envBrowserRef = ((ComputeResource) managedObject)
               .getEnvironmentBrowser();
         EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil
               .getManagedObject(envBrowserRef);
         dsBrowserRef = envBrowser.getDatastoreBrowser();
      } else if (managedObject instanceof VirtualMachine) {
         ManagedObjectReference envBrowserRef = (((VirtualMachine) managedObject)
               .getEnvironmentBrowser());
         EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil
               .getManagedObject(envBrowserRef);
         dsBrowserRef = envBrowser.getDatastoreBrowser();
      } else {
         // Lookups before the try block, this rejection included, propagate exceptions to the
         // caller, unlike search failures below, which go into opResult.
         errorMessage = ResourceUtil
               .getString("StorageService", "error.invalidManagedObject",
                     DatastoreBrowserUtil.class.getClassLoader());

         throw new IllegalArgumentException(errorMessage);
      }
      DatastoreBrowser dsBrowser = (DatastoreBrowser) ManagedObjectUtil
            .getManagedObject(dsBrowserRef);
      try {
         ManagedObjectReference taskRef = null;
         // subFolders chooses searchSubFolders, which also searches below datastorePath, over a
         // search of that single folder.
         if (spec.subFolders) {
            taskRef = dsBrowser.searchSubFolders(spec.datastorePath,
                  spec.searchSpec);
         } else {
            taskRef = dsBrowser
                  .search(spec.datastorePath, spec.searchSpec);
         }
         // Blocks until the task finishes; opResult.task is assigned only after this returns, so a
         // failed wait leaves task unset.
         TaskInfo info = taskMonitor.monitorTask(taskRef);
         opResult.task = taskRef;
         // Reverses the escaping done at the start so the returned names match the caller's view
         // of them.
         DatastorePathUtil.unescapeDatastoreNameInSearchResults(info.result);
         opResult.result = info.result;
      } catch (Exception e) {
         _logger.error("Failed to query files.", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

}

/*
 * Exposes datastore file queries as a property provider: getFile takes a reference to one of the
 * listed object types and a FileSpec, and hands both, plus the TaskMonitor injected through the
 * constructor, to DatastoreBrowserUtil.queryFiles.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.storage.FileSpec;
import com.vmware.vsphere.client.storage.util.DatastoreBrowserUtil;

public class FilePropertyProvider implements PropertyProviderBean {
   private TaskMonitor _taskMonitor;

   public FilePropertyProvider(TaskMonitor taskMonitor) {
      this._taskMonitor = taskMonitor;
   }

   /**
    * An object that matches none of the branches in queryFiles makes it throw
    * IllegalArgumentException instead of returning an error result.
    */
   @type(value = "DatastoreBrowser,HostDatastoreBrowser,HostSystem,Datastore,"
         + "VirtualMachine,ComputeResource,ClusterComputeResource")
   public OperationResult getFile(ManagedObjectReference moRef, FileSpec spec)
         throws Exception {
      return DatastoreBrowserUtil.queryFiles(_taskMonitor, moRef, spec);
   }
}

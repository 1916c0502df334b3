/*
 * Exposes a file property on datastore browsers, hosts, datastores, virtual machines and compute
 * resources. Each request passes its reference and FileSpec to DatastoreBrowserUtil.queryFiles
 * together with the TaskMonitor given at construction.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.storage.FileSpec;
import com.vmware.vsphere.client.storage.util.internal.DatastoreBrowserUtil;

/**
 * Query service for 2 Panel Datastore Browser currently used for 
 * Datastore browsing
 *
 */
public class FilePropertyProvider implements PropertyProviderBean{
   /**
    * Set once by the constructor and shared by every getFile call.
    */
   private TaskMonitor _taskMonitor;
   
   public FilePropertyProvider(TaskMonitor taskMonitor) {
      _taskMonitor = taskMonitor;
   }
   
   /**
    * Produces a property 'file' that returns an OperationResult.
    */
   @type("DatastoreBrowser,HostDatastoreBrowser,HostSystem,Datastore,VirtualMachine,ComputeResource,ClusterComputeResource")
   public OperationResult getFile(ManagedObjectReference moRef, FileSpec spec) throws Exception {
      // Any exception from the file query propagates to the caller unchanged.
      return DatastoreBrowserUtil.queryFiles(_taskMonitor, moRef, spec);
   }
}

/*
 * Query binding on ClusterComputeResource that loads a cluster's HCI configuration and its parent
 * reference into public fields.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("ClusterComputeResource")
public class ClusterFolderData {
   @Property("ClusterComputeResource/hciConfig")
   public ClusterComputeResource.HCIConfigInfo hciConfigInfo;

   /**
    * Holds whatever reference the cluster's parent property returns; nothing here checks that it
    * is a host folder.
    */
   @Property("ClusterComputeResource/parent")
   public ManagedObjectReference hostFolder;
}

package com.vmware.vsphere.client.provisioning.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A bean used to share information among data models which hold compute resource
 * data
 */
public class ComputeResourceData {
   public ManagedObjectReference resourcePool;
   public Boolean isClusterDrsEnabled;
   public ManagedObjectReference environmentBrowser;
}

package com.vmware.vsphere.client.host.impl;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryModel;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Model that extends the default ComputeResource model with the storage
 * reachable through its hosts.
 */
@QueryModel("ComputeResource")
public class ComputeResourceExtendedDataModel {

   /**
    * Follows each host of the compute resource, then the reverse hostKey link from storage, and
    * collects the model key of every storage reached.
    */
   @Relationship({"ComputeResource/host","AnyStorage/hostKey~"})
   @Property("AnyStorage/@modelKey")
   ManagedObjectReference[] storage;
}

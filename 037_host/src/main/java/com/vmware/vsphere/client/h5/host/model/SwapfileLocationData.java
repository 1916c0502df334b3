/*
 * Query binding that reads a host's parent and local swap datastore references. Through those
 * relationships it also reads the cluster's VM swap placement and the datastore's name.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class SwapfileLocationData {
   @Property("HostSystem/parent")
   public ManagedObjectReference computeResource;

   /**
    * Read from ClusterComputeResource by following the host's parent relationship, not from the
    * host itself.
    */
   @Relationship("HostSystem/parent")
   @Property("ClusterComputeResource/configurationEx/vmSwapPlacement")
   public String vmSwapPlacement;

   @Property("HostSystem/config/localSwapDatastore")
   public ManagedObjectReference localSwapDatastore;

   @Relationship("HostSystem/config/localSwapDatastore")
   @Property("Datastore/name")
   public String datastoreName;

   /**
    * The type is boxed, so it can hold null.
    */
   @Property("HostSystem/isStandalone")
   public Boolean isStandalone;
}

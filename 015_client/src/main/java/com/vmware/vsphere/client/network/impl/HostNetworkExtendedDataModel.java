/*
 * Declares one extra HostNetwork query property, vapp, for the query model.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryModel;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryModel("HostNetwork")
public class HostNetworkExtendedDataModel {
   
   /**
    * Follows HostNetwork to its VMs, then to each VM's parent vApp, and returns those vApps' model
    * keys as references.
    */
   @Relationship({
      "HostNetwork/vm",
      "VirtualMachine/parentVApp"
   })
   @Property("VirtualApp/@modelKey")
   ManagedObjectReference[] vapp;

}

package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * Distributed virtual portgroup's MTU capability for displaying in the vnic UIs.
 */
@QueryBinding("DistributedVirtualPortgroup")
public class VnicMtuQueryBinding extends IdentifiableQueryBinding {

   /**
    * MTU capability of the portgroup's distributed virtual switch
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/mtuCapability")
   public transient VmwareDistributedVirtualSwitch.MtuCapability mtuCapability;

}

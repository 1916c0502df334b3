package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * The DV switch's DPU capabilities
 */
@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsDpuData {

   /**
    * The DPU feature capability supported by the DV switch
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/dpuCapability")
   public VmwareDistributedVirtualSwitch.DpuFeatureCapability dpuCapability;

   /**
    * The network offload spec id configured on the DV switch
    */
   @Property("AnyDistributedVirtualSwitch/config/networkOffloadSpecId")
   public String networkOffloadSpecId;

}

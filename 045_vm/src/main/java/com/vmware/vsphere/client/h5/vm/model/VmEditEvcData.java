package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;
import java.util.Map;

/**
 * Data object used by the VM's Edit EVC page.
 */
@Dto
public class VmEditEvcData {

   public VmEvcData.VmEvcVendor vendor;
   public String key;
   /**
    * Selectable EVC modes, grouped by CPU vendor.
    */
   public Map<VmEvcData.VmEvcVendor, List<SupportedEvcMode>> evcModesByVendor;
}

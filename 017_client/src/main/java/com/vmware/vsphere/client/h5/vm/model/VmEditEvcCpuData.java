package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;
import java.util.Map;

/**
 * Contains cpu EVC data for editing EVC.
 */
@Dto
public class VmEditEvcCpuData {
   /**
    * Current cpu vendor.
    */
   public VmEvcData.VmEvcVendor vendor;
   /**
    * Current cpu EVC mode.
    */
   public String key;
   /**
    * Lists supported CPU EVC modes for each platform type.
    */
   public Map<VmEvcData.VmEvcVendor, List<SupportedEvcMode>> evcModesByVendor;
}

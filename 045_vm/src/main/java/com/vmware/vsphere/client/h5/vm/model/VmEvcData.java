/*
 * EVC description of a VM: its vendor, a key, a display label and summary, and the guaranteed CPU
 * ID features.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vim.host.CpuIdInfo;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The EVC data of a VM.
 */
@Dto
public class VmEvcData {

   @Dto
   public enum VmEvcVendor {
      NONE,
      AMD,
      INTEL,
      CUSTOM
   }
   public VmEvcVendor vendor;
   public String key;
   public String label;
   public String summary;
   public CpuIdInfo[] guaranteedCPUFeatures;
}

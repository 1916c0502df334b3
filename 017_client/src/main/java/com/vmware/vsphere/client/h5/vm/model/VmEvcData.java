package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vim.host.CpuIdInfo;
import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Holds information about EVC on GPU or CPU level.
 */
@Dto
public class VmEvcData {

   /**
    * The EVC vendor.
    */
   public VmEvcVendor vendor;

   /**
    * Key of the GPU mode or CPU feature set.
    */
   public String key;
   /**
    * Name/label of the GPU EVC mode or CPU feature set.
    */
   public String label;

   /**
    * Holds no GPU EVC description; graphicsEVCSummary carries that separately.
    */
   public String summary;

   /**
    * CPU features sets.
    */
   public CpuIdInfo[] guaranteedCPUFeatures;

   /**
    * The label of the GPU EVC mode.
    */
   public String graphicsEVCLabel;

   /**
    * Description of the GPU EVC mode.
    */
   public String graphicsEVCSummary;

   /**
    * Mask of graphic features that could be hidden or exposed by this mode.
    */
   public FeatureMask[] graphicsEVCFeatures;

   /**
    * CPU features that could be hidden or exposed by this mode.
    */
   public FeatureMask[] cpuEVCFeatures;

   /**
    * VmEditEvcCpuData keys its supported modes by these constants. Renaming or removing one
    * changes those map keys.
    */
   @Dto
   public enum VmEvcVendor {
      NONE, AMD, INTEL, CUSTOM
   }
}

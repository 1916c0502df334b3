package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Holds the supported CPU and GPU modes.
 */
@Dto
public class SupportedEvcMode {

   /**
    * Key of the GPU mode or CPU feature set
    */
   public String key;
   /**
    * Name/label of the GPU EVC mode or CPU feature set
    */
   public String label;
   /**
    * Description of the GPU EVC mode.
    */
   public String summary;
   /**
    * Array of feature masks
    */
   public FeatureMask[] featureMasks;
}

/*
 * Holds an array of host feature masks as its only field.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmEvcSpec {
   public FeatureMask[] featureMasks;
}

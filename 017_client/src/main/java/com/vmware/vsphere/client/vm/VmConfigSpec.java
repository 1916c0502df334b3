/*
 * Wraps a vim ConfigInfo and device changes with optional extras such as vApp config, CPU feature
 * masks, storage profiles, datastore-cluster specs and a crypto spec.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.mutation.EntitySpecPair;

/**
 * Custom VmConfigSpec representation
 */

@Dto
public class VmConfigSpec {

   public ConfigInfo config;
   public VirtualDeviceSpec[] deviceChange;

   /* Optional props: */
   public @optional ConfigSpec.CpuIdInfoSpec[] cpuFeatureMask;
   /**
    * Fully qualified because this class shares the simple name VmConfigSpec.
    */
   public @optional com.vmware.vim.binding.vim.vApp.VmConfigSpec vAppConfig;
   /**
    * A primitive boolean, so even though it is marked optional it reads false rather than null
    * when never set.
    */
   public @optional boolean vAppConfigRemoved;
   public @optional ConfigInfo originalConfig;
   public @optional ConfigInfo underlyingConfig;
   public @optional String npivWwnOp;
   public @optional PodSelectionSpec podSelectionSpec;
   public @optional ProfileSpec[] profile;
   /*
    * List of pairs, each holding a datastore cluster entity and its spec.
    */
   public @optional EntitySpecPair[] dsClusterConfigSpecs;

   public @optional CryptoSpec cryptoSpec;
}

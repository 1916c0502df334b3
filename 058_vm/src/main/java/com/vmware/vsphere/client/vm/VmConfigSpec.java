/*
 * Groups a VM configuration built from a ConfigInfo and an array of device changes, plus optional
 * CPU masks, vApp settings, profiles, datastore cluster specs and encryption settings. VmCloneSpec
 * embeds it as vmSpec and VmCreateSpec as spec.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.EntitySpecPair;
import com.vmware.vise.core.model.data;

@data
public class VmConfigSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ConfigInfo config;
   public VirtualDeviceSpec[] deviceChange;
   public @optional
   ConfigSpec.CpuIdInfoSpec[] cpuFeatureMask;
   /**
    * Fully qualified because the vApp type has the same simple name as this class.
    */
   public @optional
   com.vmware.vim.binding.vim.vApp.VmConfigSpec vAppConfig;
   public @optional
   boolean vAppConfigRemoved;
   /**
    * originalConfig and underlyingConfig sit beside config as two more ConfigInfo values.
    */
   public @optional
   ConfigInfo originalConfig;
   public @optional
   ConfigInfo underlyingConfig;

   public @optional
   String npivWwnOp;
   public @optional
   PodSelectionSpec podSelectionSpec;
   public @optional
   ProfileSpec[] profile;

   public @optional
   EntitySpecPair[] dsClusterConfigSpecs;
   public @optional
   CryptoSpec cryptoSpec;
}

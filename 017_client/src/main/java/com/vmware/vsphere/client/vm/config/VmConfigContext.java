/*
 * Bundles a VM's configuration, runtime info, environment, privileges, provisioning type, storage
 * info and pending device changes into one data object, with timing metrics attached.
 */
package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.storageDrs.VmStorageInfo;

@Dto
public class VmConfigContext {

   public VmConfigEnvironment environment;

   public ConfigInfo config;

   public RuntimeInfo rtInfo;

   public String[] privileges;

   public VmProvisioningType provisioningType;

   /**
    * Node and port world wide names are both held as hex strings rather than numbers.
    */
   public String[] npivNodeWorldWideNameHexStrings;

   public String[] npivPortWorldWideNameHexStrings;

   public String npivWwnOp;

   public VirtualDeviceSpec[] deviceChange;

   /**
    * Primitive boolean, so it reads false unless explicitly set.
    */
   public boolean vAppConfigRemoved;

   public VmStorageInfo storageInfo;

   public VmConfigPefMetrics times;

}

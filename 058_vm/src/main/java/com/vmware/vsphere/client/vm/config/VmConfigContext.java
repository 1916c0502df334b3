package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.storageDrs.VmStorageInfo;

/**
 * This class contains all information needed to perform VM configuration
 * operations. These include the VM's current configuration and various
 * environmental information necessary for the UI to function correctly. It is
 * not intended to be a complete description of the environment. It should
 * contain only what's required for the configuration of a single virtual
 * machine.
 *
 * The configuration spec is kept in two parts - config and deviceChange.
 */
@data
public class VmConfigContext extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   // Environment
   public VmConfigEnvironment environment;

   // Configuration and built-in runtime info
   public ConfigInfo config;
   /**
    * Runtime state sent together with config, so both describe the VM at the same moment.
    */
   public RuntimeInfo rtInfo;

   // Privileges
   public String[] privileges;

   // VM creation type
   public VmProvisioningType provisioningType;

   // Node or port WWN hex strings
   public String[] npivNodeWorldWideNameHexStrings;
   /**
    * Kept apart from config, like deviceChange, as the second part of the spec.
    */
   public String[] npivPortWorldWideNameHexStrings;

   // npivWwnOp for the config spec
   public String npivWwnOp;

   // DeviceChange for the config spec
   public VirtualDeviceSpec[] deviceChange;

   /**
    * Marks that the vApp configuration is removed instead of edited.
    */
   public boolean vAppConfigRemoved;

   /**
    * Storage placement details for this one VM, sent next to the config spec parts.
    */
   public VmStorageInfo storageInfo;
}

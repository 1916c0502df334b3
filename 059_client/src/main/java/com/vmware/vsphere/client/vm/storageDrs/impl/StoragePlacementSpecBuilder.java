package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.VmCreateSpec;
import com.vmware.vsphere.client.vm.config.impl.ConfigSpecBuilder;

public class StoragePlacementSpecBuilder {

   /**
    * The vm stays null because a create placement has no existing machine. Only the create spec's
    * own fields locate it.
    */
   public static StoragePlacementSpec createSpec(VmCreateSpec vmCreateSpec) throws Exception {
      StoragePlacementSpec spec = new StoragePlacementSpec();
      spec.type = StoragePlacementSpec.PlacementType.create.toString();
      spec.vm = null; // For create specs - place null as virtual machine.
      spec.folder = vmCreateSpec.folder;
      spec.host = vmCreateSpec.host;
      spec.resourcePool = vmCreateSpec.pool;
      spec.configSpec = ConfigSpecBuilder.createSpec(vmCreateSpec.spec);
      spec.podSelectionSpec = vmCreateSpec.podSelectionSpec;

      return spec;
   }

   /**
    * Changes the caller's vmCloneSpec.cloneSpec in place, and the returned spec holds that same
    * object, so callers see the rebuilt config afterwards.
    */
   public static StoragePlacementSpec createSpec(VmCloneSpec vmCloneSpec) throws Exception {
      StoragePlacementSpec spec = new StoragePlacementSpec();
      spec.type = StoragePlacementSpec.PlacementType.clone.toString();
      spec.vm = vmCloneSpec.vm;
      spec.folder = vmCloneSpec.folder;

      // Save the vAppConfig if it was already set, because the builder will override it
      VmConfigSpec vAppConfig = null;
      // Keep vAppConfig before the vm spec replaces config. Otherwise buildSpec would drop it.
      if (vmCloneSpec.cloneSpec != null && vmCloneSpec.cloneSpec.config != null) {
         vAppConfig = vmCloneSpec.cloneSpec.config.vAppConfig;
      }

      // Use the vm spec to last definitively declare the config
      if (vmCloneSpec.vmSpec != null && vmCloneSpec.cloneSpec != null) {
         vmCloneSpec.cloneSpec.config = ConfigSpecBuilder.buildSpec(vmCloneSpec.vmSpec);
      }

      // If vAppConfig exists, then copy the settings to the cloneSpec
      if (vAppConfig != null) {
         // A ConfigSpec is created only to carry the saved vAppConfig when there is no config to
         // put it on.
         if (vmCloneSpec.cloneSpec.config == null) {
            vmCloneSpec.cloneSpec.config = new ConfigSpec();
         }
         vmCloneSpec.cloneSpec.config.vAppConfig = vAppConfig;
      }

      spec.cloneName = vmCloneSpec.name;
      spec.cloneSpec = vmCloneSpec.cloneSpec;
      spec.podSelectionSpec = vmCloneSpec.podSelectionSpec;

      return spec;
   }

   /**
    * Reconfigure placement uses only the vm, its config and the pod selection. Folder, host and
    * resource pool are left null on purpose.
    */
   public static StoragePlacementSpec createSpec(ManagedObjectReference vm,
            com.vmware.vsphere.client.vm.VmConfigSpec vmConfigSpec) throws Exception {

      StoragePlacementSpec spec = new StoragePlacementSpec();
      spec.type = StoragePlacementSpec.PlacementType.reconfigure.toString();
      spec.vm = vm;
      spec.folder = null;
      spec.host = null;
      spec.resourcePool = null;
      spec.configSpec = ConfigSpecBuilder.buildSpec(vmConfigSpec);
      spec.podSelectionSpec = vmConfigSpec.podSelectionSpec;

      return spec;
   }
}

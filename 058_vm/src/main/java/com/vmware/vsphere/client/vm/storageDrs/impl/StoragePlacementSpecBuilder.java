package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.VmConfigSpec;
import com.vmware.vsphere.client.vm.VmCreateSpec;
import com.vmware.vsphere.client.vm.config.impl.ConfigSpecBuilder;

public class StoragePlacementSpecBuilder {

   /**
    * Creates instance of StoragePlacementSpec based on a virtual machine create spec.
    * 
    * @param vmCreateSpec
    *           - virtual machine create spec
    * @return - StoragePlacementSpec for a create vm spec.
    * @throws Exception
    */
   public static StoragePlacementSpec createSpec(VmCreateSpec vmCreateSpec) throws Exception {
      StoragePlacementSpec spec = new StoragePlacementSpec();
      spec.type = StoragePlacementSpec.PlacementType.create.toString();
      // A create placement has no existing vm, so vm is explicitly null.
      spec.vm = null;
      spec.folder = vmCreateSpec.folder;
      spec.host = vmCreateSpec.host;
      spec.resourcePool = vmCreateSpec.pool;
      spec.configSpec = ConfigSpecBuilder.createSpec(vmCreateSpec.spec);
      spec.podSelectionSpec = vmCreateSpec.podSelectionSpec;
      return spec;
   }

   /**
    * Creates instance of StoragePlacementSpec based on a virtual machine clone spec.
    * 
    * @param vmCloneSpec
    *           - virtual machine clone spec
    * @return - StoragePlacementSpec for a clone vm spec.
    * @throws Exception
    */
   public static StoragePlacementSpec createSpec(VmCloneSpec vmCloneSpec) throws Exception {
      StoragePlacementSpec spec = new StoragePlacementSpec();
      spec.type = StoragePlacementSpec.PlacementType.clone.toString();
      // A clone placement keeps the source vm.
      spec.vm = vmCloneSpec.vm;
      spec.folder = vmCloneSpec.folder;

      // The built config is written into the caller's own cloneSpec, which is then passed on as
      // is. When vmSpec is set, cloneSpec must not be null. Without vmSpec, any config already in
      // cloneSpec is kept.
      if (vmCloneSpec.vmSpec != null) {
         vmCloneSpec.cloneSpec.config = ConfigSpecBuilder.buildSpec(vmCloneSpec.vmSpec);
      }

      // Host and resource pool are not set for clones; placement gets them from cloneSpec.
      spec.cloneName = vmCloneSpec.name;
      spec.cloneSpec = vmCloneSpec.cloneSpec;
      spec.podSelectionSpec = vmCloneSpec.podSelectionSpec;

      return spec;
   }

   /**
    * Creates instance of StoragePlacementSpec based on a vm and config spec.
    * 
    * @param vm
    *           - vm to reconfigure
    * @param vmConfigSpec
    *           - vm config spec
    * @return - StoragePlacementSpec for a reconfigure vm spec.
    * @throws Exception
    */
   public static StoragePlacementSpec createSpec(ManagedObjectReference vm, VmConfigSpec vmConfigSpec)
         throws Exception {
      StoragePlacementSpec spec = new StoragePlacementSpec();
      spec.type = StoragePlacementSpec.PlacementType.reconfigure.toString();
      spec.vm = vm;

      // Reconfigure acts on an existing vm in place, so folder, host and pool are cleared rather
      // than copied.
      spec.folder = null;
      spec.host = null;
      spec.resourcePool = null;

      spec.configSpec = ConfigSpecBuilder.buildSpec(vmConfigSpec);
      spec.podSelectionSpec = vmConfigSpec.podSelectionSpec;

      return spec;
   }
}

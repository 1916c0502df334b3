// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("ResourcePool")
public interface ResourcePool extends ManagedEntity {
   ManagedObjectReference getOwner();
   void getOwner(Future<ManagedObjectReference> result);
   ManagedObjectReference[] getVm();
   void getVm(Future<ManagedObjectReference[]> result);
   ManagedObjectReference[] getResourcePool();
   ResourceConfigSpec getConfig();
   ManagedObjectReference moveInto(ManagedObjectReference[] list);
   ManagedObjectReference createResourcePool(String name, ResourceConfigSpec spec);
   void updateChildResourceConfiguration(ResourceConfigSpec[] spec);
   void updateConfig(String name, ResourceConfigSpec config);
   ManagedObjectReference registerVm(String path, String name, ManagedObjectReference host);
   ManagedObjectReference createVm(com.vmware.vim.binding.vim.vm.ConfigSpec config, ManagedObjectReference host);
   public static class RuntimeInfo extends DataObject {
   }
   public static class Summary extends DataObject {
   }
}

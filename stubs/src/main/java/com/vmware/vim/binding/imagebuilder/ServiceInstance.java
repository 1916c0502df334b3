// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ImageBuilderServiceInstance")
public interface ServiceInstance extends ManagedObject {
   ManagedObjectReference queryDepotManager();
   ManagedObjectReference queryImageBuilder();
   ManagedObjectReference queryImageProfileEngine();
   Capabilities getCapabilities();
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import java.util.Calendar;

public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent getContent();
   Capability getCapability();
   ServiceInstanceContent retrieveContent();
   InternalServiceInstanceContent retrieveInternalContent();
   Calendar currentTime();
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The component manager's registry of the deployment's services.
 */
public interface ServiceManager extends ManagedObject {
   ServiceInfo[] search(SearchCriteria criteria);

   ServiceInfo getService(String serviceId);
}

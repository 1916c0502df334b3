// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HealthUpdateManager extends ManagedObject {
   String addFilter(String providerId, String filterName, String[] infoIds);
   void removeFilter(String filterId);
   String[] queryFilterList(String providerId);
   String queryFilterName(String filterId);
}

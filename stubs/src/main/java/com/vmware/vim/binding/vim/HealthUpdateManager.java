// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface HealthUpdateManager extends ManagedObject {
   String addFilter(String providerId, String filterName, String[] infoIds);
   void removeFilter(String filterId);
   String[] queryFilterList(String providerId);
   String queryFilterName(String filterId);
   String[] queryFilterInfoIds(String filterId);
   ManagedObjectReference[] queryFilterEntities(String filterId);
   void addFilterEntities(String filterId, ManagedObjectReference[] entities);
   HealthUpdateInfo[] queryHealthUpdateInfos(String providerId);
   String[] queryProviderList();
   String queryProviderName(String id);
   boolean hasMonitoredEntity(String providerId, ManagedObjectReference entity);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface IpPoolManager extends ManagedObject {
   IpPool[] queryIpPools(ManagedObjectReference dc);
   int createIpPool(ManagedObjectReference dc, IpPool pool);
   void updateIpPool(ManagedObjectReference dc, IpPool pool);
   void destroyIpPool(ManagedObjectReference dc, int id, boolean force);
}

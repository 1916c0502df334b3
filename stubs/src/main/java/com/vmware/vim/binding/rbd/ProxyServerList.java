// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.rbd;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ProxyServerList extends ManagedObject {
   ManagedObjectReference[] retrieveProxyServerList();
   void addProxyServer(String address);
   void deleteProxyServerByAddress(String address);
}

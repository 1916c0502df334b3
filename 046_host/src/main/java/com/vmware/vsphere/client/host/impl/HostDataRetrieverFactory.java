/*
 * Picks the host data retriever by session kind: a host-client session gets the mixed
 * implementation, any other the data-service one, both built from the same service and host.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vsphere.client.host.HostDataRetriever;

class HostDataRetrieverFactory {
   public static HostDataRetriever getHostDataRetriever(
                                            DataService dataService, 
                                            ManagedObjectReference host) {
      if (VimSessionUtil.isHostClient()) {
         return new HostDataRetrieverMixedImpl(dataService, host);
      }  else  {
         return new HostDataRetrieverDsImpl(dataService, host);
      }
   }

}

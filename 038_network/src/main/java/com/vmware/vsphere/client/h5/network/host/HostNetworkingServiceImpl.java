/*
 * Finds the networking system of an ESX host by reading the host's networkSystem property through
 * the query executor and turning that reference into a managed object.
 */
package com.vmware.vsphere.client.h5.network.host;

import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * Implementation of HostNetworkingService
 */
public class HostNetworkingServiceImpl implements HostNetworkingService {

   private static final String NETWORK_SYSTEM = "networkSystem";

   private final QueryExecutor _queryExecutor;

   public HostNetworkingServiceImpl(final QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   @Override
   public NetworkSystem getNetworkSystem(ManagedObjectReference hostSystemRef) throws Exception {
      // The cast assumes the property holds a reference, and any failure from the query or the
      // lookup reaches the caller through the declared Exception.
      ManagedObjectReference networkSystemRef = (ManagedObjectReference) _queryExecutor.getProperty(hostSystemRef,
            NETWORK_SYSTEM);
      NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil.getManagedObject(networkSystemRef);
      return networkSystem;
   }

}

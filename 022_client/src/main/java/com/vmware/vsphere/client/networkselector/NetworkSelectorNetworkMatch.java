/*
 * Pairs a source network reference with a destination network reference; the constructor sets both
 * public fields, which callers can reassign later.
 */
package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NetworkSelectorNetworkMatch {
   public NetworkSelectorNetworkMatch(ManagedObjectReference sourceNetwork,
                              ManagedObjectReference destinationNetwork) {
      source = sourceNetwork;
      destination = destinationNetwork;
   }

   public ManagedObjectReference source;

   public ManagedObjectReference destination;
}

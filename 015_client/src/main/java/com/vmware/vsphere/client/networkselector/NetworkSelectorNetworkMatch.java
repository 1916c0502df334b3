/*
 * Pairs a source network reference with a destination network reference. The one constructor sets
 * both fields, and because it exists Java adds no no-argument constructor.
 */
package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Represents a match between two networks
 */
@data
public class NetworkSelectorNetworkMatch extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   public ManagedObjectReference source;
   public ManagedObjectReference destination;
   
   public NetworkSelectorNetworkMatch(ManagedObjectReference sourceNetwork, ManagedObjectReference destinationNetwork) {
      this.source = sourceNetwork;
      this.destination = destinationNetwork;
   }
}

package com.vmware.vsphere.client.network.selector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Simple class that stores a source and destination networks, so that by given a source network one
 * would be able to determine the destination network (or backport).
 *
 * The matching is used for various migration use cases such as migrating as a part of VM compute
 * operations.
 *
 */
@data
public class NetworkSelectorNetworkMatch extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The source network - most likely backport.
    */
   public ManagedObjectReference source;

   /**
    * The destination network - normally this one should be selected.
    */
   public ManagedObjectReference destination;

   /**
    * Both references are stored as given, with no null check. Declaring this constructor removes
    * the implicit no-argument one, so every match must be built through it.
    */
   public NetworkSelectorNetworkMatch(ManagedObjectReference source,
         ManagedObjectReference destination) {
      this.source = source;
      this.destination = destination;
   }

}

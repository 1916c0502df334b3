package com.vmware.vsphere.client.network.selector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * This class stores the options based on which we filter the networks available to select
 */
@data
public class NetworkSelectorFilterSpec extends DataObjectImpl {

   /**
    * The include flags default to false, so a spec that sets none of them selects no kind of
    * network. The networks and networksCount fields are optional and may be left unset.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Include standard networks
    */
   public boolean includeStandardNetworks;

   /**
    * Include distributed port groups
    */
   public boolean includeDistributedPortGroups;

   /**
    * Include distributed uplink ports
    */
   public boolean includeUplinkPortGroups;

   /**
    * Include advanced data
    */
   public boolean includeAdvancedData;

   /**
    * The networks for the host/cluster/datacenter
    */
   @optional
   public ManagedObjectReference[] networks;

   /**
    * Total count of networks
    */
   @optional
   public int networksCount;

}

package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 *
 * Model class which represents properties for "AnyNetwork" OnDemand query for vm drag and drop migration
 */
@QueryBinding("AnyNetwork")
public class MigrateVmNetworkDragAndDropData extends MigrateVmNetworkData {

   /**
    * Datacenter of the network, kept in a subclass so the plain network query does not fetch it.
    */
   @Property("AnyNetwork/dc")
   public ManagedObjectReference dc;
}

/*
 * Declares the properties fetched for each network in an "AnyNetwork" query.
 * MigrateVmNetworkDragAndDropData extends it to add the datacenter.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 *
 * Model class which represents properties for "AnyNetwork" OnDemand query
 *
 */
@QueryBinding("AnyNetwork")
public class MigrateVmNetworkData extends IdentifiableQueryBinding {

   /**
    * The network key, kept apart from the display name in networkName.
    */
   @Property("AnyNetwork/key")
   public String networkKey;

   @Property("AnyNetwork/name")
   public String networkName;

   @Property("AnyNetwork/dvsUuid")
   public String dvsUuid;

   /**
    * The opaque network id and type are read from the network summary, not from top-level
    * properties.
    */
   @Property("AnyNetwork/summary/opaqueNetworkId")
   public String opaqueNetworkId;

   @Property("AnyNetwork/summary/opaqueNetworkType")
   public String opaqueNetworkType;

}

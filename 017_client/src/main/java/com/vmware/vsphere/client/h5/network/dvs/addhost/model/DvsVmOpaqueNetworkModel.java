/*
 * Binds an OpaqueNetwork to its name and to the id and type from its summary. DvsAddHostVmModel
 * nests an array of these to list the opaque networks a virtual machine uses.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Query binding for Opaque network summary data
 */
@QueryBinding("OpaqueNetwork")
public class DvsVmOpaqueNetworkModel extends IdentifiableQueryBinding {

   @Property("OpaqueNetwork/name")
   public String name;

   @Property("OpaqueNetwork/summary/opaqueNetworkId")
   public String opaqueNetworkId;

   @Property("OpaqueNetwork/summary/opaqueNetworkType")
   public String opaqueNetworkType;
}

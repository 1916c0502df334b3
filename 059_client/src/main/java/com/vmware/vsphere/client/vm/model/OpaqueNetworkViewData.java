/*
 * Maps an OpaqueNetwork query result to its name plus the network id and type taken from its
 * summary, each filled from the annotated property path.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("OpaqueNetwork")
public class OpaqueNetworkViewData extends IdentifiableQueryBinding {
   @Property("OpaqueNetwork/name")
   public String name;

   @Property("OpaqueNetwork/summary/opaqueNetworkId")
   public String opaqueNetworkId;

   @Property("OpaqueNetwork/summary/opaqueNetworkType")
   public String opaqueNetworkType;
}

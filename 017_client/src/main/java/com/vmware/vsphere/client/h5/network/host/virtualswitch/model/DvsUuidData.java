package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * The uuid of a distributed switch, with the switch itself as the provider.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsUuidData extends IdentifiableQueryBinding {
   @Property("AnyDistributedVirtualSwitch/uuid")
   public String uuid;
}

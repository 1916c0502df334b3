/*
 * Binds a distributed switch query to its configuration version string, while the switch's
 * identity comes from the extended identifiable query binding.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Holds dvs port's traffic filter data.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsPortTrafficFilterData extends IdentifiableQueryBinding {
   @Property("AnyDistributedVirtualSwitch/config/configVersion")
   public String configVersion;
}

/*
 * Describes a distributed port group as a query binding: its name and key come from the
 * DistributedVirtualPortgroup properties in the @Property paths. DvsAddHostUplinkData nests an
 * array of these to list a switch's uplink port groups.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * query binding for a distributed port group
 */
@QueryBinding("DistributedVirtualPortgroup")
@Dto
public class DvPortgroupModel extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   @Property("DistributedVirtualPortgroup/key")
   public String key;
}

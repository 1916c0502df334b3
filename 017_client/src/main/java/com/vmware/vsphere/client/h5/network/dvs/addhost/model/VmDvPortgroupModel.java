/*
 * Binds a distributed port group used by a virtual machine, nested by DvsAddHostVmModel. Unlike
 * DvPortgroupModel, it also reads dvsUuid, the uuid of the switch that owns the port group.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("DistributedVirtualPortgroup")
public class VmDvPortgroupModel extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   @Property("DistributedVirtualPortgroup/key")
   public String key;

   @Property("DistributedVirtualPortgroup/dvsUuid")
   public String dvsUuid;
}

/*
 * Query binding that reads only a host's name, along with whatever IdentifiableQueryBinding
 * supplies.
 */
package com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding(value = "HostSystem")
public class HostDataQueryBinding extends IdentifiableQueryBinding {
   @Property(value = "HostSystem/name")
   public String name;
}

/*
 * Binds a DistributedVirtualPortgroup query to two properties, each read from the path in its
 * @Property annotation. These are the filter policy of the default port config and the config
 * version string. The query base class supplies the object's identity.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;

@QueryBinding("DistributedVirtualPortgroup")
public class DvpgTrafficFilterData extends IdentifiableQueryBinding {
   @Property(
            value = "DistributedVirtualPortgroup/config/defaultPortConfig/filterPolicy")
   public DistributedVirtualPort.FilterPolicy filterPolicy;

   @Property(
            value = "DistributedVirtualPortgroup/config/configVersion")
   public String configVersion;
}

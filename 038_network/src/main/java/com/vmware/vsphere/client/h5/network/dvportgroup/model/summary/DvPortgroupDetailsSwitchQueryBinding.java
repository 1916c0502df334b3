/*
 * Nested binding fetched through the portgroup's switch relationship. It supplies the switch name
 * and icon, and the switch's VM vNIC resource pools, which the provider searches by the
 * portgroup's pool key.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model.summary;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;

/**
 * Nested query binding model for dvs summary data to be queried
 * for a DVPortgroup
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvPortgroupDetailsSwitchQueryBinding extends IdentifiableQueryBinding {

   @Property("AnyDistributedVirtualSwitch/name")
   public String switchName;

   @Property("AnyDistributedVirtualSwitch/primaryIconId")
   public String switchIconId;

   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] dvsResourcePools;
}

/*
 * Query bean for the switch a portgroup belongs to, filled as the nested dvsSummaryData of
 * DvPortgroupSummaryData. Its name, icon id, PVLAN map and VM vNIC pools feed the summary rows and
 * the resource-pool lookups.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * {@link DvPortgroupSwitchSummaryData} is a Java bean used for
 * building queries for the distributed virtual switch object type.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvPortgroupSwitchSummaryData extends IdentifiableQueryBinding {

   @Property("AnyDistributedVirtualSwitch/config/pvlanConfig")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanConfigs;

   @Property("AnyDistributedVirtualSwitch/name")
   public String switchName;

   @Property("AnyDistributedVirtualSwitch/primaryIconId")
   public String switchIconId;

   /**
    * Searched by key in DvPortgroupSummaryData to find the portgroup's pool name and reference.
    */
   @Property("AnyDistributedVirtualSwitch/config/vmVnicNetworkResourcePool")
   public VmVnicNetworkResourcePool[] dvsResourcePools;

}

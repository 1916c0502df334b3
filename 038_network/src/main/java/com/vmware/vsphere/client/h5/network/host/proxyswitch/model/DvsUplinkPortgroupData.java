/*
 * Query binding over a distributed switch that reads its uuid and, through a nested query that
 * follows the config/uplinkPortgroup relationship, the switch's uplink port groups.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsUplinkPortgroupData {

   @NestedQueryBinding
   @Relationship("AnyDistributedVirtualSwitch/config/uplinkPortgroup")
   public UplinkPortMapping.UplinkPortgroup[] uplinkPortgroups;

   @Property("AnyDistributedVirtualSwitch/uuid")
   public String dvsUuid;
}

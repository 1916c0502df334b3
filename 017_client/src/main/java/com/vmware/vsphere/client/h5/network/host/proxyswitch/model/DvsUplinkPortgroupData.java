/*
 * Query binding on a distributed switch: two properties are read directly, and the uplink
 * portgroup relationship is resolved as a nested query into key/name entries.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Proxy switch uplinks data model class
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsUplinkPortgroupData {
   /**
    * Boxed Boolean, so it can hold null, unlike the primitive flag in ProxySwitchUplinkData.
    */
   @Property("AnyDistributedVirtualSwitch/networkOffloadsEnabled")
   public Boolean isNetworkOffloadEnabled;

   @Property("AnyDistributedVirtualSwitch/uuid")
   public String dvsUuid;

   @Relationship("AnyDistributedVirtualSwitch/config/uplinkPortgroup")
   @NestedQueryBinding
   public UplinkPortMapping.UplinkPortgroup[] uplinkPortgroups;
}

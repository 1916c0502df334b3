/*
 * Binds distributed switch properties for a NetFlow edit dialog through annotated query paths,
 * giving the switch name, config version and NetFlow details plus a derived flag for IPv6 with
 * IPFIX.
 */
package com.vmware.vsphere.client.h5.network.dvs.netflow.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.modules.api.network.DvsIpfixCapability;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsEditNetFlowDialogData {
   @Property("AnyDistributedVirtualSwitch/config/name")
   public String name;

   @Property("AnyDistributedVirtualSwitch/config/configVersion")
   public String configVersion;

   @Property("AnyDistributedVirtualSwitch/dvswitchproperties:netFlowDetails")
   public DvsConfigNetFlow dvsConfigNetflow;

   @Property("AnyDistributedVirtualSwitch/dvsIpfixCapability")
   transient DvsIpfixCapability dvsIpfixCapability;

   /**
    * Yields false when the capability object is null, so a switch without IPFIX capability data
    * reports IPv6 as unsupported instead of throwing.
    */
   public boolean getIpv6ForIpfixSupported() {
      return this.dvsIpfixCapability != null && this.dvsIpfixCapability.ipv6ForIpfixSupported;
   }
}

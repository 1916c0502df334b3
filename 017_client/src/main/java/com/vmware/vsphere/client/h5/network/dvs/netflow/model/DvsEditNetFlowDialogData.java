/*
 * Serves as both a query binding and a DTO for the NetFlow edit dialog, so one query fetches the
 * switch name, config version, NetFlow details and capability.
 */
package com.vmware.vsphere.client.h5.network.dvs.netflow.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.network.DvsIpfixCapability;

@Dto
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsEditNetFlowDialogData {

   @Property("AnyDistributedVirtualSwitch/dvswitchproperties:netFlowDetails")
   public DvsConfigNetFlow dvsConfigNetflow;

   @Property("AnyDistributedVirtualSwitch/config/name")
   public String name;

   @Property("AnyDistributedVirtualSwitch/config/configVersion")
   public String configVersion;

   /**
    * Marked transient and package-private, so the capability itself is not a public field; it is
    * exposed only through getIpv6ForIpfixSupported.
    */
   @Property("AnyDistributedVirtualSwitch/dvsIpfixCapability")
   transient DvsIpfixCapability dvsIpfixCapability;

   /**
    * Returns false when the capability was not loaded (null); otherwise returns the capability's
    * ipv6ForIpfixSupported flag.
    */
   public boolean getIpv6ForIpfixSupported() {
      return dvsIpfixCapability != null && dvsIpfixCapability.ipv6ForIpfixSupported;
   }
}

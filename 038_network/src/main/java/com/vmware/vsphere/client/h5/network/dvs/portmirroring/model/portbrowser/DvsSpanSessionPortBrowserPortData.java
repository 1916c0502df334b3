/*
 * DTO row for a port browser listing: port id, name, connected entity and its type, host, state,
 * portgroup, VLAN and MAC, all held as strings.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portbrowser;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionPortBrowserPortData {
   public String portId;
   public String name;
   public String connectedEntity;
   public String connectedEntityType;
   public String host;
   public String state;
   public String portgroup;
   public String vlan;
   public String mac;
}

/*
 * One port browser row of identifying and status columns, all typed as String, including VLAN and
 * state.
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

   public String mac;

   public String portgroup;

   public String state;

   public String vlan;

   public String trafficDirection;

}

/*
 * One row describing a mirrored port: its host, connected entity, address, uplink status, VLAN and
 * traffic direction, with icon ids for display.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortMirroringPortData {
   
   public String hostProxyName;
   
   public String hostIcon;
   
   public String connectedEntityName;
   
   public String connecteeIconId;
   
   public String ipAddress;
   
   public boolean isUplinkPort;
   
   public String uplinkName;
   
   public String portKey;
   
   /**
    * Primitive int, so this field can never be null.
    */
   public int vlan;
   
   public String trafficDirection;
   
   public String trafficDirectionIconId;
   
}

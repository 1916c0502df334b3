/*
 * Mutable record of one port in a port mirroring session: its key, traffic direction, connected
 * entity, host, uplink details, icon ids, IP address and VLAN.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

public class DvsPortMirroringPortData {
   public String portKey;
   public String trafficDirection;
   public String connectedEntityName;
   public String hostProxyName;
   public String hostIcon;
   public String connecteeIconId;
   public String uplinkName;
   public String trafficDirectionIconId;
   public boolean isUplinkPort;
   public String ipAddress;
   public int vlan;
}

/*
 * A flat display row for one host virtual NIC. The text fields default to empty, the connection
 * type defaults to UNKNOWN and the VLAN id to 0, and there is one traffic-type flag per feature,
 * each false until set.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.vsphere.client.h5.network.host.vnic.VnicConnectionType;

public class HostVnicItem {
   public String device = "";
   public String connectedTo = VnicConnectionType.UNKNOWN.toString();
   public String networkLabel = "";
   public String virtualSwitch = "";
   public String firstIpAddress = "";
   public String networkStackName = "";
   public int dvPortGroupVlanId;

   // features
   public boolean isVmotionEnabled = false;
   public boolean isFtEnabled = false;
   public boolean isProvisioningNfcTrafficEnabled = false;
   public boolean isManagementTrafficEnabled = false;
   public boolean isVrTrafficEnabled = false;
   public boolean isVrNfcTrafficEnabled = false;
   public boolean isVsanEnabled = false;
   public boolean isVsanWitnessTraficEnabled = false;
}

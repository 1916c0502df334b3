/*
 * One row describing a host VMkernel adapter for the client: device, connection, network, switch,
 * first IP address and stack, plus one flag per traffic service. Strings default to empty and the
 * connection type to UNKNOWN, so a freshly built row carries no nulls.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.host.vnic.VnicConnectionType;

@Dto
public class HostVnicItem {

   public String device = "";

   /**
    * Holds the enum's string form, not the enum itself.
    */
   public String connectedTo = VnicConnectionType.UNKNOWN.toString();

   public String networkLabel = "";

   public String virtualSwitch = "";

   public String firstIpAddress = "";

   public String networkStackName = "";

   /**
    * Stays 0 when no VLAN is set.
    */
   public int dvPortGroupVlanId;

   public boolean isVmotionEnabled = false;

   public boolean isFtEnabled = false;

   public boolean isProvisioningNfcTrafficEnabled = false;

   public boolean isManagementTrafficEnabled = false;

   public boolean isVrTrafficEnabled = false;

   public boolean isVrNfcTrafficEnabled = false;

   public boolean isVsanEnabled = false;

   public boolean isVsanWitnessTraficEnabled = false;

   public boolean isVsphereBackupNfcTrafficEnabled = false;

   public boolean isNvmeTcpTrafficEnabled = false;

   public boolean isNvmeRdmaTrafficEnabled = false;
}

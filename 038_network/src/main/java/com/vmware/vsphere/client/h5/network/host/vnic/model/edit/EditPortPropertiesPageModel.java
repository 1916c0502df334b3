/*
 * Holds the enabled traffic services, MTU and TCP/IP stack of one adapter, followed by flags
 * telling which of those services the host supports or lets the user configure. The two groups are
 * set independently, and nothing here ties an enabled flag to its support flag.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

public class EditPortPropertiesPageModel {
   public boolean isVmotionEnabled;
   public boolean isFtEnabled;
   public boolean isHaEnabled;
   public boolean isVsanEnabled;
   public boolean isVRTrafficEnabled;
   public boolean isVrNfcTrafficEnabled;
   public boolean isProvisioningNfcTrafficEnabled;
   public int mtuInBytes;
   public String tcpIpStackName;
   public boolean isTcpIpStackTheDefaultOne;

   // support settings
   public boolean isTcpIpStackSupported;
   public boolean isVmotionConfigurable;
   public boolean isProvisioningConfigurable;
   public boolean isVsanSupported;
   public boolean isVrTrafficSupported;
   public boolean isVrNfcTrafficSupported;
   public boolean isProvisioningNfcTrafficSupported;


}

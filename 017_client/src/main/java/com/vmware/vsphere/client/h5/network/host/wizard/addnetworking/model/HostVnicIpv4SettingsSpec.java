package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model that encapsulates IPv4 settings for specific vNIC
 */
@Dto
public class HostVnicIpv4SettingsSpec {

   public String vnicName;
   /**
    * Address as text, paired with the vNIC named in vnicName.
    */
   public String ipv4Address;
}

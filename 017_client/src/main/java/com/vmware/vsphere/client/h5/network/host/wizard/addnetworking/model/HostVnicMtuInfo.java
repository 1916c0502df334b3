package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model that encapsulates information about host vNIC MTUs
 */
@Dto
public class HostVnicMtuInfo {

   /**
    * Current value, to be read together with the supported bounds below.
    */
   public int mtu;
   public int minMtuSupported;
   public int maxMtuSupported;
}

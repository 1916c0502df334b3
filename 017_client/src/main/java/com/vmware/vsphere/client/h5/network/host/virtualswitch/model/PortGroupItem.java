package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model class that represents a port group item on a host switch.
 */
@Dto
public class PortGroupItem {
   public String portgroupName;
   public String portgroupKey;
   public int vlanId;
   public int activePorts;
   /**
    * Uplinks held as one display string, not a list.
    */
   public String uplinks;
}

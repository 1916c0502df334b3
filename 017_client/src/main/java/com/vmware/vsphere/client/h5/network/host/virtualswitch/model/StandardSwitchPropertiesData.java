package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model class for the main properties on a standard switch.
 */
@Dto
public class StandardSwitchPropertiesData {
   public String name;
   /**
    * Boxed counts and MTU can stay null when no value is set.
    */
   public Integer numberOfPorts;
   public Integer availableNumberOfPorts;
   public boolean showRestartWarning;
   public Integer mtu;
}

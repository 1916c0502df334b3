/*
 * A standard switch's name, total and available port counts, MTU, and whether to show a restart
 * warning.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

public class StandardSwitchPropertiesData {
   public String name;
   public Integer numberOfPorts;
   public Integer availableNumberOfPorts;
   public boolean showRestartWarning;
   public Integer mtu;
}

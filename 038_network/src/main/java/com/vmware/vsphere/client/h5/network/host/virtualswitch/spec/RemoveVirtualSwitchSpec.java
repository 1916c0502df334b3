/*
 * Request that names the virtual switch to remove.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.spec;

public class RemoveVirtualSwitchSpec {
   public String vSwitchName;
}

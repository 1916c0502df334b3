/*
 * Carries a standard switch name, its bridge, and the active and standby NIC name lists.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vim.binding.vim.host.VirtualSwitch;

public class HostPnicAddSpec {
   private static final long serialVersionUID = 1L;

   public String vSwitchName;
   public VirtualSwitch.Bridge bridge;

   public String[] activeNic;
   public String[] standbyNic;
}

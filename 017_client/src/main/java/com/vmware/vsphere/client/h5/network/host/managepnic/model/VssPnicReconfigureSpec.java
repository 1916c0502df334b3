/*
 * Names a standard switch and lists its physical adapters as active, standby or unused.
 */
package com.vmware.vsphere.client.h5.network.host.managepnic.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VssPnicReconfigureSpec {
   public String vSwitchName;
   public String[] activeNic;
   public String[] standbyNic;
   public String[] unusedNic;
}

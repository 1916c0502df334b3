package com.vmware.vsphere.client.h5.network.host.managepnic.model;

/**
 * Model data with vSwitch info.
 *
 */
public class ManagePnicValidateSpec {

   /**
    * Carries only the vSwitch name, with no NIC lists, unlike VssPnicReconfigureSpec.
    */
   public String vSwitchName;

}

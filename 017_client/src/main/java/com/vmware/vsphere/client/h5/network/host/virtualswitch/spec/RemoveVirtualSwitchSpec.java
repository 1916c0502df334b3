package com.vmware.vsphere.client.h5.network.host.virtualswitch.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Spec used to remove a standard switch from a host.
 */
@Dto
public class RemoveVirtualSwitchSpec {
   /**
    * The switch to remove is identified by name alone.
    */
   public String vSwitchName;
}

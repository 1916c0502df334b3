package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model representing pnicSpec data for addStandardSwitches and addSwitches server service call
 */
@Dto
public class HostPnicAddSpec {

   //OPTIONAL
   public VirtualSwitch.Bridge bridge;
   /**
    * Name of the standard switch that these physical NICs are added to.
    */
   public String vSwitchName;

   public String[] activeNic;
   public String[] standbyNic;
}

package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Class used when validating the hosts selected on the Hosts selection step of the add/manage hosts wizard.
 */
@Dto
public class DvsHostsSpec {

   /**
    * Array of MoRefs of the available hosts selected on the Host Selection step of the Add/Manage hosts wizard
    */
   public ManagedObjectReference[] hosts;

   /**
    * Flag indicating whether {@link DvsHostsSpec#hosts} represent the member hosts of the DV switch, or should be
    * added to the switch
    */
   public boolean areMemberHosts = false;
}

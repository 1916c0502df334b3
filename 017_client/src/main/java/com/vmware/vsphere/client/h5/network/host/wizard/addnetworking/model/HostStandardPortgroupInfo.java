package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model that encapsulates information about host's standard port group
 */
@Dto
public class HostStandardPortgroupInfo {

   /**
    * Port group name, expected to be unique among the host's port groups.
    */
   public String uniquePortGroupName;
   public int[] vlanIds;
}

package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The DataObject provides host ip and host ref necessary for the the Add Vnic
 * ip settings step in the wizard
 *
 */
@Dto
public class DvpgHostVnicIpModel {
   public ManagedObjectReference hostRef;
   public String hostName;

   public String ipAddress;
   public String subnetMask;
   /**
    * Primitive, so an unset value reads as 0; it is held alongside subnetMask, not derived from it
    * here.
    */
   public int prefixLength;
   public String ipv6Address;
}

package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Spec objects which keeps host specific network migration information.
 */
@Dto
public class PnicAssignmentSpec {

   /**
    * Host managed object reference
    */
   public ManagedObjectReference host;

   /**
    * Pnic device string
    */
   public String pnicDevice;

   /**
    * Uplink portgroup key of the actively overridden uplink portgroup
    */
   public String uplinkPortgroupKey;

   /**
    * Uplink name as configured in the dv switch for the overriding
    */
   public String uplink;

   /**
    * Indicates if the user has explicitly reassigned the pnic
    */
   public boolean isPnicReassigned;
}

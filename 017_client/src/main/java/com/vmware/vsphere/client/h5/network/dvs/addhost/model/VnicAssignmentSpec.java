package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Host vnic assignment spec
 */
@Dto
public class VnicAssignmentSpec {

   public ManagedObjectReference host;

   /**
    * Device name of the host vnic that moves from standardPortgroupName to
    * distributedPortgroupRef.
    */
   public String vnicDevice;

   public String changeVersion;

   /** The name of the standard portgroup where the vnic is currently connected */
   public String standardPortgroupName;

   public ManagedObjectReference distributedPortgroupRef;
}

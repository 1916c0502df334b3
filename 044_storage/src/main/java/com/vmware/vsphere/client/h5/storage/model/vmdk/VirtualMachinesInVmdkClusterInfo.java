package com.vmware.vsphere.client.h5.storage.model.vmdk;

/**
 * Describes the VMs in a VMDK cluster.
 */
public class VirtualMachinesInVmdkClusterInfo {
   /**
    * The VMs in the cluster with basic information.
    */
   public VmdkVirtualMachineInfo[] vms;

   /**
    * True, if the user has privileges on all VMs in the cluster.
    * False otherwise.
    */
   public boolean hasPrivilegesForAllVms;
}

package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Class that holds all required information between Add and Manage hosts wizard.
 */
@Dto
public class DvsAddAndManageHostsSpec {

   /**
    * DVS config version of the DVS
    */
   public String dvsConfigVersion;

   /**
    * Hosts added to the DVS via the Add and Manage Hosts wizard
    */
   public ManagedObjectReference[] hosts;

   /**
    * Hosts whose virtual machines are going to be migrated (if any) to the newly added DVS
    */
   public ManagedObjectReference[] hostsToMutate;

   /**
    * Flag indicating whether the 'hosts' array represent new member hosts of the DVS, or had been previously added,
    * but are still not in the DVS
    */
   public boolean areMemberHosts;

   /**
    * PnicAssignmentSpecs once the host is assigned to the DVS
    */
   public PnicAssignmentSpec[] pnicAssignmentSpecs;

   /**
    * VnicAssignmentSpecs - vnic migration before assigning to DVS
    */
   public VnicAssignmentSpec[] vnicAssignmentSpecs;

   /**
    * VmVnicAssignmentSpecs - vm vnic migration before assigning to DVS
    */
   public VmVnicAssignmentSpec[] vmVnicAssignmentSpecs;
}

package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * This data object represents profile assignments of the virtual machine.
 * Contains data objects, that are related to VM as a whole and to each virtual
 * disk of the VM separately.
 */
@data
public class VmStorageProfileAssignmentsData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Reference to the VM with related profiles
    */
   public ManagedObjectReference vm;

   /**
    * Home profile assigned to VM
    */
   public Profile homeStorageProfile;

   /**
    * Compliance result for home storage profile assigned to the VM
    */
   @optional
   public ComplianceResult homeComplianceResult;

   /**
    * Profiles and compliance results for every VM virtual disk
    */
   public VirtualDiskStorageProfileAssignmentData[] diskAssignments;
}

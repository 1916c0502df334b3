/*
 * Gathers a VM's home storage profile, its optional compliance result and its restriction flag,
 * together with the storage profile assignments of its disks.
 */
package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

/*
 * Data holder class for Virtual Machines assigned storage profiles.
 */
@Dto
public class VmStorageProfileAssignmentsData {
   public ManagedObjectReference vm;
   public Profile homeStorageProfile;
   @optional
   public ComplianceResult homeComplianceResult;
   public Boolean isHomeStorageProfileRestricted;
   /**
    * Each entry carries the profile, compliance and restriction data for one disk.
    */
   public VirtualDiskStorageProfileAssignmentData[] diskAssignments;
}

package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Profile assignment of a single virtual disk
 */
@data
public class VirtualDiskStorageProfileAssignmentData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Disk ID representing the disk within VM, which profile and compliance
    * result are available
    */
   public String diskId;

   /**
    * Profile assigned to the virtual disk
    */
   public Profile profile;

   /**
    * Compliance result of the virtual disk
    */

   @optional
   public ComplianceResult complianceResult;
}

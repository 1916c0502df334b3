package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Compliance result of a single VM disk
 */
@data
public class ProfileVmDiskComplianceData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   public String diskName;

   /**
    * Optional, so a disk may carry no compliance result and callers must check for null.
    */
   @optional
   public ComplianceResult diskComplianceResult;

}

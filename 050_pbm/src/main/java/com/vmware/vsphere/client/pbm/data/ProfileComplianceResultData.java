package com.vmware.vsphere.client.pbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.data;

/**
 * Compliance result together with the storage profile it was checked against
 */
@data
public class ProfileComplianceResultData extends DataObjectImpl
{
   /**
    * Auto-generated serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Pairs a profile with the result of checking against it. Neither field is marked optional.
    */
   public Profile storageProfile;

   public ComplianceResult complianceResult;

}

package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * A data object of this type is used by the vmProfileComplianceRollupLabel action to provide
 * metadata regarding the VMs for which compliance data needs to be fetched.
 * Currently this type doesn't contain any fields.
 */
@data
public class CheckVmRollupComplianceSpec extends DataObjectImpl {

   /**
    * Carries no fields, so the type alone marks the request; the version id still fixes its
    * serialized form.
    */
   private static final long serialVersionUID = 1L;
}

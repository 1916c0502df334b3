package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * VM Profile Reapply Spec used from UpdateVmAction during VM reconfigure.
 */
@data
public class VmProfileReapplySpec extends DataObjectImpl {

   /**
    * Carries no fields; the type alone identifies the reapply request.
    */
   private static final long serialVersionUID = 1L;
}

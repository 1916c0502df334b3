package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Spec used by remove profile action.
 */
@data
public class ProfileRemovalSpec extends DataObjectImpl {

   /**
    * Carries no data of its own; the type alone names the removal request.
    */
   private static final long serialVersionUID = 1L;
}

package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Spec used by associatedWithEntity actions to indicate whether compliance
 * results should be calculated or not.
 */
@data
public class CheckProfileComplianceSpec extends DataObjectImpl {

   /**
    * Fixed serialization version; change it only when old serialized copies of this spec should
    * stop loading.
    */
   private static final long serialVersionUID = 1L;

   // Boolean indicating whether to perform a compliance check or not.
   public boolean includeUpdatedComplianceData;
}

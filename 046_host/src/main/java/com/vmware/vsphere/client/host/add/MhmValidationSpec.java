package com.vmware.vsphere.client.host.add;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Asks whether the session found the host management gateway ("com.vmware.mhm"); carries no
 * fields, its type alone selects the validation.
 */
@data
public class MhmValidationSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}

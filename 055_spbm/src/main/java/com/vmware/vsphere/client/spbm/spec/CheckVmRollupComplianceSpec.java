/*
 * Data object with no fields beyond its serial version, so an instance carries only its type.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@data
@Dto
public class CheckVmRollupComplianceSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}

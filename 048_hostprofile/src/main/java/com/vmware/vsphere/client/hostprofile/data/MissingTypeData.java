/*
 * Names a policy, policy option and parameter by id together with a value type, as four plain
 * strings in a data object.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public class MissingTypeData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String policyId;
   public String policyOptionId;
   public String paramId;
   public String valueType;
}

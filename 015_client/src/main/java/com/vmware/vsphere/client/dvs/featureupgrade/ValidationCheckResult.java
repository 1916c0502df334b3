/*
 * Plain data holder for one validation check's outcome: the check's name, its result type, a
 * message and the entities it affects.
 */
package com.vmware.vsphere.client.dvs.featureupgrade;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.ValidationResultType;

/**
 * The result of a validation check
 */
@data
public class ValidationCheckResult extends DataObjectImpl {
   public String checkName;
   public ValidationResultType type;
   public String message;
   public String[] affectedEntities;

   private static final long serialVersionUID = 1L;
}

package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class BaseCommandSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Specifies the ManagedObjectReference for which the operation would be
    * executed.
    */
   public ManagedObjectReference mor = null;

   /**
    * Specs of nested commands. May be null, which the debug dump prints as "null".
    */
   public BaseCommandSpec[] dependentSpecs;

   /**
    * Indicates whether an operation returns task and result is taken from it.
    */
   public boolean isResultTaskProvider = false;
}

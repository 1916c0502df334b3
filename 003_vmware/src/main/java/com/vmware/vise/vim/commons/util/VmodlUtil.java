package com.vmware.vise.vim.commons.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * Binding types by their wire names.
 */
public final class VmodlUtil {
   private VmodlUtil() {
   }

   /**
    * @return the binding interface of the managed-object type, null when there is
    *       none
    */
   public static Class<?> wsdlNameToJavaType(String wsdlName) {
      return ManagedObjectUtil.getType(new ManagedObjectReference(wsdlName, null));
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class AssignableHardwareConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public AssignableHardwareConfig.AttributeOverride[] attributeOverride;

   public AssignableHardwareConfig.AttributeOverride[] getAttributeOverride() {
      return attributeOverride;
   }

   public static class AttributeOverride extends DataObject {
      private static final long serialVersionUID = 1L;

      public String instanceId;
      public Object value;

      public String getInstanceId() {
         return instanceId;
      }

      public Object getValue() {
         return value;
      }
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.TypeName;

public class ParameterMetadata extends DynamicData {
   public ExtendedElementDescription id;
   public TypeName type;
   public boolean optional;
   public Object defaultValue;
   public ParameterRelationMetadata[] parameterRelations;

   public TypeName getType() {
      return type;
   }

   public boolean isOptional() {
      return optional;
   }

   public static class ParameterRelationMetadata extends DynamicData {
      public String[] relationTypes;
   }

   /**
    * Only dynamic_relation is declared, while vSphere also has static, extensible, localizable and
    * validation relations.
    */
   public enum RelationType {
      dynamic_relation;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ComplianceLocator extends DynamicData {
   public String expressionName;
   public ProfilePropertyPath applyPath;

   public String getExpressionName() {
      return expressionName;
   }

   public ProfilePropertyPath getApplyPath() {
      return applyPath;
   }
}

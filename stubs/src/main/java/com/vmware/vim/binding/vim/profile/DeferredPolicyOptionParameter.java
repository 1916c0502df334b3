// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * Only inputPath has a getter; parameter is read as a field.
 */
public class DeferredPolicyOptionParameter extends DynamicData {
   public ProfilePropertyPath inputPath;
   public KeyAnyValue[] parameter;

   public DeferredPolicyOptionParameter() {
   }

   public DeferredPolicyOptionParameter(ProfilePropertyPath inputPath, KeyAnyValue[] parameter) {
      this.inputPath = inputPath;
      this.parameter = parameter;
   }

   public ProfilePropertyPath getInputPath() {
      return inputPath;
   }
}

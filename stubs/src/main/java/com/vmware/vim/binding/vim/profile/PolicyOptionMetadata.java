// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DynamicData;

public class PolicyOptionMetadata extends DynamicData {
   public ExtendedElementDescription id;
   public ParameterMetadata[] parameter;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ConfigInfo extends DynamicData {
   public RuleInfo[] rule;
}

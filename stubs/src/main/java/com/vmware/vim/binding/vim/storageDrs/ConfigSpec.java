// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ConfigSpec extends DynamicData {
   public PodConfigSpec podConfigSpec;
   public VmConfigSpec[] vmConfigSpec;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vmodl.DynamicData;

public class CloneSpec extends DynamicData {
   public RelocateSpec location;
   public boolean template;
   public ConfigSpec config;
   public Specification customization;
}

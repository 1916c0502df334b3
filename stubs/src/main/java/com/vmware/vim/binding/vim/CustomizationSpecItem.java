// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vmodl.DataObject;

public class CustomizationSpecItem extends DataObject {
   public CustomizationSpecInfo info;
   public Specification spec;
   public CustomizationSpecItem() {
   }
   public CustomizationSpecItem(CustomizationSpecInfo info, Specification spec) {
      this.info = info;
      this.spec = spec;
   }
   public CustomizationSpecInfo getInfo() {
      return info;
   }
   public Specification getSpec() {
      return spec;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;

public class ProductSpec extends DataObject {
   public String vendor;
   public String version;
   public String build;
   public String getVendor() {
      return vendor;
   }
   public String getVersion() {
      return version;
   }
   public String getBuild() {
      return build;
   }
}

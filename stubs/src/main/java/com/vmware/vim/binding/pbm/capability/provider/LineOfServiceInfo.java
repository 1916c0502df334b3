// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public class LineOfServiceInfo extends DataObject {
   public String lineOfService;
   public enum LineOfServiceEnum {
      PERSISTENCE;
   }
}

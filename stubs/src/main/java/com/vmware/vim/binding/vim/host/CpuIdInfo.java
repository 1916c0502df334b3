// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class CpuIdInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public int level;
   public String vendor;
   public String eax;
   public String ebx;
   public String ecx;
   public String edx;
}

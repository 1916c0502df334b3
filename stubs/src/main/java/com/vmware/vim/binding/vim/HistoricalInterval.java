// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class HistoricalInterval extends DataObject {
   public int samplingPeriod;
   public boolean enabled;
   public String name;
   public int length;
   public int level;
   public int key;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vmodl.DynamicData;

public class PciPassthroughInfo extends DynamicData {
   public String name;
   public String[] configurationTag;
   public PciDevice pciDevice;
   public String systemId;
}

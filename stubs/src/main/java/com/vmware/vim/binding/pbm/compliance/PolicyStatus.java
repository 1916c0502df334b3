// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.DataObject;

public class PolicyStatus extends DataObject {
   public CapabilityInstance expectedValue;
   public CapabilityInstance currentValue;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;

public class MatchingResources extends DataObject {
   public ServerObjectRef[] compatibleHost;
}

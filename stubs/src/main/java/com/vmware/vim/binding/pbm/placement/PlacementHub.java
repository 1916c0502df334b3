// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

public class PlacementHub extends DataObject {
   public String hubType;
   public String hubId;
}

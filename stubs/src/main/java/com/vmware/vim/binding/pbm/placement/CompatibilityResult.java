// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

public class CompatibilityResult extends DataObject {
   public PlacementHub hub;
   public MatchingResources[] matchingResources;
   public Exception[] error;
   public Exception[] warning;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.DataObject;

public class DefaultProfileInfo extends DataObject {
   public PlacementHub[] datastores;
   public Profile defaultProfile;
   public Exception methodFault;
}

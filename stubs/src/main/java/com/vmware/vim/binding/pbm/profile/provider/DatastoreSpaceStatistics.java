// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public class DatastoreSpaceStatistics extends DataObject {
   public String profileId;
   public long physicalFreeInMB;
   public long physicalUsedInMB;
}

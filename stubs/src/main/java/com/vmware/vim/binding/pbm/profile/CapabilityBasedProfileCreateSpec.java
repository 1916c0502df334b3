// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public class CapabilityBasedProfileCreateSpec extends DataObject {
   public String name;
   public String description;
   public ResourceType resourceType;
   public CapabilityConstraints constraints;
   public String category;
}

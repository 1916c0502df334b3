// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class Profile extends DataObject {
   public ProfileId profileId;
   public String name;
   public String description;
   public Calendar creationTime;
   public Calendar lastUpdatedTime;
   public String getName() {
      return name;
   }
}

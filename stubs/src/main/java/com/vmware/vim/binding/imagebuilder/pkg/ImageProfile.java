// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder.pkg;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class ImageProfile extends DataObject {
   public String name;
   public String vendor;
   public String author;
   public String description;
   public Calendar whenCreated;
   public Calendar whenLastModified;
   public boolean read_only;
   public String acceptanceLevel;
   public int serialno;
   public String profileId;
   public ComponentSpec[] viblist;
   /**
    * Only these two getters exist in this stub, so other properties are read from the public
    * fields; the library's type has a getter for every property.
    */
   public ComponentSpec[] getViblist() {
      return viblist;
   }
   public String getProfileId() {
      return profileId;
   }
}

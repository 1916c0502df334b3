// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class SoftwarePackage extends DataObject {
   private static final long serialVersionUID = 1L;

   public String name;
   public String version;
   public String vendor;
   public String description;
   public String acceptanceLevel;
   public Calendar creationDate;

   /**
    * No setters here, unlike the library class, which has one per property.
    */
   public String getName() {
      return name;
   }

   public String getVersion() {
      return version;
   }

   public String getVendor() {
      return vendor;
   }

   public String getDescription() {
      return description;
   }

   public String getAcceptanceLevel() {
      return acceptanceLevel;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * Public recommendation fields; only rating and prerequisite have getters.
 */
public class Recommendation extends DynamicData {
   public String key;
   public String type;
   public Calendar time;
   public int rating;
   public String reason;
   public String reasonText;
   public String warningText;
   public LocalizableMessage warningDetails;
   public String[] prerequisite;
   public Action[] action;
   public ManagedObjectReference target;

   public int getRating() {
      return rating;
   }

   public String[] getPrerequisite() {
      return prerequisite;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import java.util.Calendar;

public class ActionHistory extends DynamicData {
   public Action action;
   public Calendar time;

   public Action getAction() {
      return action;
   }

   public Calendar getTime() {
      return time;
   }
}

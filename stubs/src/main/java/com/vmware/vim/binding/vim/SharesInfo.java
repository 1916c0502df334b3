// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class SharesInfo extends DataObject {
   public int shares;
   public Level level;
   public int getShares() {
      return shares;
   }
   public void setShares(int shares) {
      this.shares = shares;
   }
   public Level getLevel() {
      return level;
   }
   public void setLevel(Level level) {
      this.level = level;
   }
   public enum Level {
      low, normal, high, custom;
   }
}

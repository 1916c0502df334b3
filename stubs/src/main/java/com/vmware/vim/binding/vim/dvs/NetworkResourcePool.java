// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Unlike the public class, this stub has no description or configVersion fields on the pool
 * itself.
 */
public class NetworkResourcePool extends DataObject {
   public String key;
   public String name;
   public NetworkResourcePool.AllocationInfo allocationInfo;
   public static class ConfigSpec extends DataObject {
      public String key;
      public String configVersion;
      public NetworkResourcePool.AllocationInfo allocationInfo;
      public String name;
      public String description;
   }
   public static class AllocationInfo extends DataObject {
      public Long limit;
      public SharesInfo shares;
      public Integer priorityTag;
   }
}

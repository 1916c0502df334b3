// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;

public class VmVnicNetworkResourcePool extends DataObject {
   public String key;
   public String name;
   public String description;
   public String configVersion;
   public VmVnicNetworkResourcePool.ResourceAllocation allocationInfo;
   public static class ConfigSpec extends DataObject {
      public String operation;
      public String key;
      public String configVersion;
      public String name;
      public String description;
      public VmVnicNetworkResourcePool.ResourceAllocation allocationInfo;
   }
   public static class VnicAllocatedResource extends DataObject {
      public Long reservation;
   }
   public static class ResourceAllocation extends DataObject {
      public Long reservationQuota;
   }
}

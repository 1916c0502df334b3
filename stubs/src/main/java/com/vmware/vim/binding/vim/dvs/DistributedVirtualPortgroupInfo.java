// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Portgroup data in public fields, with three getters.
 */
public class DistributedVirtualPortgroupInfo extends DataObject {
   public String switchName;
   public String switchUuid;
   public String portgroupName;
   public String portgroupKey;
   public String portgroupType;
   public boolean uplinkPortgroup;
   public ManagedObjectReference portgroup;
   public String getPortgroupType() {
      return portgroupType;
   }
   public ManagedObjectReference getPortgroup() {
      return portgroup;
   }
   public boolean isUplinkPortgroup() {
      return uplinkPortgroup;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Unlike the public port criteria type, this stub has no active or scope fields.
 */
public class PortCriteria extends DataObject {
   public Boolean connected;
   public Boolean inside;
   public Boolean uplinkPort;
   public Boolean nsxPort;
   public String[] portgroupKey;
   public String[] portKey;
   public ManagedObjectReference[] host;
   public String[] getPortKey() {
      return portKey;
   }
   public void setPortKey(String[] portKey) {
      this.portKey = portKey;
   }
   public String[] getPortgroupKey() {
      return portgroupKey;
   }
   public void setPortgroupKey(String[] portgroupKey) {
      this.portgroupKey = portgroupKey;
   }
}

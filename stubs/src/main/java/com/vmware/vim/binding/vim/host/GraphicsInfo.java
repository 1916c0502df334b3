// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GraphicsInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String deviceName;
   public String vendorName;
   public String pciId;
   public String graphicsType;
   public long memorySizeInKB;
   public ManagedObjectReference[] vm;

   public String getDeviceName() {
      return deviceName;
   }

   public String getVendorName() {
      return vendorName;
   }

   public String getPciId() {
      return pciId;
   }

   public String getGraphicsType() {
      return graphicsType;
   }

   public long getMemorySizeInKB() {
      return memorySizeInKB;
   }

   public ManagedObjectReference[] getVm() {
      return vm;
   }
}

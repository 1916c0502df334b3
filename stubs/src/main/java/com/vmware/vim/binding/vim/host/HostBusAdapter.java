// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.DynamicProperty;

public class HostBusAdapter extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String device;
   public String model;
   public String driver;
   public String pci;
   public String status;
   public String storageProtocol;
   public DynamicProperty[] dynamicProperty;

   public String getKey() {
      return key;
   }

   public String getDevice() {
      return device;
   }

   public String getModel() {
      return model;
   }

   public String getDriver() {
      return driver;
   }

   public String getPci() {
      return pci;
   }

   public void setDynamicProperty(DynamicProperty[] dynamicProperty) {
      this.dynamicProperty = dynamicProperty;
   }
}

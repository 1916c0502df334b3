// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Has only key, backing and device info; the library also has controller key, unit number and
 * connectable.
 */
public class VirtualDevice extends DynamicData {
   public int key;
   public BackingInfo backing;
   public Description deviceInfo;

   public int getKey() {
      return key;
   }

   public BackingInfo getBacking() {
      return backing;
   }

   public void setBacking(BackingInfo backing) {
      this.backing = backing;
   }

   public Description getDeviceInfo() {
      return deviceInfo;
   }

   public static class BackingInfo extends DynamicData {
   }

   public static class DeviceBackingInfo extends BackingInfo {
      public String deviceName;

      public String getDeviceName() {
         return deviceName;
      }
   }

   public static class FileBackingInfo extends BackingInfo {
      public String fileName;
      public ManagedObjectReference datastore;

      public String getFileName() {
         return fileName;
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }
   }
}

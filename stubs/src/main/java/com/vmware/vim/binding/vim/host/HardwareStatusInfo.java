// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class HardwareStatusInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public HardwareStatusInfo.StorageStatusInfo[] storageStatusInfo;
   public HardwareStatusInfo.DpuStatusInfo[] dpuStatusInfo;

   public HardwareStatusInfo.StorageStatusInfo[] getStorageStatusInfo() {
      return storageStatusInfo;
   }

   public static class DpuStatusInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public HardwareStatusInfo.DpuStatusInfo.OperationalInfo[] sensors;

      public HardwareStatusInfo.DpuStatusInfo.OperationalInfo[] getSensors() {
         return sensors;
      }

      public static class OperationalInfo extends DataObject {
         private static final long serialVersionUID = 1L;

         public String sensorId;
         public ElementDescription healthState;
         public String reading;
         public String units;
         public Calendar timeStamp;

         public ElementDescription getHealthState() {
            return healthState;
         }

         public String getReading() {
            return reading;
         }

         public Calendar getTimeStamp() {
            return timeStamp;
         }
      }
   }

   /**
    * This stub's Status has only Green, Red and Yellow, while the public vSphere enum for hardware
    * element status also has Unknown.
    */
   public enum Status {
      Green, Red, Yellow;
   }

   public static class StorageStatusInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String name;
      public ElementDescription status;
      public HardwareStatusInfo.StorageStatusInfo.OperationalInfo[] operationalInfo;

      public String getName() {
         return name;
      }

      public ElementDescription getStatus() {
         return status;
      }

      public static class OperationalInfo extends DataObject {
         private static final long serialVersionUID = 1L;

         public String property;
         public String value;
      }
   }
}

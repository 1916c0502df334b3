package com.vmware.vsphere.client.common.model;

/**
 * Summary data that also shows resource meters (free, used and capacity of a resource, and the
 * used share in percent), such as the CPU, memory and storage meters of a summary block.
 */
public interface ResourceMeterData {

   /**
    * The resource meters to display.
    *
    * @return the meters, in display order.
    */
   ResourceMeter[] getResourceMeters();

   /**
    * One resource: the key of its label, its formatted free, used and capacity values and the used
    * share in percent.
    */
   public static class ResourceMeter {
      public String label;
      public String free;
      public String used;
      public String capacity;
      public int percentage;

      public ResourceMeter(String label, String free, String used, String capacity, int percentage) {
         this.label = label;
         this.free = free;
         this.used = used;
         this.capacity = capacity;
         this.percentage = percentage;
      }
   }
}

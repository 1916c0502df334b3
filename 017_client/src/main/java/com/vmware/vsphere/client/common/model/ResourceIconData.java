package com.vmware.vsphere.client.common.model;

/**
 * Summary data that also shows resource icons (a label, its formatted value and an icon), such as
 * the CPU, memory and storage usage of a summary block.
 */
public interface ResourceIconData {

   /**
    * The resource icons to display.
    *
    * @return the icons, in display order.
    */
   ResourceIcon[] getResourceIcons();

   /**
    * One resource: the key of its label, its formatted value and its icon class.
    */
   public static class ResourceIcon {
      public String label;
      public String value;
      public String icon;

      public ResourceIcon(String label, String value, String icon) {
         this.label = label;
         this.value = value;
         this.icon = icon;
      }
   }
}

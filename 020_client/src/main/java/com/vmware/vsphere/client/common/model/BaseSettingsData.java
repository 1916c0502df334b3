package com.vmware.vsphere.client.common.model;

/**
 * Base class for holding the rows of a settings view: section headers and the settings under them.
 */
public abstract class BaseSettingsData {

   /**
    * The rows to be displayed.
    *
    * @return An array of label-data pairs, in display order.
    */
   public abstract LabelValue[] getData();

   /**
    * One row: its label, its value and its level (0 for a section header, 1 for a setting under
    * it).
    */
   protected static class LabelValue {
      public String label;
      public Object value;
      public int level;

      public LabelValue(String label, Object value) {
         this(label, value, 0);
      }

      public LabelValue(String label, Object value, int level) {
         this.label = label;
         this.value = value;
         this.level = level;
      }
   }
}

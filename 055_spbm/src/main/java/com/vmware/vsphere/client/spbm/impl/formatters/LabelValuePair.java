/*
 * Pairs a display label with the raw value it stands for.
 */
package com.vmware.vsphere.client.spbm.impl.formatters;

public class LabelValuePair {
   public String label;
   public Object value;

   public LabelValuePair(String label, Object value) {
      this.label = label;
      this.value = value;
   }
}

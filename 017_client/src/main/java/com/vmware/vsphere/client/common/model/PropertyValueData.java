/*
 * Label and text value pair for display, which can nest child pairs and carry quick actions.
 */
package com.vmware.vsphere.client.common.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class PropertyValueData {
   public String label;
   public String value;
   public PropertyValueData[] nestedProperties;
   public ActionData[] actions;

   /**
    * Sets only label and value; nestedProperties and actions stay null.
    */
   public static PropertyValueData newInstance(String label, String value) {
      PropertyValueData propertyValueData = new PropertyValueData();
      propertyValueData.label = label;
      propertyValueData.value = value;
      return propertyValueData;
   }
}

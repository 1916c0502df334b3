package com.vmware.vsphere.client.spbm.data.profile.content;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

// This is a simple wrapper data holder for A profile property
// A profile has a property name, which is a part of the title,
// and a property value, which is the value of the property title
@Dto
public class PropertyData {
   public String propertyName;
   public String[] propertyValues;
   public PropertyData[] nestedProperties;

   /**
    * Copies the list into a new array; an empty list gives an empty array, not null.
    */
   public static PropertyData newInstance(String propertyName,
                                          List<String> propertyValues) {
      return newInstance(
            propertyName,
            propertyValues.toArray(new String[propertyValues.size()]));
   }

   /**
    * Leaves nestedProperties null; the varargs array is kept as given, not copied.
    */
   public static PropertyData newInstance(String propertyName, String... propertyValues) {
      PropertyData propertyData = new PropertyData();
      propertyData.propertyName = propertyName;
      propertyData.propertyValues = propertyValues;

      return propertyData;
   }

   /**
    * Leaves propertyValues null, so these factories set either values or nested properties, never
    * both. A null list throws NullPointerException.
    */
   public static PropertyData newInstanceWithNestedProperties(String propertyName,
                                                              List<PropertyData> nestedProperties) {
      PropertyData propertyData = new PropertyData();
      propertyData.propertyName = propertyName;
      propertyData.nestedProperties = nestedProperties.toArray(
            new PropertyData[nestedProperties.size()]);

      return propertyData;
   }

}

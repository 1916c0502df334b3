package com.vmware.vsphere.client.spbm.data.profile.content;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

// This is a simple wrapper data holder for profile category data
// A profile category has a category header title and can hold a set of property data objects
@Dto
public class CategoryData {
   public String headerTitle;
   public boolean collapsable;
   public PropertyData[] properties;

   /**
    * The varargs array is stored as given, not copied, so later changes to it show through; a call
    * with no properties stores an empty array.
    */
   public static CategoryData newInstance(
                                          String header,
                                          boolean collapsable,
                                          PropertyData... properties) {
      CategoryData categoryData = new CategoryData();
      categoryData.headerTitle = header;
      categoryData.collapsable = collapsable;
      categoryData.properties = properties;

      return categoryData;
   }

   /**
    * A null list throws NullPointerException; an empty list gives an empty array, never null.
    */
   public static CategoryData newInstance(
                                          String header,
                                          boolean collapsable,
                                          List<PropertyData> properties) {
      return newInstance(
            header,
            collapsable,
            properties.toArray(new PropertyData[properties.size()]));
   }
}

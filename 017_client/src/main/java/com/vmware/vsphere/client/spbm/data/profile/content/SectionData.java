/*
 * Holds one titled section with an array of categories and a messages array; neither factory sets
 * messages, so it stays null unless assigned directly.
 */
package com.vmware.vsphere.client.spbm.data.profile.content;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

// This is a simple wrapper data holder class for profile section data
@Dto
public class SectionData {
   public String title;
   public CategoryData[] categories;
   public MessageItem[] messages;

   public static SectionData newInstance(String title, CategoryData...categories) {
      SectionData sectionData = new SectionData();
      sectionData.title = title;
      sectionData.categories = categories;

      return sectionData;
   }

   /**
    * Copies the list into an array of the same size and delegates to the varargs factory; a null
    * list throws NullPointerException.
    */
   public static SectionData newInstance(String title, List<CategoryData> categories) {
      return newInstance(
                 title,
                 categories.toArray(new CategoryData[categories.size()]));

   }
}

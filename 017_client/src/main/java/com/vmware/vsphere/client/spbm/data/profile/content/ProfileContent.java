package com.vmware.vsphere.client.spbm.data.profile.content;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

/**
 * Loosely coupled data holder for general profile data model.
 * A storage profile consists of multiple sections, each of which
 * contains a list of categories, each of which has a title data
 * and a list of properties.
 */
@Dto
public class ProfileContent {
   public SectionData[] sections;

   /**
    * Copies the list into a new array, so later list changes don't reach sections; a null list
    * throws NullPointerException.
    */
   public static ProfileContent newInstance(List<SectionData> sections) {
      ProfileContent profileContent = new ProfileContent();
      profileContent.sections = sections.toArray(new SectionData[sections.size()]);

      return profileContent;
   }
}

package com.vmware.vsphere.client.hostprofile.data;

import java.util.Comparator;

/**
 * Orders profile wrappers by their labels, ignoring case; wrappers without a label come first.
 */
public class ProfileWrapperComparator implements Comparator<ProfileWrapper> {

   @Override
   public int compare(ProfileWrapper wrapper1, ProfileWrapper wrapper2) {
      String label1 = wrapper1.label;
      String label2 = wrapper2.label;
      if (label1 == null || label2 == null) {
         return (label1 == null ? 0 : 1) - (label2 == null ? 0 : 1);
      }
      return label1.compareToIgnoreCase(label2);
   }
}

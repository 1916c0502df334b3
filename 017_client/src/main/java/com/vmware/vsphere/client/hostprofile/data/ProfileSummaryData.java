/*
 * Holds a category and name pair, both set through the constructor.
 */
package com.vmware.vsphere.client.hostprofile.data;

public class ProfileSummaryData {
   public String category;
   public String name;

   public ProfileSummaryData(String category, String name) {
      this.category = category;
      this.name = name;
   }
}

/*
 * Holds one compliance failure as a read-only node in the compliance tree. Its id and parentId tie
 * it to a category group, and it carries a category, host value, profile value and description
 * string.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

public final class ComplianceFailureElement implements ComplianceFailureEntity {

   private final int id;
   private final Integer parentId;
   private final String description;
   private final String hostValue;
   private final String profileValue;
   private final String category;

   /**
    * The argument order differs from the field order: category comes before hostValue, and
    * description comes last. The factory passes the failure's parameter name as the category, so
    * callers must keep to this sequence.
    */
   public ComplianceFailureElement(final int id, final Integer parentId, final String category, final String hostValue,
         final String profileValue, final String description) {
      this.id = id;
      this.parentId = parentId;
      this.category = category;
      this.hostValue = hostValue;
      this.profileValue = profileValue;
      this.description = description;
   }

   public String getDescription() {
      return description;
   }

   public String getHostValue() {
      return hostValue;
   }

   public String getProfileValue() {
      return profileValue;
   }

   public String getCategory() {
      return category;
   }

   @Override
   public int getId() {
      return id;
   }

   @Override
   public Integer getParentId() {
      return parentId;
   }

}

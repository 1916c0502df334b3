package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

/**
 * This class represents a compliance failure.
 */
public final class ComplianceFailureElement implements ComplianceFailureEntity {

   private final int id;
   /**
    * Boxed so the shared entity interface can report null for top-level groups. The factory always
    * sets it to the id of the category group this failure sits under.
    */
   private final Integer parentId;

   private final String description;
   private final String hostValue;
   private final String profileValue;
   private final String category;

   /**
    * The factory passes the failure's parameter name as category. The category name itself is held
    * by the parent group.
    */
   public ComplianceFailureElement(int id, Integer parentId,
                                   String category,
                                   String hostValue,
                                   String profileValue,
                                   String description) {
      this.id = id;
      this.parentId = parentId;

      this.category = category;
      this.hostValue = hostValue;
      this.profileValue = profileValue;
      this.description = description;
   }

   /**
    * Get the description of the compliance failure.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Get the host value of the compliance failure.
    */
   public String getHostValue() {
      return hostValue;
   }

   /**
    * Get the profile value of the compliance failure.
    */
   public String getProfileValue() {
      return profileValue;
   }

   /**
    * Get the category of the compliance failure.
    */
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

/*
 * Holds one category heading in the compliance failure tree. A group is always a root, so its
 * parent id is null, and each failure element of that category uses the group's id as its parent
 * id.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

/**
 * Represents compliance failures group.
 */
public final class ComplianceFailureGroup implements ComplianceFailureEntity {

   private final int id;
   private final Integer parentId;
   private final String category;

   public ComplianceFailureGroup(int id, String category) {
      this.id = id;
      this.parentId = null;
      this.category = category;
   }

   @Override
   public int getId() {
      return id;
   }

   @Override
   public Integer getParentId() {
      return parentId;
   }

   public String getCategory() {
      return category;
   }

}

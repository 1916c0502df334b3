/*
 * Root node of the compliance tree for one category. Its parent id is always null, which sets it
 * apart from the failure elements beneath it.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

public final class ComplianceFailureGroup implements ComplianceFailureEntity {

   private final int id;
   private final Integer parentId;
   private final String category;

   public ComplianceFailureGroup(final int id, final String category) {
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

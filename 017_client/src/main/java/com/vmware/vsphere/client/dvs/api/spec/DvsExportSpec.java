/*
 * Describes a switch export by description and port group constraint, and compares instances by
 * value over both fields.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.data.Constraint;

public class DvsExportSpec {
   public String description;
   public Constraint portgroupConstraint;

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      // Subclass instances also pass this check and compare equal when both fields match.
      if (!DvsExportSpec.class.isAssignableFrom(obj.getClass())) {
         return false;
      }
      final DvsExportSpec other = (DvsExportSpec) obj;
      // Two nulls count as equal; a null against a non-null value does not.
      if ((this.description == null) ? (other.description != null)
            : !this.description.equals(other.description)) {
         return false;
      }
      if (this.portgroupConstraint == null ? other.portgroupConstraint != null
            : !this.portgroupConstraint.equals(other.portgroupConstraint)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      int hash = 3;
      // Hashes the same fields that equals compares, with null as 0, so equal specs hash alike.
      hash = 53 * hash + (this.description != null ? this.description.hashCode() : 0);
      hash = 53 * hash + (this.portgroupConstraint != null ? this.portgroupConstraint.hashCode() : 0);
      return hash;
   }
}

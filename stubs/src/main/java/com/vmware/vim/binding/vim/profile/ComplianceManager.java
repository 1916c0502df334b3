// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * checkCompliance returns a reference; compliance data arrays come from the two query methods.
 */
public interface ComplianceManager extends ManagedObject {
   ComplianceResult[] queryComplianceStatus(ManagedObjectReference[] profile, ManagedObjectReference[] entity);
   EntityAndComplianceStatus[] queryEntitiesByComplianceStatus(String complianceStatus, ManagedObjectReference[] entity);
   ManagedObjectReference checkCompliance(ManagedObjectReference[] profile, ManagedObjectReference[] entity);

   public static class EntityAndComplianceStatus extends DynamicData {
      public ManagedObjectReference entity;
      public String complianceStatus;
   }
}

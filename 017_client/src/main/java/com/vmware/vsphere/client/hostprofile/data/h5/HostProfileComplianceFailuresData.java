/*
 * Loads a host's compliance failures grouped by category together with its remediation and
 * compliance-check states, and turns the failures into either a tree or a flat list through
 * ComplianceFailureFactory. Both public getters return null unless failures were loaded and the
 * states show no host profile operation running, so the lists are withheld while such an operation
 * is in progress.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vsphere.client.hostprofile.data.ComplianceFailuresByCategory;
import com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures.ComplianceFailureEntity;
import com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures.ComplianceFailureFactory;
import com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures.ComplianceFailuresFlatData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

import java.util.List;

/**
 *
 * DTO containing the data required for the compliance failures tree and flat list views.
 *
 */
@QueryBinding("HostSystem")
public class HostProfileComplianceFailuresData extends IdentifiableQueryBinding {

   @Property("HostSystem/complianceFailures")
   public ComplianceFailuresByCategory[] complianceFailuresByCategories;

   /**
    * The two states are transient, so Java serialization leaves them out; they serve only the
    * running-operation check below.
    */
   @Property("HostSystem/remediationState")
   public transient HostSystem.RemediationState remediationState;

   @Property("HostSystem/complianceCheckState")
   public transient HostSystem.ComplianceCheckState complianceCheckState;

   /**
    * Example: failures loaded while the utility reports a remediation in progress gives null, not
    * an empty list, so callers must handle null.
    */
   public List<ComplianceFailureEntity> getComplianceFailureTreeListData() {
      return isComplianceFailuresAvailable() ? getComplianceFailureEntities() : null;
   }

   public List<ComplianceFailuresFlatData> getComplianceFailureFlatListData() {
      return isComplianceFailuresAvailable() ? getComplianceFailureFlatList() : null;
   }

   /**
    * A new factory is created on each call and the whole category array is converted again every
    * time; nothing is cached between calls.
    */
   private List<ComplianceFailuresFlatData> getComplianceFailureFlatList() {
      ComplianceFailureFactory factory = new ComplianceFailureFactory();
      return factory.getFlatComplianceFailures(complianceFailuresByCategories);
   }

   private List<ComplianceFailureEntity> getComplianceFailureEntities() {
      ComplianceFailureFactory factory = new ComplianceFailureFactory();
      return factory.getComplianceFailureEntities(complianceFailuresByCategories);
   }

   /**
    * The null check comes first, so the running-operation check is skipped when no failures were
    * loaded.
    */
   private boolean isComplianceFailuresAvailable() {
      return complianceFailuresByCategories != null && !isHpRelatedOperationRunning();
   }

   private boolean isHpRelatedOperationRunning() {
      return HostProfileComplianceDataUtil.getIsHpRelatedOperationRunning(remediationState, complianceCheckState);
   }
}

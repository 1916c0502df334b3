/*
 * Remediation row for the complianceResult65 property: customization need comes straight from a
 * precomputed answer file check, and no operation is ever reported as running.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;

@QueryBinding("HostSystem")
public class RemediateHostDataModel65 extends RemediateHostDataModel {

   /**
    * Precomputed flag; a primitive, so it reads false if unfilled.
    */
   @Property("HostSystem/answerFileValidationStateCheck")
   public transient boolean answerFileValidationStateCheck;

   @Property("HostSystem/complianceResult65")
   public H5HostComplianceData complianceResult;
   
   /**
    * Dereferences complianceResult, so it expects that property to be populated.
    */
   public String getComplianceStatusLocalized() {
      return HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
   }

   /**
    * Returns the bound flag as is, with no status interpretation.
    */
   @Override
   public boolean getCustomizationRequired() {
      return answerFileValidationStateCheck;
   }

   /**
    * Always false, so in this variant a running operation never affects getIsHostStateValid.
    */
   @Override
   public boolean getIsHpRelatedOperationRunning() {
      return false;
   }

}

/*
 * Per-host binding for older hosts that reads the customization flag directly from a boolean
 * property and the compliance result from complianceResult65, instead of deriving them from
 * validation and operation states. It offers the same formatted and localized getters as the newer
 * binding but has no host-validity or running-operation checks.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileComplianceDataUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

/**
 * This class is used for getting compliance status and all other fields
 * related compliant-host in vSphere versions less than 6.6
 */
@QueryBinding("HostSystem")
public class ClusterHostProfileHostLegacyData extends ClusterHostProfileHostBaseData {
   /**
    * A primitive boolean, so it reads false until the query fills it.
    */
   @Property("HostSystem/answerFileValidationStateCheck")
   private boolean answerFileValidationStateCheck;

   @Property("HostSystem/complianceResult65")
   public H5HostComplianceData complianceResult;



   @Override
   public boolean getCustomizationRequired() {
      return answerFileValidationStateCheck;
   }

   public String getCustomizationRequiredFormatted() {
      boolean customizationRequired = getCustomizationRequired();
      return customizationRequired ? ModulesApiUtil.getString("hostCompliance.column.customizationRequiredYes")
                                   : ModulesApiUtil.getString("hostCompliance.column.customizationRequiredNo");
   }

   @Override
   public H5HostComplianceData getH5HostComplianceData() {
      return complianceResult;
   }

   /**
    * As in the newer binding, complianceResult must be loaded or this throws NullPointerException.
    */
   public String getComplianceStatusLocalized() {
      return HostProfileComplianceDataUtil.getComplianceStatusLocalized(complianceResult.getComplianceStatus());
   }
}

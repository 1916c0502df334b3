package com.vmware.vsphere.client.dvs.api.featureupgrade;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.common.ValidationResultType;

/**
 * This class represents the data type for any validation check
 * that is performed for the vSphere Distributed Switch, before
 * any feature upgrade.
 */
@Dto
public class ValidationCheckResult {
   // Corresponds to VMODL property 'DVSFeatureCapabilityValidationResult.name'
   public String checkName;

   // Corresponds to VMODL property 'DVSFeatureCapabilityValidationResult.resultType'
   public ValidationResultType type;

   // Corresponds to VMODL field 'DVSFeatureCapabilityValidationResult.msg'
   public String message;

   // Corresponds to VMODL field 'DVSCapabilityValidationResult.affectedEntities'
   public String[] affectedEntities;
}

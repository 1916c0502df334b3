package com.vmware.vsphere.client.dvs.api.common;

import com.vmware.vise.core.model.annotation.Dto;

/**
This enum type is used for representing the results of
validation tasks for vSphere Distributed Switch.
*/
@Dto
public enum ValidationResultType {
   /**
    * Three outcomes only; pass carries no further detail, unlike fail and warning.
    */
   pass, // Validation completed without errors.
   fail, // Upgrade validation failed. For more information, see the message and checkName property.
   warning // There are some non-critical issues with the configuration.
           // For more information, see the message and checkName property.
}

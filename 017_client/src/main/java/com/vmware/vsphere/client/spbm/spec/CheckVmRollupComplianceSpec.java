package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Has no fields, so every instance is equivalent.
 */
@Dto
public class CheckVmRollupComplianceSpec {
   // empty spec for now.
}

/*
 * Adds a required size, in bytes, to the inherited cost fields.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class CalculateProvisioningCostSpec extends CalculateCostSpecBase {
   public long sizeInBytes;
}

/*
 * Adds a byte size to the inherited container and profile fields.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@data
@Dto
public class CalculateProvisioningCostSpec extends CalculateCostSpecBase {
   private static final long serialVersionUID = 1L;
   /**
    * Primitive long, so if never set it stays 0.
    */
   public long sizeInBytes;
}

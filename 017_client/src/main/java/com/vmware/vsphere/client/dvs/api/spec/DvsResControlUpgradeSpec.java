package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Representation of the resource control upgrade modal.
 */
@Dto
public class DvsResControlUpgradeSpec {
   /**
    * Primitive flag, false unless the modal sets it.
    */
   public boolean migrateShares;
}

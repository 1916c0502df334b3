package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Wrapper for restore data. Requires byte[] data.
 */
@Dto
public class DvsRestoreActionSpec {
   // Data on restore - byte array.
   public byte[] configData;

   public DvsImportInfoSpec infoSpec;

   /**
    * Whether portgroups are restored along with the switch.
    */
   public boolean restorePortgroups;
}

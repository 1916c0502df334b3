package com.vmware.vsphere.client.h5.network.dvs.export.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Export options; port groups are included unless a caller clears the flag.
 */
@Dto
public class ExportDvsSpec {
   
   /**
    * Whether the port groups should be included in the export operation.
    */
   public boolean includePortGroups = true;
   
   /**
    * The Export DVS description
    */
   public String description;
}

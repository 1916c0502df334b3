/*
 * Holds a VM name, a power-on flag, and folder and compute-resource ids.
 */
package com.vmware.vsphere.client.libraryItem.versioning.specs;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class CheckoutTemplateSpec {
   public String vmName;
   public boolean powerOnVm;
   public String folderId;
   public String computeResourceId;
}

/*
 * Two strings: a template id and an accompanying free-text note.
 */
package com.vmware.vsphere.client.libraryItem.versioning.specs;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class CheckinVmSpec {
   public String templateId;
   public String note;
}

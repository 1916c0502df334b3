/*
 * Groups a titled section of key-value settings shown for a port group restore.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

@Dto
public class DvpgRestoreSectionRepresentationSpec {
   public String sectionTitle;
   public List<DvpgRestoreSettingRepresentationSpec> sectionSettings;
}

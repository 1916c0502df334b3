/*
 * One key-value pair within a restore section; the constructor sets both fields.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgRestoreSettingRepresentationSpec {
   public String key;
   public String value;

   public DvpgRestoreSettingRepresentationSpec(String key, String value) {
      this.key = key;
      this.value = value;
   }
}

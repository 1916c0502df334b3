/*
 * Dto naming an iSCSI adapter device and target set for advanced settings retrieval. It also says
 * whether the adapter is software iSCSI and gives its digest capabilities, and every field is
 * marked required.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class InternetScsiTargetsAdvancedSettingsRetrievalSpec {
   /* Required */ public String device;
   /* Required */ public InternetScsiHba.TargetSet targetSet;
   /* Required */ public boolean isSoftwareIScsi;
   /* Required */ public InternetScsiHba.DigestCapabilities digestCapabilities;
}

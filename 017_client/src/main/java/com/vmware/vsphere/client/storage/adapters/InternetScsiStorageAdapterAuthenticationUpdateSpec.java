/*
 * Dto naming an iSCSI adapter device and giving the authentication properties together with the
 * target set they go with. All three fields are marked required.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class InternetScsiStorageAdapterAuthenticationUpdateSpec {
   /* Required */ public String device;
   /* Required */ public InternetScsiHba.AuthenticationProperties properties;
   /* Required */ public InternetScsiHba.TargetSet targetSet;
}

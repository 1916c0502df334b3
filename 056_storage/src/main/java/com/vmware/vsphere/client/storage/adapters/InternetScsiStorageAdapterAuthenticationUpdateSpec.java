/*
 * Data transfer object for an iSCSI adapter authentication update: the adapter device name, the
 * new authentication properties, and the target set they apply to.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@Dto
@data
public class InternetScsiStorageAdapterAuthenticationUpdateSpec extends
      DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String device;

   public InternetScsiHba.AuthenticationProperties properties;

   public InternetScsiHba.TargetSet targetSet;
}

package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class InternetScsiStorageAdapterStaticTargetsSpec {
   /* Required */ public String device;
   /* Required */ public InternetScsiHba.StaticTarget[] staticTargets;
   /* Required */ public Boolean isAdditionOperation;
   /* Required */ public ManagedObjectReference hostRef;

   // flag initialized, but we can leave to override using field or constructor
   public InternetScsiStorageAdapterStaticTargetsSpec() {
      // Without this default the Boolean would start out null. A caller that wants the other
      // operation must explicitly set it to false after construction.
      this.isAdditionOperation = true;
   }
}

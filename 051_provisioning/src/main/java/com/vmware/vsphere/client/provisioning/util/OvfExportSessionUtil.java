package com.vmware.vsphere.client.provisioning.util;

import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * Helpers of OVF export sessions.
 */
public final class OvfExportSessionUtil {

   private OvfExportSessionUtil() {
   }

   /**
    * The source of an export of a VM or vApp: its global id as the VM or the vApp.
    */
   public static ExportSessionTypes.SourceInfo getSourceInfo(ManagedObjectReference source) {
      ExportSessionTypes.SourceInfo sourceInfo = new ExportSessionTypes.SourceInfo();
      String id = CisIdConverter.toGlobalCisId(source, source.getServerGuid());
      if (ManagedObjectUtil.isOfType(source, VirtualMachine.class)) {
         sourceInfo.setVmId(id);
      } else {
         sourceInfo.setVappId(id);
      }
      return sourceInfo;
   }
}

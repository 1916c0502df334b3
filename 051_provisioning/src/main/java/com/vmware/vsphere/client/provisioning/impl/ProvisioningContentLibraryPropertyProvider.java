/*
 * Supplies the OVF export flags for a virtual machine or vApp, as reported by the server that owns
 * it, by calling the ExportFlag service.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.ovf.ExportFlag;
import com.vmware.vcenter.ovf.ExportFlagTypes;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property Provider for Provisioning Plugin Content Library related operations. It
 * provides the following properties:
 *  1. ExportFlag.Info for VM/vApp
 */
public class ProvisioningContentLibraryPropertyProvider implements PropertyProviderBean {
   private final static Log _logger = LogFactory.getLog(ProvisioningContentLibraryPropertyProvider.class);

   private ExportFlag _exportFlag;

   public ProvisioningContentLibraryPropertyProvider(ExportFlag exportFlag) {
      _exportFlag = exportFlag;
   }

   @type("VirtualMachine,VirtualApp")
   public ExportFlagTypes.Info[] getOvfExportFlags(ManagedObjectReference objRef) throws Exception {
      try {
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(objRef.getServerGuid());
         List<ExportFlagTypes.Info> exportFlags = _exportFlag.list(invConfig);
         // The list is copied into an array sized to its length, so an empty list yields an empty
         // array.
         return exportFlags.toArray(new ExportFlagTypes.Info[exportFlags.size()]);
      } catch (Exception e) {
         _logger.error("exception in getOvfExportFlags", e);
         throw e;
      }
   }
}

/*
 * Starts a hardware-version upgrade on one virtual machine and wraps the outcome in an
 * OperationResult. The result names the VM in every case; on success it holds the upgrade task
 * reference, and on any exception the error is logged and stored as a method fault instead of
 * being thrown.
 */
package com.vmware.vsphere.client.vm.version.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.vm.version.VmHwVersionSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmHwVersionManager {

   private static final Log _logger = LogFactory.getLog(VmHwVersionManager.class);

   public static OperationResult apply(ManagedObjectReference entity, VmHwVersionSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = entity;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(entity);
         result.task = vm.upgradeVirtualHardware(spec.version);

      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

}

/*
 * Starts a virtual hardware upgrade on a VM and returns an operation result instead of throwing:
 * on success it holds the task reference, and on any exception it holds the method fault.
 */
package com.vmware.vsphere.client.vm.version.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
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
         // Only the returned task reference is stored; this call does not wait for the upgrade to
         // finish, so the caller must track completion through result.task.
         result.task = vm.upgradeVirtualHardware(spec.version);

      } catch (Exception ex) {
         _logger.error(ex);

         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
}

/*
 * Carries out the tools action chosen in a VmToolsInstallerSpec against one virtual machine. apply
 * switches on the spec's operation and hands the reference to one of three private helpers. Each
 * helper builds an OperationResult naming the VM, resolves the reference to a VirtualMachine and
 * calls the matching vSphere method. Exceptions from these steps are not thrown on: they are
 * logged and turned into a method fault on result.error. Only the upgrade path fills result.task.
 */
package com.vmware.vsphere.client.vm.tools.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.vm.tools.VmToolsInstallerSpec;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmToolsManager {

   private static final Log _logger = LogFactory.getLog(VmToolsManager.class);

   public static OperationResult apply(ManagedObjectReference vmRef, VmToolsInstallerSpec spec) {

      // A null operation makes this switch throw NullPointerException, which apply does not catch.
      switch (spec.operation) {

         case mountInstaller:
            return mountTools(vmRef);

         case unmountInstaller:
            return unmountTools(vmRef);

         case upgradeTools:
            return upgradeTools(vmRef, spec.upgradeOptions);

         // Reports an unrecognized operation as a localized IllegalArgumentException fault in the
         // result instead of throwing.
         default:
            OperationResult result = new OperationResult();
            result.entity = vmRef;
            result.error = MixedUtil.getMethodFault(new IllegalArgumentException(Util
                     .getLocalizedString("error.unrecognizedToolsOp")));
            return result;
      }
   }

   private static OperationResult mountTools(ManagedObjectReference vmRef) {
      OperationResult result = new OperationResult();
      // Set before the try so the result identifies the VM even when resolving or mounting fails.
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         vm.mountToolsInstaller();
      } catch (Exception ex) {
         _logger.error("Could not mount tools installer", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   private static OperationResult unmountTools(ManagedObjectReference vmRef) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         vm.unmountToolsInstaller();
      } catch (Exception ex) {
         _logger.error("Could not unmount tools installer", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   private static OperationResult upgradeTools(ManagedObjectReference vmRef,
            String upgradeOptions) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;

      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // upgradeOptions is passed through unchanged and may be null because the spec marks it
         // optional; the returned task reference lets the caller follow the upgrade.
         ManagedObjectReference taskRef = vm.upgradeTools(upgradeOptions);
         result.task = taskRef;
      } catch (Exception ex) {
         _logger.error("Could not start upgrade tools process", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
}

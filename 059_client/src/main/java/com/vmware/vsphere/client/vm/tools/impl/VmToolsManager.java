/*
 * Maps a tools installer spec onto one of three VirtualMachine calls: mounting the installer,
 * unmounting it or starting a tools upgrade. The outcome is wrapped in an OperationResult whose
 * entity is the VM reference. Each private helper resolves the managed object from its reference,
 * makes its call and turns any exception into a method fault on the result instead of throwing.
 * Callers therefore check result.error rather than catching exceptions.
 */
package com.vmware.vsphere.client.vm.tools.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.vm.tools.VmToolsInstallerSpec;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides operation that should be invoked on VirtualMachine MOR to manage
 * VMware Tools on a given machine/operation system.
 */
public class VmToolsManager {

   private final static Log _logger = LogFactory.getLog(VmToolsManager.class);
   
   /**
    * Invokes appropriate operations to implement the tools spec on the given
    * vm.
    */
   public static OperationResult apply(ManagedObjectReference vmRef, 
                                       VmToolsInstallerSpec spec) {
      // A null operation makes this switch throw NullPointerException before any branch is
      // reached.
      switch (spec.operation) {
         case mountInstaller:
            return mountTools(vmRef);
            
         case unmountInstaller:
            return unmountTools(vmRef);
         
         case upgradeTools:
            return upgradeTools(vmRef, spec.upgradeOptions);
            
         // Any other operation value is answered with an error wrapping a localized
         // IllegalArgumentException, and nothing is invoked on the VM.
         default: {
            OperationResult result = new OperationResult();
            result.entity = vmRef;
            result.error = MixedUtil.getMethodFault(new IllegalArgumentException(
                  Util.getLocalizedString("error.unrecognizedToolsOp")));
            return result;
         }
      }
      
   }
   
   private static OperationResult mountTools(ManagedObjectReference vmRef) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         // The cast assumes the reference names a virtual machine; a lookup failure or
         // ClassCastException lands in the catch below like any other error.
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         vm.mountToolsInstaller();
         return result;
         
      } catch (Exception ex) {
         // The error is logged and also carried on the result, so the caller still gets the entity
         // back alongside the fault.
         _logger.error("Could not mount tools installer", ex);
         result.error = MixedUtil.getMethodFault(ex);
         return result;
      }
   }
   
   private static OperationResult unmountTools(ManagedObjectReference vmRef) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         vm.unmountToolsInstaller();
         return result;
         
      } catch (Exception ex) {
         _logger.error("Could not unmount tools installer", ex);
         result.error = MixedUtil.getMethodFault(ex);
         return result;
      }
   }
   
   private static OperationResult upgradeTools(ManagedObjectReference vmRef
                                             , String upgradeOptions) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // Only the upgrade returns a task reference, which the caller can use to follow the
         // upgrade as it runs.
         ManagedObjectReference taskRef = vm.upgradeTools(upgradeOptions);
         result.task = taskRef;
         
         return result;
         
      } catch (Exception ex) {
         _logger.error("Could not start upgrade tools process", ex);
         result.error = MixedUtil.getMethodFault(ex);
      return result;
      }
   }
}

/*
 * Runs a server-side clone check for one VM and turns its outcome into a validation result.
 * checkClone validates the spec, finds the provisioning checker through the session service for
 * the VM's server, and submits the check task. It then waits on the task monitor, mapping success
 * to the check results and any other end state to a fault. The submitted task reference is kept in
 * a field between submission and monitoring.
 */
package com.vmware.vsphere.client.vm.provisioning.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.check.ProvisioningChecker;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vim.vm.check.TestType;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProvisioningValidator {

   private static Log _logger = LogFactory.getLog(ProvisioningValidator.class);

   private TaskMonitor _taskMonitor;
   private ManagedObjectReference _vm;
   private DataObject _spec;

   /**
    * Set by submitCheckCloneTask and read right after by checkClone to monitor that task.
    */
   private ManagedObjectReference _submittedTask = null;

   public ProvisioningValidator(TaskMonitor taskMonitor,
         ManagedObjectReference vm, DataObject spec) {
      _taskMonitor = taskMonitor;
      _vm = vm;
      _spec = spec;
   }

   public ValidationResult checkClone() {
      ValidationResult validationResult = new ValidationResult();
      // The entity is set before any check, so every returned result, including error results,
      // names the VM.
      validationResult.entity = _vm;

      // A missing VM returns an invalid-entity fault at once, with no server call.
      if (_vm == null) {
         validationResult.error = Util.getInvalidEntityFault();
         return validationResult;
      }

      TaskInfo taskInfo = null;
      // Any exception from spec validation, checker lookup, submission or monitoring becomes the
      // result's error instead of propagating.
      try {
         Util.validateCloneSpec(_spec);
         ProvisioningChecker checker = getProvisioningChecker();
         submitCheckCloneTask(checker);
         taskInfo = _taskMonitor.monitorTask(_submittedTask);
      }
      catch (Exception e) {
         validationResult.error = MixedUtil.getMethodFault(e);
         return validationResult;
      }

      if (taskInfo.state == TaskInfo.State.success) {
         validationResult.result = (Result[]) (Result[]) taskInfo.result;
      }
      else {
         // Any task end state other than success wraps the task's error as the cause of a generic
         // fault.
         MethodFault fault = new MethodFault();
         fault.initCause(taskInfo.error);
         validationResult.error = fault;
      }
      return validationResult;
   }

   private ProvisioningChecker getProvisioningChecker() throws Exception {
      // Get the provisioning checker from the VcService
      String serverGuid = _vm.getServerGuid();
      ProvisioningChecker checker = getProvisioningCheckerFromVCService(serverGuid);
      if (checker == null) {
         _logger.error("No Provisioning checker found for VC service, guid = "
               + serverGuid);

         String errorMsg = ResourceUtil.getString(
               Util.VM_SERVICE_STRINGS,
               "error.provisioningCheckerNotFound",
               this.getClass().getClassLoader());
         // The localized message is thrown as a plain Exception, which checkClone converts into
         // the result's error.
         throw new Exception(errorMsg);
      }
      return checker;
   }

   private void submitCheckCloneTask(ProvisioningChecker checker)
         throws Exception {
      // The generic spec is used as a clone spec; its folder, name, inner clone spec and test list
      // become the check arguments.
      final VmCloneSpec vmCloneSpec = (VmCloneSpec)_spec;
      try {
         String[] testsToRun = convertTestTypesToStrings(vmCloneSpec.testsToRun);
         ManagedObjectReference taskRef = checker.checkClone(
               _vm,
               vmCloneSpec.folder,
               vmCloneSpec.name,
               vmCloneSpec.cloneSpec,
               testsToRun);
         _submittedTask = taskRef;
      }
      catch (InvalidState e) {
         _logger.error("InvalidState exception received for checkClone for VM "
               + ManagedObjectUtil.morefToString(_vm));
         throw e;
      }
      catch (Exception e) {
         _logger.error("Exception occurred for checkClone of VM "
               + ManagedObjectUtil.morefToString(_vm));
         throw e;
      }
   }

   /**
    * Converts the list of TestType values to a list of string values.
    */
   private String[] convertTestTypesToStrings(TestType[] testTypes) {
      ArrayList<String> tests = new ArrayList<String>();

      if (testTypes != null && testTypes.length > 0) {
         for (final TestType testType : testTypes) {
            tests.add(testType.toString());
         }
      }
      // Null, not an empty array, is returned when no test types are given; for example, both a
      // null input and a zero-length input yield null.
      String[] testsToRun = null;
      if (!tests.isEmpty()) {
         testsToRun = tests.toArray(new String[0]);
      }

      return testsToRun;
   }

   private ProvisioningChecker getProvisioningCheckerFromVCService(String serverGuid)
         throws Exception {
      VcService vcService = VimSessionUtil.getService(serverGuid);
      // Lookup failures log and return null, and getProvisioningChecker turns that null into the
      // thrown not-found error.
      if (vcService == null) {
         _logger.error("Could not get VcService for guid " + serverGuid);
         return null;
      }
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      if(content == null){
         _logger.error("ServiceInstanceContent found null for VC service guid " + serverGuid);
         return null;
      }
      ProvisioningChecker checker = (ProvisioningChecker) ManagedObjectUtil
            .getManagedObject(content.vmProvisioningChecker);
      return checker;
   }
}

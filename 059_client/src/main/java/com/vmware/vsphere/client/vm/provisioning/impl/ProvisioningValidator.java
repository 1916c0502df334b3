/*
 * Runs a provisioning "check clone" for one VM and wraps the outcome in a ValidationResult.
 * checkClone first validates the clone spec. It then finds the ProvisioningChecker on the VM's
 * server through its VcService, submits the check task and blocks on the TaskMonitor until the
 * task ends. A successful task's result becomes the result. A failed task's error is wrapped in a
 * MethodFault, or handed to the CloudPatchService when one was set. Any exception thrown along the
 * way, including a timeout, becomes the result's error.
 */
package com.vmware.vsphere.client.vm.provisioning.impl;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.check.ProvisioningChecker;
import com.vmware.vim.binding.vim.vm.check.TestType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vise.vim.tasks.TaskMonitorSpec;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.cloudpatch.service.CloudPatchService;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProvisioningValidator {

   private static Log _logger = LogFactory.getLog(ProvisioningValidator.class);

   /**
    * Shared by all instances: the task is polled every 100 ms for at most 120000 ms, since
    * TimeUnit.MINUTES.toMillis(2) is 120000.
    */
   private static final TaskMonitorSpec TASK_MONITOR_SPEC = new TaskMonitorSpec();
   static {
      TASK_MONITOR_SPEC.intervalInMillis = 100L;
      TASK_MONITOR_SPEC.timeoutInMillis = TimeUnit.MINUTES.toMillis(2L);
   }

   private TaskMonitor _taskMonitor;
   private ManagedObjectReference _vm;
   private VmCloneSpec _spec;
   /**
    * Set by submitCheckCloneTask and read right after by checkClone. It stays null until a task is
    * submitted, and each later call overwrites it.
    */
   private ManagedObjectReference _submittedTask = null;
   /**
    * Optional. While it is null, applyCloudPatch uses the standard MethodFault wrapping.
    */
   private CloudPatchService _cloudPatchService;

   public ProvisioningValidator(TaskMonitor taskMonitor, ManagedObjectReference vm,
         VmCloneSpec vmCloneSpec) {
      _taskMonitor = taskMonitor;
      _vm = vm;
      _spec = vmCloneSpec;
   }

   /**
    * Sets the CloudPatchService. Use this to make the Provisioning Validator
    * behave in the context of cloud mode; clone check errors are then
    * handled by the given service.
    *
    * @param cloudPatchService
    */
   public void setCloudPatch(CloudPatchService cloudPatchService) {
      // Only affects checkClone calls made after this one.
      _cloudPatchService = cloudPatchService;
   }

   public ValidationResult checkClone() {
      ValidationResult validationResult = new ValidationResult();
      // The entity is set before the null check, so the invalid-entity result still carries it.
      validationResult.entity = _vm;
      if (_vm == null) {
         validationResult.error = Util.getInvalidEntityFault();
         return validationResult;
      }

      TaskInfo taskInfo = null;
      try {
         // check clone spec is not null etc.
         Util.validateCloneSpec(_spec);

         ProvisioningChecker checker = getProvisioningChecker();

         submitCheckCloneTask(checker);
         // monitorTask blocks until the task ends or the two-minute limit passes. taskInfo is only
         // read below because every exception returns early.
         taskInfo = _taskMonitor.monitorTask(_submittedTask, TASK_MONITOR_SPEC);

      } catch (Exception e) {
         // A TimeoutException is wrapped with a localized timeout message. Other exceptions reach
         // MixedUtil.getMethodFault as they are.
         Exception error = (e instanceof TimeoutException) ?
               new RuntimeException(Util.getLocalizedString("error.checkCloneTaskTimeout"), e) : e;
         _logger.error("Error occurred while checkClone tasks were running: ", error);
         validationResult.error = MixedUtil.getMethodFault(error);
         return validationResult;
      }

      // Any state other than success counts as a failure, and its error goes through
      // applyCloudPatch.
      if (taskInfo.state == TaskInfo.State.success) {
         validationResult.result = taskInfo.result;
      } else {
         validationResult.error = applyCloudPatch(taskInfo.error, _spec);
      }

      return validationResult;
   }

   /**
    * With no service set, the task error becomes the cause of a new MethodFault. Otherwise the
    * service picks the returned exception, with the clone spec as context.
    */
   private Exception applyCloudPatch(Exception e, VmCloneSpec spec) {
      if (_cloudPatchService == null) {
         // standard behavior
         MethodFault fault = new MethodFault();
         fault.initCause(e);
         return fault;
      }

      return _cloudPatchService.handleCloneError(e, spec);
   }

   private ProvisioningChecker getProvisioningChecker() throws Exception {
      // The checker is looked up on the server the VM belongs to, found by the GUID held in the VM
      // reference.
      String serverGuid = _vm.getServerGuid();
      ProvisioningChecker checker = getProvisioningCheckerFromVCService(serverGuid);

      // A null checker covers both a missing VcService and missing service content, which the
      // lookup already logs. Throwing a localized message here lets checkClone report it as the
      // result's error.
      if (checker == null) {
         _logger.error("No Provisioning checker found for VC service, guid = " + serverGuid);

         String errorMsg = ResourceUtil.getString(Util.VM_SERVICE_STRINGS,
                 "error.provisioningCheckerNotFound", getClass().getClassLoader());
         throw new Exception(errorMsg);
      }
      return checker;
   }

   private void submitCheckCloneTask(ProvisioningChecker checker) throws Exception {
      VmCloneSpec vmCloneSpec = _spec;
      try {
         // When no test types are given this is null, which is passed straight to checkClone.
         String[] testsToRun = convertTestTypesToStrings(vmCloneSpec.testsToRun);
         ManagedObjectReference taskRef = checker.checkClone(_vm,
                 vmCloneSpec.folder, vmCloneSpec.name, vmCloneSpec.cloneSpec, testsToRun);
         _submittedTask = taskRef;
      } catch (InvalidState e) {
         _logger.error("InvalidState exception received for checkClone for VM "
               + ManagedObjectUtil.morefToString(_vm));
         throw e;
      } catch (Exception e) {
         _logger.error("Exception occurred for checkClone of VM "
               + ManagedObjectUtil.morefToString(_vm));
         throw e;
      }
   }

   /**
    * Returns null, not an empty array, when there are no test types: null or an empty array gives
    * null, while two types give two strings made with toString.
    */
   private String[] convertTestTypesToStrings(TestType [] testTypes) {
      ArrayList<String> tests = new ArrayList<String>();

      if (testTypes != null && testTypes.length > 0) {
         for (TestType testType : testTypes) {
            tests.add(testType.toString());
         }
      }

      String[] testsToRun = null;
      if (!tests.isEmpty()) {
         testsToRun = tests.toArray(new String[0]);
      }

      return testsToRun;
   }

   /**
    * Gets the provisioning checker from the server identified by the specified serverGuid.
    *
    * @param serverGuid
    * @return vmProvisioningChecker from the specified server
    * @throws Exception
    */

   private ProvisioningChecker getProvisioningCheckerFromVCService(String serverGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(serverGuid);
      if (vcService == null) {
         _logger.error("Could not get VcService for guid " + serverGuid);
         return null;
      }

      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      if (content == null) {
         _logger.error("ServiceInstanceContent found null for VC service guid " + serverGuid);
         return null;
      }

      // vmProvisioningChecker is only a reference. getManagedObject turns it into an object whose
      // methods can be called, and it is then cast to ProvisioningChecker.
      ProvisioningChecker checker = (ProvisioningChecker) ManagedObjectUtil.getManagedObject(
            content.vmProvisioningChecker);
      return checker;
   }
}

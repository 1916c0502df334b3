/*
 * Changes Image Builder depots of a vCenter chosen by GUID: adds online, user and zip depots,
 * updates and removes them, and checks depot names for uniqueness. Each operation returns an
 * OperationResult or ValidationResult, and failures caught inside it go into the error field
 * instead of being thrown. Online addition and update start a task on the depot manager and hand
 * its reference to TaskMonitor; the TaskInfo that comes back supplies the error and, where copied,
 * the result. Zip addition does not start a task itself but finds one by activation id through a
 * temporary vCenter task history collector.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.imagebuilder.fault.DatabaseError;
import com.vmware.vim.binding.imagebuilder.fault.DuplicateDepot;
import com.vmware.vim.binding.imagebuilder.fault.NotFound;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.depot.AddOnlineDepotSpec;
import com.vmware.vsphere.client.h5.autodeploy.depot.AddUserDepotSpec;
import com.vmware.vsphere.client.h5.autodeploy.depot.AddZipDepotSpec;
import com.vmware.vsphere.client.h5.autodeploy.depot.DepotCheckUpdateSpec;
import com.vmware.vsphere.client.h5.autodeploy.depot.RemoveDepotSpec;
import com.vmware.vsphere.client.h5.autodeploy.depot.ValidateDepotNameSpec;
import com.vmware.vsphere.client.h5.autodeploy.util.DepotReferenceUtil;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DepotMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(DepotMutationProvider.class);

   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;
   private final TaskMonitor _taskMonitor;

   public DepotMutationProvider(
         ImageBuilderServiceFactory ibServiceFactory, TaskMonitor taskMonitor) {

      _imageBuilderServiceFactory = ibServiceFactory;
      _taskMonitor = taskMonitor;
   }

   /**
    * The entity is the vCenter root folder and is set before any check, so it is present even when
    * the operation fails.
    */
   public OperationResult add(AddOnlineDepotSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = ManagedObjectUtil.getRootFolder(spec.vcGuid);

      ImageBuilderService imageBuilder =
            _imageBuilderServiceFactory.getService(spec.vcGuid);
      DepotManager dm = imageBuilder.getDepotManager();

      try {
         // A duplicate name returns a localized error without calling connect; the message bundle
         // is loaded through ImageProfilePropertyProvider's class loader.
         if (!isDepotNameUnique(spec.name, dm)) {
            String errMsg = ResourceUtil.getString("autodeployservice",
                  "duplicateDepotError.message", new String[] {spec.name},
                  ImageProfilePropertyProvider.class.getClassLoader());
            result.error = new Exception(errMsg);
            return result;
         }

         DepotSpec depotSpec = new DepotSpec();
         depotSpec.depotIndexUrl = spec.depotIndexUrl;
         depotSpec.name = spec.name;
         depotSpec.type = DepotSpec.Type.Online;
         // connect returns a task reference, and the TaskInfo obtained for it from the task
         // monitor carries the outcome.
         ManagedObjectReference taskRef = dm.connect(depotSpec, 0);
         TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);

         if (taskInfo.error != null) {
            result.error = taskInfo.error;
         }

         // The task result is copied even when the task reported an error.
         result.result = taskInfo.result;

      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * A user depot is created directly, without a task; the result is the depot reference in the
    * same URI form the data adapter builds, and the entity is set only on success.
    */
   public OperationResult add(AddUserDepotSpec spec) {
      OperationResult result = new OperationResult();
      ImageBuilderService imageBuilder = _imageBuilderServiceFactory.getService(spec.vcGuid);
      DepotManager dm = imageBuilder.getDepotManager();

      try {
         DepotSpec depot = dm.createDepot(spec.name);
         result.result = DepotReferenceUtil.createRef(spec.vcGuid, depot.depotIndexUrl);
         result.entity = ManagedObjectUtil.getRootFolder(spec.vcGuid);
      } catch (DuplicateDepot | DatabaseError e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Finds the depot-addition task by activation id and reports its error and result through the
    * task monitor.
    */
   public OperationResult add(AddZipDepotSpec spec) {
      OperationResult result = new OperationResult();

      try {
         ManagedObjectReference task = getTaskByActivationId(spec.vcGuid, spec.activationId);
         TaskInfo taskInfo = _taskMonitor.monitorTask(task);

         if (taskInfo.error != null) {
            result.error = taskInfo.error;
         }

         result.result = taskInfo.result;
      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Runs an Image Builder task that updates the passed {@code depot}.
    * Task errors are reported in the {@code result.error} field.
    */
   @type("imagebuilder:Depot")
   public OperationResult apply(
         URI depot, DepotCheckUpdateSpec spec) throws Exception {
      OperationResult result = new OperationResult();

      ImageBuilderService imageBuilder =
            _imageBuilderServiceFactory.getService(DepotReferenceUtil.getVcGuid(depot));
      DepotManager dm = imageBuilder.getDepotManager();
      DepotManager.DepotFilterSpec filter =
            new DepotManager.DepotFilterSpec(DepotReferenceUtil.getDepotUrl(depot));
      try {
         // The URL filter resolves the depot URI to the DepotSpec that updateDepot requires; the
         // first match is used.
         DepotSpec[] depotSpecs = dm.GetDepots(filter);
         ManagedObjectReference taskRef = dm.updateDepot(depotSpecs[0]);
         TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);

         if (taskInfo.error != null) {
            result.error = taskInfo.error;
         }

         // The entity is set only once the update task has been monitored, so it stays unset when
         // a caught fault occurs earlier.
         result.entity = depot;

      } catch (DatabaseError | NotFound e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Disconnects the passed {@code depot} from the Image Builder service.
    * Errors are reported in the {@code result.error} field.
    */
   @type("imagebuilder:Depot")
   public OperationResult remove(
         URI depot, RemoveDepotSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = depot;

      ImageBuilderService imageBuilder =
            _imageBuilderServiceFactory.getService(DepotReferenceUtil.getVcGuid(depot));
      DepotManager depotManager = imageBuilder.getDepotManager();
      String depotUrl = DepotReferenceUtil.getDepotUrl(depot);

      // The depot is looked up among the configured depots by exact index URL, and the first match
      // is disconnected.
      DepotSpec[] allDepots = depotManager.getConfiguredDepot();
      DepotSpec specForUrl = null;
      for (DepotSpec ds : allDepots) {
         if (depotUrl.equals(ds.depotIndexUrl)) {
            specForUrl = ds;
            break;
         }
      }

      try {
         // A missing depot raises an exception here that the catch below records in the result and
         // logs.
         Preconditions.checkNotNull(specForUrl, "Depot cannot be found. Depot URI=" + depot);
         depotManager.disconnect(specForUrl);
      } catch (Exception e) {
         result.error = e;
         _logger.error(e);
      }
      return result;
   }

   /**
    * Checks if the provided depot name is unique.
    */
   public ValidationResult validate(ValidateDepotNameSpec spec) {
      ValidationResult result = new ValidationResult();
      // The default is true, so when an exception occurs the result still reads true and only the
      // error field shows the failure.
      result.result = true;

      try {
         ImageBuilderService imageBuilder =
               _imageBuilderServiceFactory.getService(spec.vcServerGuid);
         DepotManager depotManager = imageBuilder.getDepotManager();

         result.result = isDepotNameUnique(spec.depotName, depotManager);
      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Creates a task collector filtered by activation id, takes the first task on its latest page
    * and warns when there are none or several. Returns null when no task is found.
    */
   private ManagedObjectReference getTaskByActivationId(String vcGuid, String activationId)
         throws InvalidState {
      VcService vc = VimSessionUtil.getService(vcGuid);

      TaskManager vcTaskManager =
            (TaskManager) vc.getManagedObject(vc.getServiceInstanceContent().taskManager);
      TaskFilterSpec filterSpec = getFilterSpec(activationId);

      // Getting a remote reference to the collector.
      ManagedObjectReference taskCollectorRef = vcTaskManager.createCollector(filterSpec);
      TaskHistoryCollector collector = null;
      ManagedObjectReference depotAdditionTask = null;

      try {
         // Once the collector has been obtained, the finally block removes it whether or not
         // reading the page succeeds.
         collector = (TaskHistoryCollector) vc.getManagedObject(taskCollectorRef);

         // Retrieving the latest page of the collector content.
         TaskInfo[] taskSearchResults = collector.getLatestPage();

         if (ArrayUtils.isEmpty(taskSearchResults)) {
            _logger.warn("No task found for depot creation with activationId " + activationId);
         } else {
            TaskInfo relevantTaskInfo = taskSearchResults[0];
            depotAdditionTask = relevantTaskInfo.task;
            if (taskSearchResults.length > 1) {
               _logger.warn("More than one task for depot creation with activationId " + activationId);
            }
         }
      } finally {
         if (collector != null) {
            collector.remove();
         }
      }

      return depotAdditionTask;
   }

   private TaskFilterSpec getFilterSpec(String activationId) {
      TaskFilterSpec result = new TaskFilterSpec();
      result.setActivationId(new String[] {activationId});
      return result;
   }

   /**
    * Names are compared with Objects.equals, which is exact and case-sensitive, so with existing
    * depots "Base" and "Custom" the name "custom" counts as unique; a null depot list also counts
    * as unique.
    */
   private boolean isDepotNameUnique(String depotName, DepotManager depotManager)
         throws DatabaseError {
      boolean result = true;
      DepotSpec[] allDepots = depotManager.GetDepots(null);
      if (allDepots != null) {
         for (DepotSpec depot : allDepots) {
            if (Objects.equals(depot.getName(), depotName)) {
               result = false;
               break;
            }
         }
      }

      return result;
   }
}

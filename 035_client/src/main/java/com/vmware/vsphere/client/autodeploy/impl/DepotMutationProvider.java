/*
 * Handles changes to depots on the ImageBuilder service picked by a vCenter guid: adding online
 * and user-created depots, finding the task that added an uploaded ZIP depot, checking an online
 * depot for updates, removing a depot and validating a depot name. Each public method gets its
 * DepotManager through the factory, using the guid from the spec or parsed from the depot URI.
 * Each method puts the faults it catches in the error field of the returned OperationResult or
 * ValidationResult. Name uniqueness comes from listing every depot and comparing names, and both
 * online adds and validation use it. ZIP depots are not created here. Their task is found by
 * activation id through a temporary task history collector.
 */
package com.vmware.vsphere.client.autodeploy.impl;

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
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.autodeploy.depot.AddOnlineDepotSpec;
import com.vmware.vsphere.client.autodeploy.depot.AddUserDepotSpec;
import com.vmware.vsphere.client.autodeploy.depot.AddZipDepotSpec;
import com.vmware.vsphere.client.autodeploy.depot.DepotCheckUpdateSpec;
import com.vmware.vsphere.client.autodeploy.depot.RemoveDepotSpec;
import com.vmware.vsphere.client.autodeploy.depot.ValidateDepotNameSpec;
import com.vmware.vsphere.client.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.impl.ImageProfilePropertyProvider;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MutationProvider for depots exposed by ImageBuilder APIs.
 *
 */
public class DepotMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(DepotMutationProvider.class);
   /**
    * Resolves an ImageBuilderService per vCenter guid; each public method obtains its DepotManager
    * through this factory.
    */
   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;

   public DepotMutationProvider(ImageBuilderServiceFactory ibServiceFactory) {
      this._imageBuilderServiceFactory = ibServiceFactory;
   }

   /**
    * Add an online depot.
    */
   public OperationResult add(AddOnlineDepotSpec spec) {
      OperationResult result = new OperationResult();
      // The entity is the vCenter root folder and is set before any check, so it is present even
      // when the duplicate-name path returns early.
      result.entity = ManagedObjectUtil.getRootFolder(spec.vcGuid);
      ImageBuilderService imageBuilder = _imageBuilderServiceFactory.getService(spec.vcGuid);
      DepotManager dm = imageBuilder.getDepotManager();

      try {
         // Checked before connecting, so a duplicate name yields an error and no task; e.g. an
         // existing depot "Main" and spec.name "Main" give the localized duplicateDepotError
         // message with "Main" as its argument.
         if (!isDepotNameUnique(spec.name, dm)) {
            String errMsg = ResourceUtil.getString("autodeployservice",
                  "duplicateDepotError.message",
                  new String[]{ spec.name}, ImageProfilePropertyProvider.class.getClassLoader());
            result.error = new Exception(errMsg);
            return result;
         }
         DepotSpec depotSpec = new DepotSpec();
         depotSpec.depotIndexUrl = spec.depotIndexUrl;
         depotSpec.name = spec.name;
         depotSpec.type = DepotSpec.Type.Online;
         // Only the task reference returned by connect is reported; unlike user depots, no depot
         // reference is put in result.result.
         result.task = dm.connect(depotSpec, 0);

      } catch (DuplicateDepot | DatabaseError e) {
         result.error = e;
      }
      return result;
   }

   /**
    * Add a user created depot.
    */
   public OperationResult add(AddUserDepotSpec spec) {
      OperationResult result = new OperationResult();
      ImageBuilderService imageBuilder = _imageBuilderServiceFactory.getService(spec.vcGuid);

      DepotManager dm = imageBuilder.getDepotManager();
      try {
         // createDepot returns the new depot's spec, and its depotIndexUrl plus the guid form the
         // same kind of URI that the remove and apply methods parse back.
         DepotSpec depot = dm.createDepot(spec.name);
         result.result = DepotReferenceUtil.createRef(spec.vcGuid, depot.depotIndexUrl);
         result.entity = ManagedObjectUtil.getRootFolder(spec.vcGuid);

      } catch (DuplicateDepot | DatabaseError e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Returns the task that added the uploaded ZIP depot, found by its activation id.
    */
   public OperationResult add(AddZipDepotSpec spec) {
      OperationResult result = new OperationResult();
      try {
         // Any exception, including InvalidState from the task manager, is reported in
         // result.error; a null task means no matching task was found, which is only logged as a
         // warning.
         result.task = getTaskByActivationId(spec.vcGuid, spec.activationId);
      } catch (Exception e) {
         result.error = e;
      }
      return result;
   }

   /**
    * Check for new software available in an Online depot.
    */
   @type("imagebuilder:Depot")
   public OperationResult apply(URI depot, DepotCheckUpdateSpec spec) {
      OperationResult result = new OperationResult();
      ImageBuilderService imageBuilder = _imageBuilderServiceFactory.getService(
            DepotReferenceUtil.getVcGuid(depot));

      DepotManager dm = imageBuilder.getDepotManager();
      DepotManager.DepotFilterSpec filter = new DepotManager.DepotFilterSpec(
            DepotReferenceUtil.getDepotUrl(depot));

      try {
         // The depot URL taken from the reference is the filter, and the first returned spec is
         // the one updated.
         DepotSpec[] depotSpecs = dm.GetDepots(filter);
         dm.updateDepot(depotSpecs[0]);
      } catch (DatabaseError | NotFound e){
         // Only DatabaseError and NotFound are caught here and reported in result.error.
         result.error = e;
      }

      return result;
   }

   /**
    * Remove an existing depot.
    */
   @type("imagebuilder:Depot")
   public OperationResult remove(URI depot, RemoveDepotSpec spec) {
      final OperationResult result = new OperationResult();
      // Unlike the add methods, the entity here is the depot URI itself, not the vCenter root
      // folder.
      result.entity = depot;
      ImageBuilderService imageBuilder = _imageBuilderServiceFactory.getService(
            DepotReferenceUtil.getVcGuid(depot));
      DepotManager depotManager = imageBuilder.getDepotManager();

      String depotUrl = DepotReferenceUtil.getDepotUrl(depot);
      // Matches by exact depot URL over the configured depots and stops at the first match.
      DepotSpec[] allDepots = depotManager.getConfiguredDepot();
      DepotSpec specForUrl = null;
      for (DepotSpec ds : allDepots) {
         if (depotUrl.equals(ds.depotIndexUrl)) {
            specForUrl = ds;
            break;
         }
      }

      try {
         // A depot that was not found makes checkNotNull throw inside the try, so it is reported
         // and logged like a disconnect failure instead of escaping.
         Preconditions.checkNotNull(specForUrl, "Depot cannot be found. Depot URI=" + depot);
         depotManager.disconnect(specForUrl);
      } catch (Exception e) {
         result.error = e;
         _logger.error(e);
      }

      return result;
   }

   /**
    * Validates whether a new depot's name is unique.
    */
   public ValidationResult validate(ValidateDepotNameSpec spec) {
      final ValidationResult result = new ValidationResult();

      // Starts as true, so if the service lookup or listing throws, the result stays true and the
      // cause is in result.error.
      result.result = true;
      try {
         ImageBuilderService imageBuilder = _imageBuilderServiceFactory.getService(spec.vcServerGuid);
         DepotManager depotManager = imageBuilder.getDepotManager();
         result.result = isDepotNameUnique(spec.depotName, depotManager);
      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Finds the task with the given activation id by means of a task history collector.
    * Returns null if no such task exists.
    */
   private ManagedObjectReference getTaskByActivationId(String vcGuid, String activationId) throws InvalidState {

      final VcService vc = VimSessionUtil.getService(vcGuid);

      final TaskManager vcTaskManager = (TaskManager)vc.getManagedObject(vc.getServiceInstanceContent().taskManager);
      final TaskFilterSpec filterSpec = getFilterSpec(activationId);
      // The collector is filtered by activation id only, so its latest page holds the tasks
      // started under that id.
      final ManagedObjectReference taskCollectorRef = vcTaskManager.createCollector(filterSpec);
      TaskHistoryCollector collector = null;
      ManagedObjectReference depotAdditionTask = null;
      try {
         collector = (TaskHistoryCollector)vc.getManagedObject(taskCollectorRef);
         TaskInfo[] taskSearchResults = collector.getLatestPage();

         if (ArrayUtil.isNullOrEmpty(taskSearchResults)) {
            _logger.warn("No task found for depot creation with activationId " + activationId);
         } else {
            // The first task on the page is taken; if there are several, a warning is logged and
            // the rest are ignored.
            TaskInfo relevantTaskInfo = taskSearchResults[0];
            depotAdditionTask = relevantTaskInfo.task;
            if (taskSearchResults.length > 1) {
               _logger.warn("More than one task for depot creation with activationId " + activationId);
            }
         }
      } finally {
         // Runs in finally so the collector is removed even if getLatestPage throws; if
         // getManagedObject throws, collector is still null and nothing is removed.
         if (collector != null) {
            collector.remove();
         }
      }

      return depotAdditionTask;
   }

   private TaskFilterSpec getFilterSpec(String activationId) {
      TaskFilterSpec filterSpec = new TaskFilterSpec();
      // Only the activation id is set, so the filter puts no limit on task state, entity or time.
      filterSpec.setActivationId(new String[] {activationId});
      return filterSpec;
   }

   /**
    * Validation checks whether the depot name is unique in the context of a single image
    * builder management service.
    */
   private boolean isDepotNameUnique(String depotName, DepotManager depotManager) throws DatabaseError {
      boolean result = true;
      // A null array is treated as no depots, so any name counts as unique.
      DepotSpec[] allDepots = depotManager.GetDepots(null);
      if (allDepots != null) {
         for (DepotSpec depot : allDepots) {
            // Objects.equals makes a null depot name equal to a null requested name, so a null
            // name is not unique if any depot has no name.
            if (Objects.equals(depot.getName(), depotName)) {
               result = false;
               break;
            }
         }
      }
      return result;
   }
}

package com.vmware.vsphere.client.libraryItem.versioning.impl;

import com.vmware.vcenter.vm_template.library_items.CheckOuts;
import com.vmware.vcenter.vm_template.library_items.CheckOutsTypes;
import com.vmware.vcenter.vm_template.library_items.Versions;
import com.vmware.vcenter.vm_template.library_items.VersionsTypes;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.libraryItem.versioning.specs.CheckinVmSpec;
import com.vmware.vsphere.client.libraryItem.versioning.specs.CheckoutTemplateSpec;
import com.vmware.vsphere.client.libraryItem.versioning.specs.DeleteTemplateSpec;
import com.vmware.vsphere.client.libraryItem.versioning.specs.DiscardVmSpec;
import com.vmware.vsphere.client.libraryItem.versioning.specs.RevertSpec;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider that can be used to perform versioning operations.
 */
public class VersioningMutationProvider implements MutationProvider {

   private static Log _logger = LogFactory.getLog(VersioningMutationProvider.class);

   private CheckOuts _checkOutsService;
   private ObjectReferenceService _objectReferenceService;
   private Versions _versionsService;
   /**
    * Set through the setter, not the constructor. constructAsyncCallback passes it as is, so it
    * must be set before any operation runs.
    */
   private VapiTaskMonitor _vapiTaskMonitor;

   /**
    * Mutation provider that can be used to perform versioning operations.
    * 
    * @param checkoutsService
    *           checkouts service
    * @param objectReferenceService
    *           object reference service
    * @param versionsService
    *           versions service
    */
   public VersioningMutationProvider(CheckOuts checkoutsService,
         ObjectReferenceService objectReferenceService, Versions versionsService) {
      _checkOutsService = checkoutsService;
      _objectReferenceService = objectReferenceService;
      _versionsService = versionsService;
   }

   /**
    * Sets the vapiTaskMonitor which can be used to monitor vapi tasks.
    * 
    * @param vapiTaskMonitor
    *           task monitor service.
    */
   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      _vapiTaskMonitor = vapiTaskMonitor;
   }

   /**
    * Checks in a VM as a specified template.
    * 
    * @param vmRef
    *           reference to VM.
    * @param spec
    *           contains all information necessary to perform the operation.
    * 
    * @return result of the operation.
    */
   public OperationResult apply(ManagedObjectReference vmRef, CheckinVmSpec spec) {
      // Errors are returned in result.error rather than thrown, so callers must check it.
      OperationResult result = new OperationResult();

      try {
         // A malformed templateId fails here and lands in the catch with no entity set.
         URI templateUri = new URI(spec.templateId);
         result.entity = templateUri;

         // The node UUID routes the async callback. The id extracted below is what the service
         // receives.
         String nodeUid = VapiUriSchemeUtil.getNodeUuid(templateUri);
         VapiAsyncCallback<String> asyncCallback = constructAsyncCallback(nodeUid);

         CheckOutsTypes.CheckInSpec checkInSpec = new CheckOutsTypes.CheckInSpec();
         checkInSpec.setMessage(spec.note);
         String templateId = VapiUriSchemeUtil.getId(templateUri);

         // The VM reference is converted to a global id using the VM's own server GUID.
         _checkOutsService.checkIn(
               templateId,
               CisIdConverter.toGlobalCisId(vmRef, vmRef.getServerGuid()),
               checkInSpec,
               asyncCallback.getInvocationConfig());

         result.task = asyncCallback.waitForActivationTask();

      } catch (Exception e) {
         result.error = e;

         String vmId = ManagedObjectUtil.morefToString(vmRef);
         _logger.error(
               String.format("Failed to check vm%s to template %s", vmId, spec.templateId), e);
      }

      return result;
   }

   /**
    * Checks out a specified template to a VM.
    * 
    * @param libraryItemUri
    *           library item URI.
    * @param spec
    *           contains all information necessary to perform the operation.
    * 
    * @return result of the operation.
    */
   public OperationResult apply(URI libraryItemUri, CheckoutTemplateSpec spec) {
      OperationResult result = new OperationResult();
      // Set before the try, so the entity is present even when checkout fails.
      result.entity = libraryItemUri;

      try {

         String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
         String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

         VapiAsyncCallback<String> asyncCallback = constructAsyncCallback(libraryItemNodeUuid);

         CheckOutsTypes.CheckOutSpec checkOutSpec = new CheckOutsTypes.CheckOutSpec();
         checkOutSpec.setName(spec.vmName);
         checkOutSpec.setPoweredOn(spec.powerOnVm);

         CheckOutsTypes.PlacementSpec placementSpec = new CheckOutsTypes.PlacementSpec();
         placementSpec.setFolder(spec.folderId);

         // Resolve the reference to determine the type of the selected
         // compute resource
         Object computeResourceRef = _objectReferenceService.getReference(spec.computeResourceId);
         String objectType = _objectReferenceService.getResourceObjectType(computeResourceRef);

         switch (objectType) {
         case "HostSystem":
            placementSpec.setHost(spec.computeResourceId);
            break;
         case "ClusterComputeResource":
            placementSpec.setCluster(spec.computeResourceId);
            break;
         // A vApp is placed through the resource pool field, the same as a plain pool.
         case "VirtualApp":
         case "ResourcePool":
            placementSpec.setResourcePool(spec.computeResourceId);
            break;
         default:
            // An unknown type is only logged. Checkout proceeds with just the folder in the
            // placement.
            _logger.error(String.format("Unsupported compute resource type %s", objectType));
         }

         checkOutSpec.setPlacement(placementSpec);

         _checkOutsService.checkOut(libraryItemId, checkOutSpec, asyncCallback.getInvocationConfig());

         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         result.error = e;
         _logger.error(
               String.format(
                     "Failed to check out template %s to vm %s",
                     libraryItemUri.toString(),
                     spec.vmName),
               e);
      }

      return result;
   }

   /**
    * Reverts a library item to a specified version of itself.
    * 
    * @param templateUri
    *           library item URI.
    * @param spec
    *           contains all information necessary to perform the operation.
    * 
    * @return result of the operation.
    */
   public OperationResult apply(URI templateUri, RevertSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = templateUri;

      try {

         String nodeUid = VapiUriSchemeUtil.getNodeUuid(templateUri);
         VapiAsyncCallback<String> asyncCallback = constructAsyncCallback(nodeUid);
         VersionsTypes.RollbackSpec rollbackSpec = new VersionsTypes.RollbackSpec();
         rollbackSpec.setMessage(spec.note);

         String templateId = VapiUriSchemeUtil.getId(templateUri);
         // The callback is passed both as the result handler and as the source of the invocation
         // config.
         _versionsService.rollback(
               templateId,
               spec.versionId,
               rollbackSpec,
               asyncCallback,
               asyncCallback.getInvocationConfig());

         result.task = asyncCallback.waitForActivationTask();
         // Set only when the rollback task activates without an exception.
         result.result = templateUri;
      } catch (Exception e) {
         result.error = e;
         _logger.error(
               String.format("Failed to revert template to version %s", spec.versionId),
               e);
      }

      return result;
   }

   /**
    * Deletes a specified version of library item.
    * 
    * @param templateUri
    *           library item URI.
    * @param spec
    *           contains all information necessary to perform the operation.
    * 
    * @return result of the operation.
    */
   public OperationResult remove(URI templateUri, DeleteTemplateSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = templateUri;

      try {
         String templateId = VapiUriSchemeUtil.getId(templateUri);
         String nodeUid = VapiUriSchemeUtil.getNodeUuid(templateUri);
         VapiAsyncCallback<Void> asyncCallback = constructAsyncCallback(nodeUid);
         // Deletes the given version of the item, not the whole library item.
         _versionsService.delete(
               templateId,
               spec.versionId,
               asyncCallback,
               asyncCallback.getInvocationConfig());

         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         result.error = e;
         _logger.error(
               String.format("Failed to delete template with version %s", spec.versionId),
               e);
      }

      return result;
   }

   /**
    * Discards changes and removes VM from the checked out list.
    * 
    * @param mor
    *           reference to VM.
    * @param spec
    *           contains all information necessary to perform the operation.
    * 
    * @return result of the operation.
    */
   public OperationResult remove(ManagedObjectReference mor, DiscardVmSpec spec) {
      OperationResult result = new OperationResult();
      try {
         // The global VM id is built before the URI is parsed, so a failure here leaves the entity
         // unset.
         String vmId = CisIdConverter.toGlobalCisId(mor, mor.getServerGuid());

         URI templateUri = new URI(spec.templateId);
         result.entity = templateUri;

         String nodeUid = VapiUriSchemeUtil.getNodeUuid(templateUri);
         VapiAsyncCallback<Void> asyncCallback = constructAsyncCallback(nodeUid);
         String templateId = VapiUriSchemeUtil.getId(templateUri);
         // Deletes the checkout of this VM from this template.
         _checkOutsService.delete(templateId, vmId, asyncCallback.getInvocationConfig());

         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         result.error = e;
         _logger.error(
               String.format("Failed to discard VM %s", ManagedObjectUtil.morefToString(mor)));
      }

      return result;
   }

   /**
    * Builds a new callback for each operation, bound to the shared task monitor and the node UUID
    * from the item URI. T follows the call: String for check-in and check-out, Void for deletes.
    */
   protected <T> VapiAsyncCallback<T> constructAsyncCallback(String nodeUid) {
      VapiAsyncCallback<T> asyncCallback = new VapiAsyncCallback<>(_vapiTaskMonitor, nodeUid);
      return asyncCallback;
   }
}

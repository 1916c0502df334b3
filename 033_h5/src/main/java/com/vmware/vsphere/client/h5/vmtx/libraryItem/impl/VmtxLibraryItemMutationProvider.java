/*
 * Turns client-side spec objects into vCenter VM template library-item calls. apply clones a
 * virtual machine into a VMTX item in a content library, and add deploys a new virtual machine
 * from an existing VMTX item. Both methods take a node UUID from the target URI and start the
 * backend call asynchronously through a VapiAsyncCallback built with the shared task monitor. Each
 * returns an OperationResult whose entity is that URI. Failures raised while starting the call are
 * logged and converted into result.error instead of being thrown. The task monitor is injected
 * through a setter, so it must be set before either method runs.
 */
package com.vmware.vsphere.client.h5.vmtx.libraryItem.impl;

import com.vmware.vcenter.vm_template.LibraryItems;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.h5.vmtx.libraryItem.specs.CreateVmtxLibraryItemSpec;
import com.vmware.vsphere.client.h5.vmtx.libraryItem.specs.DeployVmtxLibraryItemSpec;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmtxLibraryItemMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(VmtxLibraryItemMutationProvider.class);

   private final LibraryItems _vmtxLibraryItemService;
   /**
    * Not final and not set by the constructor; apply and add pass whatever it holds when they
    * build their callbacks, so setVapiTaskMonitor has to be called first.
    */
   private VapiTaskMonitor _vapiTaskMonitor;

   public VmtxLibraryItemMutationProvider(LibraryItems vmtxLibraryItemService) {
      Validate.notNull(vmtxLibraryItemService, "vmtxLibraryItemService");
      this._vmtxLibraryItemService = vmtxLibraryItemService;
   }

   /**
    * Perform cloning of VM to VMTX template.
    * 
    * @param objRef The VM mor reference.
    * @param spec The VMTX creation spec.
    * @return The result of VM cloning.
    */
   @type(VM_TYPE)
   public OperationResult apply(ManagedObjectReference objRef, CreateVmtxLibraryItemSpec spec) {
      OperationResult result = new OperationResult();

      // These checks run only when the JVM has assertions enabled; otherwise a null spec fails
      // with a NullPointerException just below, outside the try block, so it propagates to the
      // caller instead of landing in result.error.
      assert objRef != null;
      assert spec != null;
      assert spec.contentLibrary != null;

      URI clUri = spec.contentLibrary;
      // The entity is set before the backend call, so the library URI is present in the result
      // even when an error is recorded.
      result.entity = clUri;

      // create target vmtx spec
      LibraryItemsTypes.CreateSpec createSpec = getVmtxLibraryCreateSpec(objRef, spec);

      try {
         // The node UUID from the library URI is handed to the callback together with the task
         // monitor.
         String nodeUuid = VapiUriSchemeUtil.getNodeUuid(clUri);

         // invoke create vmtx library item backend operation
         VapiAsyncCallback<String> asyncCallback = new VapiAsyncCallback<String>(_vapiTaskMonitor, nodeUuid);

         // Returns without waiting for the create to finish; the String result arrives later
         // through the callback, not through the returned OperationResult.
         _vmtxLibraryItemService.create(createSpec, asyncCallback, asyncCallback.getInvocationConfig());

         _logger.info("Create clone VM task: " + ObjectUtil.prettyPrint(result.task));

      } catch (Exception exception) {
         _logger.error("Could not clone VMTX template. spec =  " + ObjectUtil.prettyPrint(spec), exception);

         result.error = ErrorTransformUtil.convertError(exception);
      }

      return result;
   }

   /**
    * Deploys a virtual machine from the specified VMTX library item.
    *
    * @param deploymentSpecInput The deployment spec.
    *
    * @return The result of the deploy operation.
    */
   public OperationResult add(DeployVmtxLibraryItemSpec deploymentSpecInput) {
      final OperationResult result = new OperationResult();

      // These lines run outside the try block, so a null input or a URI that cannot be parsed
      // throws to the caller rather than being reported in result.error.
      URI libraryItemUri = deploymentSpecInput.libraryItemUri;
      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String nodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      // Populate the deploy spec
      final LibraryItemsTypes.DeploySpec deploymentSpec = new LibraryItemsTypes.DeploySpec();

      // The anonymous subclass keeps the base error handling, then also logs the populated spec
      // and writes the converted error into the same result object that add returns;
      // deploymentSpec and result are final so they can be captured here.
      VapiAsyncCallback<String> asyncCallback = new VapiAsyncCallback<String>(_vapiTaskMonitor,
            nodeUuid) {

         @Override
         public void onError(RuntimeException error) {
            super.onError(error);
            _logger.error("Invocation error during a deploy of a content library item. \n" +
                  "Spec: \n" +ObjectUtil.prettyPrint(deploymentSpec) , error);
            result.error = ErrorTransformUtil.convertError(error);
         }
      };

      result.entity = libraryItemUri;

      try {

         // Each input field is copied as is, including nulls; powerOn is a primitive boolean, so
         // an input that never set it passes false.
         deploymentSpec.setName(deploymentSpecInput.name);
         deploymentSpec.setDescription(deploymentSpecInput.description);
         deploymentSpec.setPlacement(deploymentSpecInput.placementSpec);
         deploymentSpec.setDiskStorage(deploymentSpecInput.diskStorage);
         deploymentSpec.setVmHomeStorage(deploymentSpecInput.vmHomeStorage);
         deploymentSpec.setDiskStorageOverrides(deploymentSpecInput.diskStorageOverrides);
         deploymentSpec.setPoweredOn(deploymentSpecInput.powerOn);
         deploymentSpec.setGuestCustomization(deploymentSpecInput.guestCustomizationSpec);
         deploymentSpec.setHardwareCustomization(deploymentSpecInput.hardwareCustomization);

         _logger.debug("Deploy VMTX library item spec: " + deploymentSpec);

         _vmtxLibraryItemService.deploy(
               libraryItemId,
               deploymentSpec,
               asyncCallback,
               asyncCallback.getInvocationConfig());

      } catch (Exception ex) {
         // Only errors thrown while starting the deploy reach here; errors delivered later go
         // through the callback's onError above.
         _logger.error("Error deploying content library item.\n"
               + "Spec: \n" + ObjectUtil.prettyPrint(deploymentSpec), ex);
         result.error = ErrorTransformUtil.convertError(ex);
      }

      return result;
   }

   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      this._vapiTaskMonitor = vapiTaskMonitor;
   }

   /**
    * Storage fields are copied directly from the client spec, and the content library URI is
    * reduced to its id.
    */
   private LibraryItemsTypes.CreateSpec getVmtxLibraryCreateSpec(
         ManagedObjectReference objRef,
         CreateVmtxLibraryItemSpec spec) {
      LibraryItemsTypes.CreateSpec createSpec = new LibraryItemsTypes.CreateSpec();

      // source VM
      String sourceVm = CisIdConverter.toGlobalCisId(objRef,objRef.getServerGuid());
      createSpec.setSourceVm(sourceVm);

      // name
      createSpec.setName(spec.name);

      // description
      createSpec.setDescription(spec.description);

      // vm home storage spec
      createSpec.setVmHomeStorage(spec.vmHomeStorage);

      // disk storage spec
      createSpec.setDiskStorage(spec.diskStorage);

      // disk storage overrides
      createSpec.setDiskStorageOverrides(spec.diskStorageOverrides);

      // placement spec
      LibraryItemsTypes.CreatePlacementSpec placement = new LibraryItemsTypes.CreatePlacementSpec();
      // Folder is always set, even when null. Only one of host, cluster or resource pool is
      // placed, in that order of preference. For example, with both host and cluster filled in,
      // only the host is sent and the cluster is dropped.
      placement.setFolder(spec.folder);
      if (spec.host != null) {
         placement.setHost(spec.host);
      } else if (spec.cluster != null) {
         placement.setCluster(spec.cluster);
      } else if (spec.resourcePool != null) {
         placement.setResourcePool(spec.resourcePool);
      }

      createSpec.setPlacement(placement);

      // library id
      String library = VapiUriSchemeUtil.getId(spec.contentLibrary);
      createSpec.setLibrary(library);

      return createSpec;
   }

   private static final String VM_TYPE = "VirtualMachine";
}

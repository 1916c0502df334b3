/*
 * Adds a virtual machine or vApp to a content library by starting an OVF export session whose
 * target is the library. apply reports back an existing library item if one is given, and
 * otherwise the library. When an item is given, apply first updates that item's name and
 * description. It then converts the source reference to a global id, builds the create spec and
 * calls ExportSession.create with an asynchronous callback, then waits for the activation task.
 * Errors from session creation are converted and returned in the OperationResult rather than
 * thrown.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.vcenter.ovf.ExportSession;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.provisioning.spec.AddToLibrarySpec;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation Provider for content library operations of provisioning plugin.
 * Adds a VM/vApp or its files as library item to a content library.
 */
public class ProvisioningContentLibraryMutationProvider implements MutationProvider {
   private final static Log _logger =
         LogFactory.getLog(ProvisioningContentLibraryMutationProvider.class);

   private static final long DOWNLOAD_SESSION_READY_TIMEOUT = 60000;
   private static final long EXPORT_SESSION_STATE_POLL_INTERVAL = 2000;

   private final ExportSession _exportSession;
   private final Item _libraryItemService;
   /**
    * Set after construction through setVapiTaskMonitor, and handed to each VapiAsyncCallback
    * created in apply and editLibraryItemDetails.
    */
   private VapiTaskMonitor _vapiTaskMonitor;

   public ProvisioningContentLibraryMutationProvider(ExportSession exportSession, Item libraryItemService) {
      _exportSession = exportSession;
      _libraryItemService = libraryItemService;
   }

   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      _vapiTaskMonitor = vapiTaskMonitor;
   }

   public OperationResult apply(ManagedObjectReference objRef,
         AddToLibrarySpec spec) {
      OperationResult result = new OperationResult();

      // These preconditions are checked only when JVM assertions are enabled; otherwise invalid
      // input goes on to the calls below.
      assert (objRef != null);
      assert (spec != null);
      assert (spec.contentLibrary != null);
      assert (ManagedObjectUtil.isOfType(objRef, VirtualMachine.class) ||
              ManagedObjectUtil.isOfType(objRef, VirtualApp.class));

      String libraryNodeUuid;
      // With no library item URI, the library itself is reported as the entity; otherwise the item
      // is. The node uuid given to the async callback comes from the same URI.
      if (isUriEmpty(spec.libraryItem)) {
         result.entity = spec.contentLibrary;
         libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(spec.contentLibrary);
      } else {
         result.entity = spec.libraryItem;
         libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(spec.libraryItem);

         // An existing library item is targeted, so its details are
         // edited here before the export is started.
         editLibraryItemDetails(spec);
      }

      ExportSessionTypes.SourceInfo sourceInfo = new ExportSessionTypes.SourceInfo();

      // Global id of the source object
      String objId = CisIdConverter.toGlobalCisId(objRef,
            objRef.getServerGuid());

      // Only a VirtualMachine reference sets the vm id; any other reference, which the assertions
      // above limit to vApps, sets the vApp id.
      Boolean isVmReference = ManagedObjectUtil.isOfType(objRef,
            VirtualMachine.class);
      if (isVmReference) {
         sourceInfo.setVmId(objId);
      } else {
         sourceInfo.setVappId(objId);
      }

      // Parameters of the export session targeting the content library
      ExportSessionTypes.CreateSpec exportParameters = createAddToLibraryExportParamsSpec(spec);

      try {
         // The callback supplies the activation id used as client token, the invocation config,
         // and the wait for the activation task.
         VapiAsyncCallback<String> asyncCallback = new VapiAsyncCallback<String>
               (_vapiTaskMonitor, libraryNodeUuid);
         _logger.info(String.format(
               "Initiating export session for object: %s. Client token: %s",
               objId, asyncCallback.getActivationId()));

         _exportSession.create(asyncCallback.getActivationId(), sourceInfo,
               exportParameters, asyncCallback,
               asyncCallback.getInvocationConfig());

         // Waits for the activation task of the export session
         result.task = asyncCallback.waitForActivationTask();

         _logger.info("Create export session task: "
               + ObjectUtil.prettyPrint(result.task));
      } catch (Exception e) {
         _logger.error("Could not create export session. spec =  "
               + ObjectUtil.prettyPrint(spec), e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      return result;
   }

   /**
    * Updates only the name and description of the existing item named by spec.libraryItem, then
    * waits for the update's activation task.
    */
   private void editLibraryItemDetails(AddToLibrarySpec spec) {
      String libraryItemId = VapiUriSchemeUtil.getId(spec.libraryItem);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(spec.libraryItem);

      ItemModel libraryItem = new ItemModel();
      // An empty name leaves the name unset in the model, while an empty but non-null description
      // is still applied.
      if (StringUtils.isNotEmpty(spec.name)) {
         libraryItem.setName(spec.name);
      }
      if (spec.description != null) {
         libraryItem.setDescription(spec.description);
      }

      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>
            (_vapiTaskMonitor, libraryItemNodeUuid);
      _logger.info("Initiating update library item. Client token: "
            + asyncCallback.getActivationId());

      try {
         _libraryItemService.update(libraryItemId, libraryItem, asyncCallback, asyncCallback.getInvocationConfig());
         asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Edit library item operation failed", e);
      }
   }

   /**
    * Both library and item ids are set when both URIs are present, and the name and description
    * are copied even when null.
    */
   private ExportSessionTypes.CreateSpec createAddToLibraryExportParamsSpec(
         AddToLibrarySpec spec) {
      ExportSessionTypes.CreateSpec createItemSpec = new ExportSessionTypes.CreateSpec();
      if (!isUriEmpty(spec.contentLibrary)) {
         createItemSpec.setContentLibrary(VapiUriSchemeUtil.getId(spec.contentLibrary));
      }
      if (!isUriEmpty(spec.libraryItem)) {
         createItemSpec.setContentLibraryItem(VapiUriSchemeUtil.getId(spec.libraryItem));
      }
      createItemSpec.setName(spec.name);
      createItemSpec.setDescription(spec.description);
      createItemSpec.setTargetType(ExportSessionTypes.TargetType.CONTENT_LIBRARY_TARGET);
      List<String> exportFlags = new ArrayList<String>();
      // A null or empty flag array becomes an empty list rather than null. For example, an array
      // of two flags becomes a two-element list backed by that array.
      if (spec.exportFlags != null && spec.exportFlags.length > 0) {
         exportFlags = Arrays.asList(spec.exportFlags);
      }
      createItemSpec.setExportFlags(exportFlags);

      return createItemSpec;
   }

   /**
    * Treats null and a URI whose string form is empty the same way.
    */
   private boolean isUriEmpty(URI uri) {
      return uri == null || uri.toString().length() == 0;
   }
}

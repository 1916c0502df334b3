/*
 * Turns client requests on content library items (copy, delete, sync, evict, edit, import with
 * upload, publish, adding trusted certificates) into calls on the content library services, and
 * reports each outcome as an OperationResult. It also answers validation requests: whether item
 * names are unique, and what a probe of an upload URL returns. Every item mutation follows one
 * path. A null or empty item URI gets a localized error. Otherwise the URI is split into an item
 * id and a node uuid, and a VapiAsyncCallback is bound to the shared task monitor and that node.
 * The service is called asynchronously, the method blocks on waitForActivationTask to get the task
 * to track, and any exception becomes result.error. The monitor given to setVapiTaskMonitor is
 * handed to every callback, so callbacks built before it is set receive null.
 */
package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.content.TrustedCertificates;
import com.vmware.content.TrustedCertificatesTypes;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.ItemTypes;
import com.vmware.content.library.SubscribedItem;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.content.library.item.updatesession.File;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.library.util.LibraryUtil;
import com.vmware.vsphere.client.libraryItem.specs.CertificateSpec;
import com.vmware.vsphere.client.libraryItem.specs.CopyLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.DeleteLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.EditLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.EvictLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.LibraryItemNameValidatorSpec;
import com.vmware.vsphere.client.libraryItem.specs.LibraryItemUrlValidatorSpec;
import com.vmware.vsphere.client.libraryItem.specs.PublishLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.specs.SyncLibraryItemSpec;
import com.vmware.vsphere.client.libraryItem.util.LibraryItemUtil;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link MutationProvider} for Library Items.
 */
public class LibraryItemMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(LibraryItemMutationProvider.class);

   /**
    * Relation from a library to its items. The name-uniqueness query uses it to keep only items
    * reached from the given library.
    */
   private static final String LIBRARY_ITEMS_PROP = "com.vmware.content.LibraryModel/libraryItem";
   /**
    * Item name property. The uniqueness query filters on it and also asks for it back.
    */
   private static final String LIBRARY_ITEM_NAME_PROP = "com.vmware.content.library.ItemModel/name";

   /**
    * The constructor sets these services once and checks that each is non-null; every later method
    * relies on them without checking again.
    */
   private final Item _libraryItemService;
   private final SubscribedItem _subscribedLibraryItemService;
   private final DataService _dataService;
   private final UpdateSession _updateSession;
   private final File _updateSessionFile;
   private final TrustedCertificates _trustedRootsService;
   /**
    * Not final and not set by the constructor; it stays null until setVapiTaskMonitor is called.
    */
   private VapiTaskMonitor _vapiTaskMonitor;

   public LibraryItemMutationProvider(Item libraryItemService,
         SubscribedItem subscribedLibraryItemService,
         DataService dataService,
         UpdateSession updateSession,
         File updateSessionFile,
         TrustedCertificates trustedRootsService) {
      // Validate.notNull throws NullPointerException with the given name as message, so the
      // provider can never be built with a missing service.
      Validate.notNull(libraryItemService, "libraryItemService");
      Validate.notNull(subscribedLibraryItemService,
            "subscribedLibraryItemService");
      Validate.notNull(dataService, "dataService");
      Validate.notNull(updateSession, "updateSession");
      Validate.notNull(updateSessionFile, "updateSessionFile");
      Validate.notNull(trustedRootsService, "trustedRootsService");

      _libraryItemService = libraryItemService;
      _subscribedLibraryItemService = subscribedLibraryItemService;
      _dataService = dataService;
      _updateSession = updateSession;
      _updateSessionFile = updateSessionFile;
      _trustedRootsService = trustedRootsService;
   }

   /**
    * Supplies the monitor that every VapiAsyncCallback created afterwards receives; callbacks
    * already created keep the value they were given.
    */
   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      this._vapiTaskMonitor = vapiTaskMonitor;
   }

   /**
    * Copies the source item into the selected library under the name and description from the
    * spec, and returns the copy's task or an error. Only the source URI is checked here; the
    * target library URI is used as given.
    */
   public OperationResult add(CopyLibraryItemSpec copySpec) {
      OperationResult result = new OperationResult();

      // A missing source URI returns at once with a localized error and no service call.
      if (copySpec.sourceLibraryItemUri == null) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      // The token is created here rather than inside the callback so that copy and the callback
      // carry the same token, tying the service call to the task the callback waits for.
      String cloneLibraryItemToken = VapiUtil.newClientToken();

      ItemModel item = new ItemModel();
      item.setName(copySpec.itemName);
      item.setDescription(copySpec.itemDescription);
      URI libraryUri = copySpec.selectedLibraryUri;
      String libraryId = VapiUriSchemeUtil.getId(libraryUri);
      // The node uuid comes from the destination library, so the callback and its invocation
      // config address the node that holds the target library.
      String destinationLibraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
      item.setLibraryId(libraryId);

      // Get the identifier of the source library item
      String sourceLibraryItemId = VapiUriSchemeUtil.getId(copySpec.sourceLibraryItemUri);

      VapiAsyncCallback<String> asyncCallback = new VapiAsyncCallback<String>(
            cloneLibraryItemToken, _vapiTaskMonitor, destinationLibraryNodeUuid);

      try {
         _libraryItemService.copy(cloneLibraryItemToken, sourceLibraryItemId,
               item, asyncCallback, asyncCallback.getInvocationConfig());
         // Blocks until the service reports its activation, then stores the task for progress
         // tracking; an exception from copy or from waiting skips this and lands in the catch.
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception ex) {
         // The whole spec is pretty-printed into the log to show which copy failed.
         _logger.error("Error copying content library item.\nSpec: \n" + ObjectUtil.prettyPrint(copySpec), ex);
         result.error = ErrorTransformUtil.convertError(ex);
      }

      return result;
   }

   /**
    * Deletes one library item. The spec is not read; only the URI drives the call.
    */
   public OperationResult remove(URI libraryItemUri,
         DeleteLibraryItemSpec removeSpec) {
      OperationResult result = new OperationResult();
      // The entity is set before validation, so even the early error result names the item it
      // concerns.
      result.entity = libraryItemUri;

      if (LibraryItemUtil.isNullOrEmpty(libraryItemUri)) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      // Here the callback makes its own activation id instead of taking a token, and that id is
      // logged to correlate the log with the task.
      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>(_vapiTaskMonitor, libraryItemNodeUuid);

      _logger.info("Initiating delete library item. Client token: "
            + asyncCallback.getActivationId());

      try {
         _libraryItemService.delete(libraryItemId, asyncCallback,
               asyncCallback.getInvocationConfig());

         // wait for the provider operation to complete and initiate the
         // tracking of the resulting task in the progress dialog
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Library item delete operation failed", e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      return result;
   }

   /**
    * Synchronizes a subscribed item. The boolean argument to sync is always true, while whether
    * optional files are synced comes from the spec.
    */
   public OperationResult apply(URI libraryItemUri, SyncLibraryItemSpec syncSpec) {
      OperationResult result = new OperationResult();
      result.entity = libraryItemUri;

      if (LibraryItemUtil.isNullOrEmpty(libraryItemUri)) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>(_vapiTaskMonitor, libraryItemNodeUuid);

      _logger.info("Initiating sync library item. Client token: "
            + asyncCallback.getActivationId());

      try {
         _subscribedLibraryItemService.sync(libraryItemId, true,
               syncSpec.syncOptionalFiles, asyncCallback,
               asyncCallback.getInvocationConfig());

         // wait for the provider operation to complete and initiate the
         // tracking of the resulting task in the progress dialog
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Sync library item operation failed", e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      return result;
   }

   /**
    * Evicts the cached content of a subscribed item. The spec's fields are not read; its type only
    * selects this overload of apply.
    */
   public OperationResult apply(URI libraryItemUri, EvictLibraryItemSpec syncSpec) {
      OperationResult result = new OperationResult();
      result.entity = libraryItemUri;

      if (LibraryItemUtil.isNullOrEmpty(libraryItemUri)) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>(_vapiTaskMonitor, libraryItemNodeUuid);

      _logger.info("Initiating evict on library item content. Client token: "
            + asyncCallback.getActivationId());

      try {
         _subscribedLibraryItemService.evict(libraryItemId, asyncCallback,
               asyncCallback.getInvocationConfig());

         // wait for the provider operation to complete and initiate the
         // tracking of the resulting task in the progress dialog
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Evict library item operation failed", e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      return result;
   }

   /**
    * Updates name and/or description through a partial ItemModel. Fields left unset are not sent,
    * so they keep their current values.
    */
   public OperationResult apply(URI libraryItemUri, EditLibraryItemSpec editSpec) {
      OperationResult result = new OperationResult();
      result.entity = libraryItemUri;

      if (LibraryItemUtil.isNullOrEmpty(libraryItemUri)) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      ItemModel libraryItem = new ItemModel();

      // A null or empty name is not sent, so the item keeps its name; for example, "" leaves it
      // unchanged, while "vm1" renames it.
      if (StringUtils.isNotEmpty(editSpec.itemName)) {
         libraryItem.setName(editSpec.itemName);
      }
      // Only null skips the description. An empty string is sent, so a description can be cleared.
      if (editSpec.itemDescription != null) {
         libraryItem.setDescription(editSpec.itemDescription);
      }

      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>(_vapiTaskMonitor, libraryItemNodeUuid);

      _logger.info("Initiating update library item. Client token: "
            + asyncCallback.getActivationId());

      try {
         _libraryItemService.update(libraryItemId, libraryItem, asyncCallback,
               asyncCallback.getInvocationConfig());

         // wait for the provider operation to complete and initiate the
         // tracking of the resulting task in the progress dialog
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Edit library item operation failed", e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      return result;
   }

   /**
    * Applies the same partial name and description update as an edit, then starts uploading the
    * import contents through the update session services.
    */
   public OperationResult apply(URI libraryItemUri, ImportLibraryItemSpec importSpec) {
      OperationResult result = new OperationResult();
      result.entity = libraryItemUri;

      if (LibraryItemUtil.isNullOrEmpty(libraryItemUri)) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      ItemModel libraryItem = new ItemModel();

      // As in an edit, an empty name keeps the current one and a non-null description, even an
      // empty one, is sent.
      if (StringUtils.isNotEmpty(importSpec.itemName)) {
         libraryItem.setName(importSpec.itemName);
      }
      if (importSpec.itemDescription != null) {
         libraryItem.setDescription(importSpec.itemDescription);
      }

      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>(_vapiTaskMonitor, libraryItemNodeUuid);

      _logger.info("Initiating update library item. Client token: "
            + asyncCallback.getActivationId());

      try {
         _libraryItemService.update(libraryItemId, libraryItem, asyncCallback,
               asyncCallback.getInvocationConfig());

         // wait for the provider operation to complete and initiate the
         // tracking of the resulting task in the progress dialog
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Edit library item operation failed", e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      // Runs whether or not the update succeeded; the helper gets the result as it stands,
      // possibly carrying an error, and its return value replaces the result.
      result = LibraryItemUtil.triggerUploadContentsUpdate(importSpec,
            libraryItemId, result, _libraryItemService, _updateSession, _updateSessionFile,
            _vapiTaskMonitor);

      return result;
   }

   /**
    * Publishes an item to chosen subscriptions. Each subscription URI is reduced to its id and
    * wrapped in a DestinationSpec; the boolean argument to publish is always true.
    */
   public OperationResult apply(URI libraryItemUri, PublishLibraryItemSpec publishSpec) {
      OperationResult result = new OperationResult();
      result.entity = libraryItemUri;

      if (LibraryItemUtil.isNullOrEmpty(libraryItemUri)) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noLibraryItemURI");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      String libraryItemId = VapiUriSchemeUtil.getId(libraryItemUri);
      String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);

      List<ItemTypes.DestinationSpec> subscriptions =
            new ArrayList<ItemTypes.DestinationSpec>();
      // Order follows the spec's array; an empty array yields an empty destination list.
      for (URI subscription : publishSpec.subscriptions) {
         subscriptions.add(new ItemTypes.DestinationSpec.Builder(VapiUriSchemeUtil
               .getId(subscription)).build());
      }

      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<Void>(_vapiTaskMonitor, libraryItemNodeUuid);

      _logger.info("Initiating publish library item. Client token: "
            + asyncCallback.getActivationId());

      try {
         _libraryItemService.publish(libraryItemId, true, subscriptions, asyncCallback,
               asyncCallback.getInvocationConfig());

         // wait for the provider operation to complete and initiate the
         // tracking of the resulting task in the progress dialog
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         _logger.error("Publish library item operation failed", e);
         result.error = ErrorTransformUtil.convertError(e);
      }

      return result;
   }

   /**
    * Checks names for items not yet created (import or clone). The null URI makes any existing
    * item with the name count as a conflict.
    */
   public ValidationResult validate(final LibraryItemNameValidatorSpec spec) {
      return validateItemNameInternal(null, spec);
   }

   /**
    * Checks names for an existing item being renamed; the item itself is excluded from conflicts.
    */
   public ValidationResult validate(final URI libraryItemUri,
         final LibraryItemNameValidatorSpec spec) {
      return validateItemNameInternal(libraryItemUri, spec);
   }

   /**
    * Probes a source URL for an upload and returns the service's ProbeResult as the validation
    * result. The initial true is always replaced, either by the probe result or by an error
    * result.
    */
   public ValidationResult validate(final URI libraryItemUri,
         final LibraryItemUrlValidatorSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = libraryItemUri;
      validationResult.result = true;

      try {
         // A malformed URL throws URISyntaxException here and is reported as UNKNOWN_ERROR like
         // any other failure.
         URI uri = new URI(spec.url);
         TransferEndpoint ep = new TransferEndpoint();
         ep.setUri(uri);

         String libraryItemNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);
         // Targets the item's node when its URI carries a node uuid; otherwise the probe runs
         // against the local SSO domain.
         InvocationConfig invConfig = StringUtils.isNotEmpty(libraryItemNodeUuid) ?
               VapiUtil.newInvocationConfig(libraryItemNodeUuid) : VapiUtil.newInvocationConfig(SsoDomainHelper.getLocal());

         FileTypes.ProbeResult result = _updateSessionFile.probe(ep, invConfig);
         validationResult.result = result;
      } catch (Exception e) {
         // Failures produce a ProbeResult with status UNKNOWN_ERROR rather than setting
         // validationResult.error, so callers always get a ProbeResult.
         FileTypes.ProbeResult probeResult = new FileTypes.ProbeResult();
         probeResult.setStatus(FileTypes.ProbeResult.Status.UNKNOWN_ERROR);
         validationResult.result = probeResult;
         _logger.error("probe url failed for url: " + spec.url, e);
      }

      return validationResult;
   }

   /**
    * Adds each certificate of the chain to the Content Library trust store with its own create
    * call. It stops at the first failure; certificates added before it stay added. An empty chain
    * returns a result with no error and no calls.
    */
   public OperationResult add(final CertificateSpec certificateSpec) {
      OperationResult result = new OperationResult();

      // Only a null chain is rejected; empty entries inside the chain are passed to the service as
      // given.
      if (certificateSpec.certChain == null) {
         String errMsg = LibraryItemUtil.getLocalizedString("error.noCertificate");
         _logger.error(errMsg);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }

      for (int i = 0; i < certificateSpec.certChain.length; i++) {
         TrustedCertificatesTypes.CreateSpec createSpec = new TrustedCertificatesTypes.CreateSpec();
         createSpec.setCertText(certificateSpec.certChain[i]);

         try {
            // Trust store calls always target the local SSO domain, not a node taken from a URI.
            InvocationConfig invConfig = VapiUtil.newInvocationConfig(SsoDomainHelper.getLocal());
            _trustedRootsService.create(createSpec, invConfig);
         } catch (Exception ex) {
            _logger.error("Error adding certificate to Content Library trust store");
            result.error = ErrorTransformUtil.convertError(ex);
            break;
         }
      }

      return result;
   }

   /**
    * Returns true unless some name in the spec already exists in the library, and stops at the
    * first conflict. For example, with names ["a","b"] where only "b" is taken, "a" passes and "b"
    * sets false.
    */
   private ValidationResult validateItemNameInternal(final URI libraryItemUri,
         final LibraryItemNameValidatorSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = libraryItemUri;
      validationResult.result = true;
      // Exceptions, including the blank-name IllegalArgumentException, are stored as a method
      // fault in error while result keeps the value it had reached, true or false.
      try {
         for (int i = 0; i < spec.libraryItemNames.length; i++) {
            if (!isItemNameUnique(libraryItemUri, spec.libraryItemNames[i], spec.libraryUri)) {
               validationResult.result = false;
               break;
            }
         }
      } catch (Exception e) {
         _logger.error("Error when validating library item name uniqueness", e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }

      return validationResult;
   }

   /**
    * Finds the library item with specified name in the specified content
    * library.
    *
    * @param libraryItemUri
    *           Uri of the library item being validated. Can be <code>null</code>
    *           when validating library item name during import or clone
    * @param itemName
    *           the name of the item that should be validated for uniqueness
    * @param libraryUri
    *           the URI of library in which the check for uniqueness of the
    *           item's name is done
    * @return true if library item name is unique else false
    * @throws Exception
    */
   private Boolean isItemNameUnique(URI libraryItemUri, String itemName, URI libraryUri)
         throws Exception {
      // Stays true unless the query result shows a conflict.
      Boolean isNameUnique = true;

      // Trimming means "  web " is checked as "web". A null, empty or whitespace-only name throws
      // before any query.
      String libraryItemName = StringUtils.trim(itemName);
      if (StringUtils.isEmpty(libraryItemName)) {
         // this exception is handled by the caller of this method and returned
         // as a value of ValidationResult object
         throw new IllegalArgumentException(LibraryUtil.getLocalizedString("error.noLibraryItemName"));
      }

      PropertyConstraint libraryItemNameConstraint =
            QueryUtil.createPropertyConstraint(Item.class.getName(),
                  LIBRARY_ITEM_NAME_PROP, Comparator.EQUALS, libraryItemName);

      // Matches items linked to the library identified by libraryUri through the library-to-item
      // relation.
      RelationalConstraint libraryItemLibraryConstraint = QueryUtil
            .createRelationalConstraint(
                  LIBRARY_ITEMS_PROP,
                  QueryUtil.createObjectIdentityConstraint(libraryUri),
                  true,
                  Item.class.getName());

      // AND joins both constraints, so only items with this exact name inside this one library are
      // returned.
      CompositeConstraint compositeConstraint =
            QueryUtil.createCompositeConstraint(new Constraint[] {
                  libraryItemNameConstraint, libraryItemLibraryConstraint}, Conjoiner.AND);

      QuerySpec qs =
            QueryUtil.buildQuerySpec(compositeConstraint,
                  new String[] { LIBRARY_ITEM_NAME_PROP });

      // The query goes to the data service; only the item identities in resourceObject matter for
      // the decision below.
      ResultSet resultSet = QueryUtil.getData(_dataService, qs);

      // No library item passed, we are validating the name during library
      // item import or creating new library
      if (libraryItemUri == null) {
         // For a new item, any match means the name is taken: zero results gives true, one or more
         // gives false.
         isNameUnique = (resultSet.items.length == 0);
      }
      else if (resultSet.items.length > 0) {
         // check if there is some other item with the same name, other than the
         // item being renamed

         // if the uri of the library item found is different than the one being
         // validated, the names are not unique - return false
         for (ResultItem item : resultSet.items) {
            // Each match is an item URI. A match equal to the item being renamed is ignored, so
            // keeping the current name validates as unique. A match on any other item makes it
            // false.
            URI libraryItem = (URI) item.resourceObject;
            if (!libraryItem.equals(libraryItemUri)) {
               isNameUnique = false;
               break;
            }
         }
      }

      return isNameUnique;
   }
}

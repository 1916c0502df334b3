package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.TagService;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.tagging.TagAttachSpec;
import com.vmware.vsphere.client.tagging.TagCreateSpec;
import com.vmware.vsphere.client.tagging.TagDetachSpec;
import com.vmware.vsphere.client.tagging.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for:
 * <ul>
 * <li>Creating a tag</li>
 * <li>Updating an existing tag</li>
 * <li>Attaching a tag to objects and detaching it from them</li>
 * <li>Deleting existing tag</li>
 * </ul>
 */
public class TagMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(TagMutationProvider.class);

   private final DataService _dataService;
   private final ObjectReferenceService _objRefService;
   private static final String DEFAULT_SERVER_ID = "server-0";

   public TagMutationProvider(DataService dataService,
                              ObjectReferenceService objRefService) {
      _dataService = dataService;
      _objRefService = objRefService;
   }

   /**
    * Creates one tag from the given spec.
    *
    * @see com.vmware.vsphere.client.tagging.TagCreateSpec
    * @param spec
    * @return {@link OperationResult}
    */
   public OperationResult add(TagCreateSpec spec) {
      // A one-element array always yields at least one result, either the created tag or the
      // error, so index 0 always exists.
      return addMulti(new TagCreateSpec[] {spec})[0];
   }

   /**
    * Create multiple tags from array of {@link TagCreateSpec} instances. If a TagCreateSpec
    * has an attach spec set, each object specified in the attach spec will then be
    * assigned the newly created tag.
    *
    * @param specs
    * @return one result per created tag, plus an error result if creation stopped
    */
   public OperationResult[] addMulti(TagCreateSpec[] specs) {
      // Results keep creation order; if creation stops, the single error result is appended after
      // the results of the tags already created.
      List<OperationResult> results = new LinkedList<OperationResult>();
      try {
         Util.checkNotNull(specs, "specs");

         // Create tags
         // Perform attaching only the ones, which have attach specs.
         if (specs.length > 0) {
            // The first exception ends the loop. Tags created before it stay created and are
            // returned, and later specs are not processed.
            for (TagCreateSpec spec : specs) {
               TagService service = Util.getTagService();

               OperationResult r = new OperationResult();

               ManagedObjectReference moRef = createTag(service, spec);
               r.result = moRef;
               r.entity = moRef;
               results.add(r);

               // Attach failures come back inside the OperationResult returned by apply, not as
               // exceptions, so they do not stop this loop.
               if (spec.attachSpec != null) {
                  OperationResult attachResult = this.apply(moRef, spec.attachSpec);
                  r.error = attachResult.error;
                  r.effect = new OperationEffect();
                  // All attach resources are listed as affected, including the first one.
                  r.effect.affectedEntites = spec.attachSpec.resources;
               }
            }
         }
      } catch (Exception e) {
         _logger.error(e.getMessage());

         OperationResult r = new OperationResult();
         // Any exception is turned into a MethodFault so callers always receive a result rather
         // than a thrown exception.
         r.error = MixedUtil.getMethodFault(e);
         results.add(r);
      }

      return results.toArray(new OperationResult[results.size()]);
   }

   /**
    * Updates a tag.
    */
   public OperationResult apply(ManagedObjectReference moRef, TagCreateSpec spec) {
      // The entity is set before the try block so a failed update still reports which tag it
      // targeted.
      OperationResult result = new OperationResult();
      result.entity = moRef;

      try {
         Util.checkNotNull(moRef, "moRef");
         Util.checkNotNull(spec, "spec");
         TagService service = Util.getTagService();

         // Only name and description are sent; no other TagInfo field is set on this new instance.
         TagInfo info = new TagInfoImpl();
         info.setName(spec.tagName);
         info.setDescription(spec.tagDescription);
         service.updateTag(moRef, info);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Attach a tag (given as its {@link ManagedObjectReference})
    * to the specified objects.
    *
    * In addition, if {@link TagAttachSpec#ignoreAlreadyAttached} flag is set to
    * true, objects which have already the specified tag assigned, will be left
    * out from the operation.
    *
    * In case the operation fails for any of the objects, an
    * {@link CompositeException} will be created, containing the individual
    * exceptions for the specified objects. If the operation succeeds for all
    * objects the result will not contain any errors.
    */
   public OperationResult apply(ManagedObjectReference tagRef,
                                TagAttachSpec attachSpec) {
      OperationResult result = new OperationResult();

      try {
         Util.checkNotNull(attachSpec, "spec");
         Util.checkNotNull(attachSpec.resources, "spec.resources");

         // the first resource is reported as the main entity
         result.entity = attachSpec.resources[0];

         if (attachSpec.resources.length > 1) {
            // the remaining resources are reported as affected entities
            result.effect = new OperationEffect();
            // For resources [a, b, c], the entity is a and the affected entities are [b, c].
            result.effect.affectedEntites = Arrays.copyOfRange(
                  attachSpec.resources, 1, attachSpec.resources.length);
         }

         Object[] targetObjects = attachSpec.resources;

         // if flag ignoreAlreadyAttached is set client wants to attach the tag
         // to objects which do not have already the tag assigned
         if (attachSpec.ignoreAlreadyAttached) {
            // Filtering happens after entity and effect are set, so already-tagged objects still
            // appear in them.
            targetObjects = Util.filterAssignedObjects(_dataService, tagRef,
                  targetObjects);
         }

         // If the filter leaves nothing to attach, this is reported as an error rather than as an
         // empty success.
         if (targetObjects.length == 0) {
            MethodFault fault = new MethodFault();
            fault.setMessage(Util.getLocalizedString("error.unableToAttachTag"));
            throw fault;
         }

         // Objects are grouped by server so each server's TagService gets one attach call for all
         // of its objects.
         Map<String, List<URI>> objectServerGuidToUri = getObjectServerGuidToUriMap(targetObjects);
         List<Exception> exceptions = new ArrayList<Exception>();
         for (Map.Entry<String, List<URI>> entry : objectServerGuidToUri.entrySet()) {
            String serverGuid = entry.getKey();
            List<URI> uris = entry.getValue();
            TagService service = this.getTagService(serverGuid);
            TagManager.AttachTagsResult[] attachResults = service.attachTags(new ManagedObjectReference[] { tagRef },
                  uris.toArray(new URI[uris.size()]));
            // Per-object errors from every server are collected. An exception thrown by attachTags
            // skips the remaining servers and goes to the catch block.
            exceptions.addAll(extractErrors(attachResults));
         }

         // add exceptions to result if such exists
         setErrors(result, exceptions);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Detach a tag (given as its {@link ManagedObjectReference})
    * from the specified objects.
    *
    * In case the operation fails for any of the objects, an
    * {@link CompositeException} will be created, containing the individual
    * exceptions for the specified objects. If the operation succeeds for all
    * objects the result will not contain any errors.
    */
   public OperationResult apply(ManagedObjectReference tagRef,
                                TagDetachSpec detachSpec) {
      OperationResult result = new OperationResult();

      try {
         Util.checkNotNull(detachSpec, "spec");
         Util.checkNotNull(detachSpec.resources, "spec.resources");

         // the first resource is reported as the main entity
         result.entity = detachSpec.resources[0];

         if (detachSpec.resources.length > 1) {
            // the remaining resources are reported as affected entities
            result.effect = new OperationEffect();
            result.effect.affectedEntites = Arrays.copyOfRange(
                  detachSpec.resources, 1, detachSpec.resources.length);
         }

         // Unlike attach, there is no already-attached filter and no check for an empty target
         // list.
         Map<String, List<URI>> objectServerGuidToUri = getObjectServerGuidToUriMap(detachSpec.resources);
         List<Exception> exceptions = new ArrayList<Exception>();
         for (Map.Entry<String, List<URI>> entry : objectServerGuidToUri.entrySet()) {
            String serverGuid = entry.getKey();
            List<URI> uris = entry.getValue();
            TagService service = this.getTagService(serverGuid);
            TagManager.DetachTagsResult[] detachResults = service.detachTags(new ManagedObjectReference[] { tagRef },
                  uris.toArray(new URI[uris.size()]));
            // Per-object errors are gathered across all servers and merged into one fault below.
            exceptions.addAll(extractErrors(detachResults));
         }

         setErrors(result, exceptions);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   public OperationResult remove(ManagedObjectReference moRef, TagCreateSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = moRef;
      try {
         Util.checkNotNull(moRef, "moRef");

         TagService service = Util.getTagService();
         service.deleteTag(moRef);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /*************************************************************************************
    * Private section
    *************************************************************************************
    */

   /**
    * Creates a tag
    *
    * @throws ExecutionException
    * @throws InterruptedException
    * @throws QueryServiceException
    */
   private ManagedObjectReference createTag(TagService service,
                                            TagCreateSpec spec)
      throws InterruptedException, ExecutionException, QueryServiceException {

      TagInfo info = new TagInfoImpl();
      info.setName(spec.tagName);
      info.setDescription(spec.tagDescription);

      // The tag is created inside the category given by spec.categoryMoRef.
      return service.createTag(spec.categoryMoRef, info);
   }

   private List<Exception> extractErrors(DynamicData[] tagResults) {
      List<Exception> exceptions = new ArrayList<Exception>();
      // A null result array counts as no errors.
      if (tagResults == null) {
         return exceptions;
      }
      for (int i = 0; i < tagResults.length; i++) {
         Exception ex = getError(tagResults[i]);
         if (ex != null) {
            exceptions.add(ex);
         }
      }
      return exceptions;
   }

   /**
    * Results of any other type contribute no error.
    */
   private Exception getError(DynamicData result) {
      if (result instanceof TagManager.AttachTagsResult) {
         return ((TagManager.AttachTagsResult)result).getError();
      } else if (result instanceof TagManager.DetachTagsResult) {
         return ((TagManager.DetachTagsResult)result).getError();
      }
      return null;
   }

   /**
    * Helper method used to set errors resulting form exceptions.
    *
    * @param opResult
    *           The operation result in which resulting errors should be set
    * @param exceptions
    *           The exceptions to be examined and analyzed.
    */
   private void setErrors(OperationResult opResult, List<Exception> exceptions) {
      // An empty list leaves opResult.error untouched. Several errors become a single
      // CompositeException, so the result holds one fault.
      if (!exceptions.isEmpty()) {
         opResult.error = MixedUtil.getMethodFault(new CompositeException(
               exceptions));
      }
   }

   /**
    * Groups the URIs of the given resources by the server guid of each resource,
    * so that tag operations can be sent to the {@link TagService} of each server.
    * Resources without a server guid are grouped under the default server id.
    */
   private Map<String, List<URI>> getObjectServerGuidToUriMap(Object[] resources)
      throws Exception {
      Map<String, List<URI>> urisByGuid = new HashMap<String, List<URI>>();

      for (Object resource : resources) {
         URI uri = Util.toURI(resource);
         String objectServerGuid = _objRefService.getServerGuid(resource);
         // Objects with no server guid are grouped under DEFAULT_SERVER_ID, which getTagService
         // maps to the default tag service.
         if (StringUtil.isNullOrEmpty(objectServerGuid)) {
            // If server guid cannot be resolved, the object is
            // tagged using the default server id.
            _logger.warn("Assigning tags to objects which are not managed object references is not supported.");
            objectServerGuid = DEFAULT_SERVER_ID;
         }
         // HashMap gives no order across servers. Within one server, URIs keep the order of the
         // input resources.
         if (!urisByGuid.containsKey(objectServerGuid)) {
            urisByGuid.put(objectServerGuid, new ArrayList<URI>());
         }
         List<URI> uriList = urisByGuid.get(objectServerGuid);
         uriList.add(uri);
      }
      return urisByGuid;
   }

   /**
    * DEFAULT_SERVER_ID selects the no-argument service; any other value is passed on as a server
    * guid.
    */
   private TagService getTagService(String serviceUuid) throws Exception {
      if (DEFAULT_SERVER_ID.equals(serviceUuid))
         return Util.getTagService();
      else
         return Util.getTagService(serviceUuid);
   }
}

/*
 * Builds query filters, each registered under a QueryFilter name, that limit content library,
 * library item, folder and resource pool queries to the vCenter that owns a given root folder.
 * Every filter method first turns the root folder id into a ManagedObjectReference through
 * getMorRef and returns null when that fails. It then compares a server-identity property with
 * that reference's server GUID. The library item filter cannot match items by server directly, so
 * it first queries the ids of the libraries on that server and then matches items whose library id
 * is in that list. The folder and resource pool filters AND the GUID check with flags that drop
 * root or system folders and keep only non-root pools.
 */
package com.vmware.vsphere.client.h5.poweractions.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.h5.poweractions.utils.PowerActionsUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter to pass to PowerActions assoc data source.
 */
public class ScriptLibraryFilterBuilder implements QueryFilterBuilder {
   private static final Log _logger = LogFactory.getLog(ScriptLibraryFilterBuilder.class);
   private static final String LIBRARY_MODEL = "com.vmware.content.LibraryModel";
   /**
    * Library property holding the owning server's GUID; matched against the root folder
    * reference's server GUID.
    */
   private static final String LIBRARY_SERVER_GUID_PROP = LIBRARY_MODEL + "/serverGuid";
   private static final String LIBRARY_ITEM_LIBRARY_ID_PROPERTY = "com.vmware.content.library.ItemModel/libraryId";
   /**
    * The three flags below are boolean properties matched with EQUAL in the folder and resource
    * pool filters.
    */
   private static final String IS_NON_ROOT_RP_PROPERTY = "isNonRootRP";
   private static final String IS_ROOT_FOLDER_PROPERTY = "isRootFolder";
   private static final String IS_SYSTEM_FOLDER_PROPERTY = "isSystemFolder";
   /**
    * Obtained once from the factory in the constructor and reused by every
    * powerActionsLibraryItemFilter call to run its library lookup.
    */
   private final QueryService _queryService;
   private final ObjectReferenceService _objectReferenceService;

   /**
    * Constructor for data service impl.
    *
    * @param queryServiceFactory       interface to the underlying vCenter data provider
    * @param objectReferenceService    Obtains ManagedObjectReferences
    */
   public ScriptLibraryFilterBuilder(QueryServiceFactory queryServiceFactory,
                                     ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Builds query in path "Power Actions", creates filter with criterion and passes it to query service.
    *
    * @return initialized Filter
    */
   @QueryFilter("powerActionsLibraryFilter")
   public Filter powerActionsLibraryFilter(String rootFolderId) {
      // Commons-lang Validate.notNull throws a NullPointerException for a null id before any
      // reference lookup is tried.
      Validate.notNull(rootFolderId);
      ManagedObjectReference rootFolderRef = getMorRef(rootFolderId);

      // An unresolvable id gives no filter at all instead of an exception; the lookup failure is
      // only logged by getMorRef.
      if (rootFolderRef == null) {
         return null;
      }

      // Matches libraries whose serverGuid equals the root folder's server GUID.
      PropertyPredicate contentLibraryPredicate =
         new PropertyPredicate(
            LIBRARY_SERVER_GUID_PROP,
            PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid());
      // One predicate only, so the Filter is built without a logical operator.
      List<PropertyPredicate> predicateList = Arrays.asList(contentLibraryPredicate);

      return new Filter(predicateList);
   }

   /**
    * Builds a filter for library items on the root folder's server by first collecting the ids of
    * that server's libraries, because items are matched on their library id, not on a server GUID.
    */
   @QueryFilter("powerActionsLibraryItemFilter")
   public Filter powerActionsLibraryItemFilter(String rootFolderId) {
      Validate.notNull(rootFolderId);
      ManagedObjectReference rootFolderRef = getMorRef(rootFolderId);

      if (rootFolderRef == null) {
         return null;
      }

      // get IDs of all available libraries on server
      ResultSet libraryResult = _queryService.select("@modelKey")
         .from(LIBRARY_MODEL)
         .where(new PropertyPredicate(
            LIBRARY_SERVER_GUID_PROP,
            PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid()))
         .fetch();
      // Collects one id per library found on the server, in result order.
      ArrayList<String> libraryIds = new ArrayList<>();
      for (ResourceItem item : libraryResult.getItems()) {
         // The library's @modelKey comes back as a URI; PowerActionsUtil.getVapiUriObjectId
         // reduces its string form to the object id, so the ids are comparable with the items'
         // libraryId property.
         URI libraryUri = (URI) item.get("@modelKey");
         String libraryId = PowerActionsUtil.getVapiUriObjectId(libraryUri.toString());
         libraryIds.add(libraryId);
      }

      // find all library items whose libraryID is inside the list of library IDs
      PropertyPredicate contentLibraryItemPredicate =
         new PropertyPredicate(
            LIBRARY_ITEM_LIBRARY_ID_PROPERTY,
            PropertyPredicate.ComparisonOperator.IN,
            libraryIds);
      List<PropertyPredicate> predicateList = Arrays.asList(contentLibraryItemPredicate);

      return new Filter(predicateList);
   }

   /**
    * Fetches folders under different VC.
    */
   @QueryFilter("powerActionsFolderFilter")
   public Filter powerActionsFolderFilter(String rootFolderId) {
      Validate.notNull(rootFolderId);
      ManagedObjectReference rootFolderRef = getMorRef(rootFolderId);

      if (rootFolderRef == null) {
         return null;
      }

      // Folders are matched on @instanceUuid rather than serverGuid, but against the same server
      // GUID of the root folder.
      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
         "@instanceUuid",
         PropertyPredicate.ComparisonOperator.EQUAL,
         rootFolderRef.getServerGuid());
      // isRootFolder false drops the root folder itself from the results.
      PropertyPredicate rootFolderPredicate = new PropertyPredicate(
              IS_ROOT_FOLDER_PROPERTY,
              PropertyPredicate.ComparisonOperator.EQUAL,
              false);
      // isSystemFolder false drops folders marked as system folders.
      PropertyPredicate isSystemFolderPredicate = new PropertyPredicate(
              IS_SYSTEM_FOLDER_PROPERTY,
              PropertyPredicate.ComparisonOperator.EQUAL,
              false);

      List<PropertyPredicate> criteria = Arrays.asList(
              serverGuidPredicate, rootFolderPredicate, isSystemFolderPredicate);
      // AND means a folder must pass all three checks at once.
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Fetches ResourcePool under different VC.
    */
   @QueryFilter("powerActionsResourcePoolFilter")
   public Filter powerActionsResourcePoolFilter(String rootFolderId) {
      Validate.notNull(rootFolderId);
      ManagedObjectReference rootFolderRef = getMorRef(rootFolderId);

      if (rootFolderRef == null) {
         return null;
      }

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
              "@instanceUuid",
              PropertyPredicate.ComparisonOperator.EQUAL,
              rootFolderRef.getServerGuid());
      // Despite its name, this predicate requires isNonRootRP to be true, so only non-root
      // resource pools are kept.
      PropertyPredicate rootFolderPredicate = new PropertyPredicate(
              IS_NON_ROOT_RP_PROPERTY,
              PropertyPredicate.ComparisonOperator.EQUAL,
              true);

      List<PropertyPredicate> criteria = Arrays.asList(
              serverGuidPredicate, rootFolderPredicate);
      // AND means a pool must belong to the root folder's server and also be a non-root pool.
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Extracts {@link com.vmware.vim.binding.vmodl.ManagedObjectReference} from given object ID.
    *
    * @param objectId Provides ref to object from its ID
    * @return ManagedObjectReference, or null if not available
    */
   private ManagedObjectReference getMorRef(String objectId) {
      // Any non-null result is cast to ManagedObjectReference; an object of another type would
      // raise a ClassCastException here.
      Object objectRef = _objectReferenceService.getReference(objectId, true);
      if (objectRef == null) {
         _logger.warn("No valid object ref found for filter");
         return null;
      }
      return (ManagedObjectReference) objectRef;
   }
}

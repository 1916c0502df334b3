/*
 * Serves computed properties for content library items, folders and compute resources to the data
 * service query layer: file names, ISO datastore paths, friendly ISO names, item models with ISO
 * paths, and lists of OVF templates and ISO images. The per-item getters take the item id and node
 * uuid from the item URI, build an InvocationConfig for that node, and call the injected content
 * library services with it. The list getters build trees of constraints and run them through the
 * DataService. In these trees, library-level conditions are linked to items through a relational
 * constraint and ANDed with item-type and isStreamOptimized filters. For ISO lookup, the compute
 * resource's accessible datastores are widened with their mirrors, meaning datastores that share
 * the same summary.url. A library item then matches when its library's datastore ids contain any
 * of these datastores.
 */
package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.ItemPath;
import com.vmware.content.library.item.File;
import com.vmware.content.library.item.FileTypes;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcenter.iso.IsoPath;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state: every field is final and set in the constructor, and each getter
 * builds its own query objects, specs and result containers.
 */
public class LibraryItemPropertyProvider implements PropertyProviderBean {

   /**
    * Only this collaborator is checked for null in the constructor; the others are stored as
    * given, so a null one fails only when a getter that uses it is called.
    */
   private final File _fileService;

   private final IsoPath _contentLibIsoPathService;
   private final ItemPath _libraryItemPathService;
   private final Item _libraryItemService;
   private final Library _libraryService;

   private final DataService _dataService;
   private final QueryExecutor _queryExecutor;

   private static final Log _logger =
         LogFactory.getLog(LibraryItemPropertyProvider.class);

   /**
    * Prefix of the names built by buildFriendlyIsoName, e.g. library "Media" and item "disk.iso"
    * give "[contentLib] /Media/disk.iso".
    */
   private static final String CL_PREFIX = "[contentLib]";

   /**
    * Property paths below are written into query constraints or read from query results, so they
    * must match the property names the data service exposes for these types.
    */
   private static final String IS_VAPP_TEMPLATE_PROPERTY = "com.vmware.content.type.ovf.OvfTemplate/isVappTemplate";
   private static final String IS_OVF_TEMPLATE_PROPERTY = "com.vmware.content.library.ItemModel/isOVFTemplate";
   private static final String IS_ISO_TEMPLATE_PROPERTY = "com.vmware.content.library.ItemModel/isIsoImageType";
   private static final String LIBRARY_SERVER_GUID_PROPERTY = "com.vmware.content.LibraryModel/serverGuid";
   /**
    * Short property read directly from an item URI in getIsParentVCCompatibleForExport, unlike the
    * model-qualified library guid above, which is only used inside constraints.
    */
   private static final String LIBRARYITEM_SERVER_GUID_PROP = "serverGuid";
   private static final String LIBRARY_TYPE_PROPERTY = "com.vmware.content.LibraryModel/type";
   /**
    * Compared with the library type property so that getLibraryTemplatesForUpdate only sees items
    * of libraries with exactly this type value.
    */
   private static final String LIBRARY_TYPE_LOCAL_VALUE = "LOCAL";
   private static final String LIBRARY_RELATION_PROPERTY = "com.vmware.content.LibraryModel/libraryItem";
   private static final String LIBRARY_DATASTORED_IDS = "com.vmware.content.LibraryModel/datastoreIds";
   private static final String IS_STREAM_OPTIMIZED = "isStreamOptimized";
   /**
    * Read from a resource pool or vApp in getLibraryIsos to switch to the host or cluster whose
    * datastores are used.
    */
   private static final String PROP_RP_OWNER = "owner";
   /**
    * Requested for both the accessible datastores and all datastores; two different references
    * with an equal value here count as mirrors of each other.
    */
   private static final String DATASTORE_URL_PROPERTY = "summary.url";

   public LibraryItemPropertyProvider(File fileService, IsoPath contentLibraryIsoPathService,
         ItemPath libraryItemPathService, Item libraryItemService, Library libraryService,
         DataService dataService, QueryExecutor queryExecutor) {
      Validate.notNull(fileService, "fileService null");
      this._fileService = fileService;
      this._contentLibIsoPathService = contentLibraryIsoPathService;
      this._libraryItemPathService = libraryItemPathService;
      this._libraryItemService = libraryItemService;
      this._libraryService = libraryService;
      this._dataService = dataService;
      this._queryExecutor = queryExecutor;
   }

   /**
    * Fetches the names of the files belonging to the given library item,
    * using the File interface.
    */
   @type("com.vmware.content.library.Item")
   public String[] getFiles(URI libraryItem) {
      Validate.notNull(libraryItem, "target object is null");
      String itemId = VapiUriSchemeUtil.getId(libraryItem);
      String itemVcSocketAddress = VapiUriSchemeUtil.getNodeUuid(libraryItem);
      // The node uuid from the URI selects the server the File.list call is sent to, so items from
      // different nodes are listed on their own server.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(itemVcSocketAddress);

      List<String> result = new ArrayList<String>();
      // Names keep the order of the returned list; an item with no files yields an empty array,
      // not null.
      List<FileTypes.Info> files = _fileService.list(itemId, invConfig);
      for (FileTypes.Info file : files) {
         result.add(file.getName());
      }

      return result.toArray(new String[result.size()]);
   }

   @type("com.vmware.content.library.Item")
   public Boolean getIsParentVCCompatibleForExport(URI libraryItemUri) throws Exception {
      Validate.notNull(libraryItemUri,
            "libraryItemUri is null during PROP isParentVCCompatibleForExport");

      // Read through the data service rather than a content library service, so no
      // InvocationConfig is involved here.
      String serverGuid = (String) QueryUtil.getProperty(_dataService, libraryItemUri,
            LIBRARYITEM_SERVER_GUID_PROP);
      // An item without a server guid is reported as compatible.
      if (null == serverGuid) {
         return true;
      } else {
         // Otherwise the answer is whatever the VcServiceUtil check keyed by this server guid
         // returns.
         return VcServiceUtil.is65VcOrLaterByServerGuid(serverGuid);
      }
   }

   @type("com.vmware.content.library.Item")
   public String getContentLibraryIsoPath(URI libraryItem) {
      Validate.notNull(libraryItem, "target object is null");
      String itemId = VapiUriSchemeUtil.getId(libraryItem);

      String isoPath = null;
      try {
         // A null or empty id skips the service call and the method returns null.
         if (itemId != null && StringUtils.isNotEmpty(itemId)) {
            // Uses the overload without an InvocationConfig, unlike getFiles and
            // buildLibraryItemWithIsoPath.
            isoPath = _contentLibIsoPathService.getDatastorePath(itemId);
         }
         return isoPath;
      } catch (Exception e) {
         // Exceptions from the path service reach the caller unchanged.
         throw e;
      }
   }

   /**
    * Queries the Item Path Service for the ContentLibrary item model info
    * for the ISO specified by the datastore path given.
    * If it fails for some reason, it will just return the datastore path.
    */
   @type("com.vmware.content.library.Item")
   public String getContentLibraryFriendlyIsoPath(URI libraryItem, String datastorePath) {
      String friendlyPath = null;
      try {
         // A null or empty datastorePath returns null, not the path; the fallback to datastorePath
         // happens only in the catch block.
         if (StringUtils.isNotEmpty(datastorePath)) {
            // Both lookups here use the overloads without an InvocationConfig, and the library
            // name comes from the library id carried by the item model.
            com.vmware.content.library.ItemModel itemModel = _libraryItemPathService.getByDatastorePath(datastorePath);
            String libraryName = _libraryService.get(itemModel.getLibraryId()).getName();
            if (itemModel != null) {
               friendlyPath = buildFriendlyIsoName(itemModel.getName(), libraryName);
            }
         }

         return friendlyPath;
      } catch (Exception e) {
         // Any failure, including an item or library that cannot be found, is logged and answered
         // with the raw datastore path instead of an exception.
         _logger.error("Error fetching friendly Content Library ISO path for " + datastorePath, e);
         return datastorePath;
      }
   }

   /**
    * Returns the ContentLibraryItemModel and ISO path for the given Content Library item uuid
    */
   @type("com.vmware.content.library.Item")
   public LibraryItemModelWithIsoPath getContentLibraryItemByItemId(URI libraryItem) {

      // Starts as an empty result, which is what the caller gets when the URI carries no usable
      // id.
      LibraryItemModelWithIsoPath itemModelWithIsoPath = new LibraryItemModelWithIsoPath();

      try {
         String itemId = VapiUriSchemeUtil.getId(libraryItem);

         if (itemId != null && StringUtils.isNotEmpty(itemId)) {
            String hostUuid = VapiUriSchemeUtil.getNodeUuid(libraryItem);
            InvocationConfig invConfig = VapiUtil.newInvocationConfig(hostUuid);
            // The item is fetched from the node named in the URI; buildLibraryItemWithIsoPath then
            // reuses the same node for the library and ISO path lookups.
            com.vmware.content.library.ItemModel itemModel = _libraryItemService.get(itemId,
                  invConfig);

            itemModelWithIsoPath = buildLibraryItemWithIsoPath(itemModel, hostUuid);
         }
      } catch (Exception e) {
         _logger.error("Error fetching ContentLibraryItemWithIsoPath for library item " + libraryItem,
               e);
         // Only InvalidArgument and Unauthorized contribute messages; any other exception leaves
         // an empty list here.
         itemModelWithIsoPath.errorMessages = getErrorMessagesFromCLException(e);
      }

      return itemModelWithIsoPath;
   }

   /**
    * Returns the ContentLibraryItemModel and ISO path for the given datastore path
    */
   @type("com.vmware.content.library.DummyItem")
   public LibraryItemModelWithIsoPath getContentLibraryItemByDatastorePath(URI libraryItemUri,
         String datastorePath) {

      // The URI only supplies the node uuid; its id part is never read, because the item is found
      // by datastore path.
      LibraryItemModelWithIsoPath itemModelWithIsoPath = new LibraryItemModelWithIsoPath();

      try {
         // A null or empty path returns the empty default result without calling any service.
         if (StringUtils.isNotEmpty(datastorePath)) {
            String hostUuid = VapiUriSchemeUtil.getNodeUuid(libraryItemUri);
            InvocationConfig invConfig = VapiUtil.newInvocationConfig(hostUuid);

            // The lookup runs on the node from the URI, so the same path string can resolve
            // differently on different nodes.
            com.vmware.content.library.ItemModel itemModel = _libraryItemPathService.getByDatastorePath(datastorePath,
                  invConfig);

            itemModelWithIsoPath = buildLibraryItemWithIsoPath(itemModel, hostUuid);
         }
      } catch (Exception e) {
         _logger.error("Error fetching ContentLibraryItemWithIsoPath for datastore path "
               + datastorePath, e);
         // Same error handling as getContentLibraryItemByItemId: the failure is logged and its
         // messages are copied for InvalidArgument and Unauthorized.
         itemModelWithIsoPath.errorMessages = getErrorMessagesFromCLException(e);
      }

      return itemModelWithIsoPath;
   }

   /**
    * Returns a Response containing the OVF templates that are not vApp templates
    * and belong to libraries on the root folder's server. The Response only has
    * the uri as resourceObject and properties are fetched according to a Response Spec.
    */
   @type("Folder")
   public Response getLibraryTemplates(ManagedObjectReference rootFolder)
         throws Exception {

      // Query for the non-vApp OVF templates in libraries on the root folder's server
      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "LibraryTemplates_Query";
      querySpec.resourceSpec = new ResourceSpec();
      // The false flag keeps only non-vApp OVF templates, and the server guid restricts them to
      // libraries registered on the root folder's server; buildTemplateConstraint also adds the
      // isStreamOptimized filter.
      querySpec.resourceSpec.constraint = buildTemplateConstraint(false,
            rootFolder.getServerGuid());
      // Set on the outer constraint because buildTemplateConstraint returns a newly combined
      // constraint for the query.
      querySpec.resourceSpec.constraint.targetType = "com.vmware.content.library.Item";
      PropertySpec propertySpec = new PropertySpec();
      // These are the columns fetched for each matching item; the caller reads them from the
      // Response under these full names.
      propertySpec.propertyNames = new String[] { "com.vmware.content.library.ItemModel/isSubscribed",
            "com.vmware.content.library.ItemModel/itemType.@formatted",
            "com.vmware.content.library.ItemModel/libraryName",
            "isPublished",
            "com.vmware.content.library.ItemModel/size.@formatted",
            "primaryIconId",
            "com.vmware.content.library.ItemModel/name",
            "com.vmware.content.library.ItemModel/lastModifiedTime",
            "com.vmware.content.library.ItemModel/isCached.@formatted",
            "com.vmware.content.type.ovf.OvfTemplate/vmTemplate/osDescription",
            "com.vmware.content.type.ovf.OvfTemplate/vmTemplate/osType" };

      propertySpec.type = "com.vmware.content.library.Item";
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { querySpec };
      // The Response is returned as is, with each item's URI as resourceObject; no mapping or null
      // check happens here.
      Response data = _dataService.getData(requestSpec);

      return data;
   }

   /**
    * Queries for the non-vApp OVF templates in the local libraries on the root
    * folder's server. The query results are mapped to short property names and
    * returned as a list of maps, or null if nothing was found.
    */
   @type("Folder")
   public List<Object> getLibraryTemplatesForUpdate(ManagedObjectReference rootFolder)
         throws Exception {

      // Query for all Content libraries that can be used for updating VM templates.
      // Only the templates which are of OVF type can be updated.
      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "LibraryTemplatesForUpdate_Query";
      querySpec.resourceSpec = new ResourceSpec();

      // Get all the local libraries registered on the same vc as the root folder given.
      Constraint libraryCompositeConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            QueryUtil.createPropertyConstraint("com.vmware.content.Library",
                  LIBRARY_SERVER_GUID_PROPERTY, Comparator.EQUALS, rootFolder.getServerGuid()),
            QueryUtil.createPropertyConstraint("com.vmware.content.Library",
                  LIBRARY_TYPE_PROPERTY, Comparator.EQUALS, LIBRARY_TYPE_LOCAL_VALUE) },
            Conjoiner.AND);
      // The inner property constraints target the Library type, while the combined one is marked
      // as targeting items before it is wrapped in the relational constraint.
      libraryCompositeConstraint.targetType = "com.vmware.content.library.Item";

      // Through the library-item relation, an item matches only when the library it belongs to
      // satisfies the server guid and LOCAL type conditions.
      RelationalConstraint libraryRelationalConstraint = QueryUtil.createRelationalConstraint(LIBRARY_RELATION_PROPERTY,
            libraryCompositeConstraint, true, "com.vmware.content.library.Item");

      // Get all library items of type OVF
      Constraint libraryItemTemplateTypeCompositeConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
         QueryUtil.createPropertyConstraint("com.vmware.content.library.Item",
               IS_VAPP_TEMPLATE_PROPERTY, Comparator.EQUALS, false),
         QueryUtil.createPropertyConstraint("com.vmware.content.library.Item",
               IS_OVF_TEMPLATE_PROPERTY, Comparator.EQUALS, true) },
         Conjoiner.AND);
      libraryItemTemplateTypeCompositeConstraint.targetType = "com.vmware.content.library.Item";

      // Relation and template type are ANDed; unlike getLibraryTemplates, no isStreamOptimized
      // filter is added to this query.
      querySpec.resourceSpec.constraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            libraryRelationalConstraint, libraryItemTemplateTypeCompositeConstraint },
         Conjoiner.AND);

      querySpec.resourceSpec.constraint.targetType = "com.vmware.content.library.Item";

      PropertySpec propertySpec = new PropertySpec();
      // The names listed here are the ones getPropertiesMapWithShortNames maps, with libraryId and
      // description added compared with getLibraryTemplates.
      propertySpec.propertyNames = new String[] { "com.vmware.content.library.ItemModel/name",
            "com.vmware.content.library.ItemModel/description",
            "com.vmware.content.library.ItemModel/itemType.@formatted",
            "com.vmware.content.library.ItemModel/lastModifiedTime",
            "isPublished",
            "com.vmware.content.library.ItemModel/isSubscribed",
            "com.vmware.content.library.ItemModel/isCached.@formatted",
            "com.vmware.content.library.ItemModel/libraryName",
            "com.vmware.content.library.ItemModel/libraryId",
            "com.vmware.content.library.ItemModel/size.@formatted",
            "primaryIconId" };

      propertySpec.type = "com.vmware.content.library.Item";
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { querySpec };
      Response data = _dataService.getData(requestSpec);

      // A null response, an empty result set or a first result with no items all give null rather
      // than an empty list.
      if (data != null && data.resultSet != null && data.resultSet.length > 0
            && data.resultSet[0].items != null && data.resultSet[0].items.length > 0) {

         // Only the first result set is used, matching the single QuerySpec sent in the request.
         ResultItem[] items = data.resultSet[0].items;
         List<Object> libraryItems = new ArrayList<Object>();

         for (ResultItem item : items) {
            // Turns the item's property array into a map keyed by full property name.
            Map<String, Object> propertyMap = getPropertiesMapFromArray(item.properties);
            // The item URI is added under "id" before shortening, because
            // getPropertiesMapWithShortNames copies "id" from this map.
            propertyMap.put("id", item.resourceObject.toString());
            // Each entry becomes a map with eleven short keys; a property missing from the result
            // shows up as a null value.
            libraryItems.add(getPropertiesMapWithShortNames(propertyMap));
         }

         return libraryItems;
      }

      return null;
   }

   /**
    * Returns a Response containing the Library ISOs stored in libraries backed by
    * the datastores accessible to the compute resource (or their mirrors).
    * Returns null if the accessible datastores could not be determined.
    * The Response only has the uri as resourceObject and properties are fetched
    * according to a Response Spec.
    */
   @type("ClusterComputeResource,HostSystem,ResourcePool,VirtualApp")
   public Response getLibraryIsos(ManagedObjectReference computeResource)
         throws Exception {

      // Resource pools and vApps have no datastore list of their own in this flow, so their
      // owner's datastores decide which ISOs match.
      if (ManagedObjectUtil.isOfType(computeResource, ResourcePool.class)
            || ManagedObjectUtil.isOfType(computeResource, VirtualApp.class)) {
         // If the compute resource is either a resource pool
         // or a vApp, then use its owner (host or cluster) instead.
         computeResource =
               (ManagedObjectReference) _queryExecutor.getProperty(computeResource, PROP_RP_OWNER);
      }

      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "LibraryIso_Query";
      querySpec.resourceSpec = new ResourceSpec();

      // Null here means the datastore lookup failed, and the whole method then returns null
      // instead of running a query.
      querySpec.resourceSpec.constraint = buildIsoConstraint(computeResource);
      if (querySpec.resourceSpec.constraint == null) { // The compute resource's datastores could not be fetched.
         return null;
      }
      querySpec.resourceSpec.constraint.targetType = "com.vmware.content.library.Item";

      PropertySpec propertySpec = new PropertySpec();
      // Fetched per ISO item; the lastModifiedTime here is the formatted variant, unlike the
      // template queries.
      propertySpec.propertyNames = new String[]{
            "com.vmware.content.library.ItemModel/itemType.@formatted",
            "com.vmware.content.library.ItemModel/id",
            "com.vmware.content.library.ItemModel/name",
            "com.vmware.content.library.ItemModel/libraryName",
            "com.vmware.content.library.ItemModel/description",
            "com.vmware.content.library.ItemModel/size.@formatted",
            "com.vmware.content.library.ItemModel/lastModifiedTime.@formatted",
            "primaryIconId"
      };

      propertySpec.type = "com.vmware.content.library.Item";
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { querySpec };
      // Returned without post-processing, like getLibraryTemplates.
      Response data = _dataService.getData(requestSpec);

      return data;
   }

   /**
    * Builds a composite constraint combining:
    * 1) the OVF template constraint for the given vApp template flag and
    * libraries on the given server;
    * 2) the "isStreamOptimized" constraint.
    */
   private Constraint buildTemplateConstraint(boolean isVappTemplate, String serverGuid) {
      // 1) Template type constraint
      Constraint ovfTemplateConstraint = buildOVFTemplateConstraint(isVappTemplate, serverGuid);

      // 2) "isStreamOptimized" constraint
      Constraint streamConstraint = buildStreamOptimizedConstraint();

      // 3) Combine both constraints
      Constraint finalConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            ovfTemplateConstraint, streamConstraint }, Conjoiner.AND);

      // The combined constraint is a new object, so its target type has to be set here.
      finalConstraint.targetType = "com.vmware.content.library.Item";

      return finalConstraint;
   }

   /**
    * Returns a Constraint object for the given cluster or host, or null if its
    * datastores could not be fetched.
    *
    * The ISO image constraint matches ISO items of libraries that have at least one
    * of the compute resource's datastores (or their mirrors) among their datastore ids.
    * It is combined with the "isStreamOptimized" constraint.
    */
   private Constraint buildIsoConstraint(ManagedObjectReference computeResource) {

      // 1) ISO Image constraint
      Constraint isoImageConstraint = buildIsoImageConstraint(computeResource);
      // Passes on the null from buildIsoImageConstraint so that getLibraryIsos can tell a failed
      // datastore lookup apart from an empty match.
      if (isoImageConstraint == null) {
         return null;
      }

      // 2) "isStreamOptimized" constraint
      Constraint streamConstraint = buildStreamOptimizedConstraint();

      // 3) Combine both constraints
      Constraint finalConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[]{
            isoImageConstraint, streamConstraint}, Conjoiner.AND);
      finalConstraint.targetType = "com.vmware.content.library.Item";

      return finalConstraint;
   }

   /**
    * An item matches when it is an OVF template, its vApp template flag equals isVappTemplate, and
    * its library's server guid equals serverGuid.
    */
   private Constraint buildOVFTemplateConstraint(boolean isVappTemplate,
         String serverGuid) {
      // Constraint representing if Template is a vApp template or not
      PropertyConstraint vAppTemplateConstraint = QueryUtil.createPropertyConstraint(
            "com.vmware.content.library.Item", IS_VAPP_TEMPLATE_PROPERTY,
            Comparator.EQUALS, isVappTemplate);

      // Constraint representing if Item type is OVF
      PropertyConstraint templateTypeConstraint = QueryUtil.createPropertyConstraint(
            "com.vmware.content.library.Item", IS_OVF_TEMPLATE_PROPERTY, Comparator.EQUALS, true);

      // Find all libraries for the given vCenter
      PropertyConstraint librariesOnServer = QueryUtil.createPropertyConstraint(
            "com.vmware.content.Library", LIBRARY_SERVER_GUID_PROPERTY,
            Comparator.EQUALS, serverGuid);

      // Links the library-side server guid condition to items, so the result filters items, not
      // libraries.
      RelationalConstraint libraryItemRelation = QueryUtil.createRelationalConstraint(
            LIBRARY_RELATION_PROPERTY, librariesOnServer, true,
            "com.vmware.content.library.Item");

      // Find all items that are OVF templates and are VAPP or not as required.
      Constraint templateConstraints = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            vAppTemplateConstraint, templateTypeConstraint }, Conjoiner.AND);
      templateConstraints.targetType = "com.vmware.content.library.Item";

      // Both halves are ANDed, so a template in a library on another server never matches.
      Constraint combinedConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            libraryItemRelation, templateConstraints }, Conjoiner.AND);
      combinedConstraint.targetType = "com.vmware.content.library.Item";

      return combinedConstraint;
   }

   /**
    * Builds "library datastoreIds CONTAINS <value>:<serverGuid>" for each datastore and ORs them,
    * relates that to items, and ANDs it with the ISO type flag. For example, two accessible
    * datastores and one mirror give three CONTAINS constraints joined by OR.
    */
   private Constraint buildIsoImageConstraint(ManagedObjectReference computeResource) {
      List<Constraint> datastoreConstraints = new ArrayList<Constraint>();
      ManagedObjectReference[] datastores = getAccessibleDatastores(computeResource);
      // Null means the datastore property could not be read; an empty array still continues and
      // builds an OR over no constraints.
      if (datastores == null) {
         return null;
      }

      String [] props = {DATASTORE_URL_PROPERTY};
      List<DatastoreMirrorsInfo> datastoresInfo = new ArrayList<DatastoreMirrorsInfo>();

      try {
         // Asks only for summary.url, so each returned value pairs a datastore reference with its
         // url.
         PropertyValue[] values = QueryUtil.getProperties(_dataService, datastores, props);
         for (PropertyValue pv : values) {
            // Only entries with a String url and a reference object are kept, because
            // extractMirrors compares urls and references.
            if(pv.value instanceof String && pv.resourceObject instanceof ManagedObjectReference) {
               DatastoreMirrorsInfo datastoreInfo = new DatastoreMirrorsInfo();
                  datastoreInfo.ref = (ManagedObjectReference) pv.resourceObject;
                  datastoreInfo.url = (String) pv.value;
                  datastoresInfo.add(datastoreInfo);
            } else {
               _logger.warn("Bad data results - " + pv.value + ", " + pv.resourceObject);
            }
         }

         // Mirrors are filled in first, then appended to the array; the array is reassigned only
         // if both steps succeed.
         updateDatastoreMirrors(datastoresInfo);
         datastores = addMirrorDatastores(datastores, datastoresInfo);
      } catch (Exception e) {
           // On any failure in the mirror lookup, datastores still holds the accessible
           // datastores, so the ISO search continues without mirrors.
           _logger.error("Error fetching mirror datastores.", e);
       }

      for (int datastoreIndx = 0; datastoreIndx < datastores.length; datastoreIndx++) {
         ManagedObjectReference datastore = datastores[datastoreIndx];
         // Each datastore becomes one CONTAINS condition on the library's datastore ids, using the
         // value-and-guid form from getDataStoreUri.
         PropertyConstraint dsConstraint = QueryUtil.createPropertyConstraint(
               "com.vmware.content.Library", LIBRARY_DATASTORED_IDS, Comparator.CONTAINS,
               getDataStoreUri(datastore));
         datastoreConstraints.add(dsConstraint);
      }

      // OR means a library qualifies when any one of the datastores, original or mirror, backs it.
      Constraint combinedDatastoreConstraint = QueryUtil.combineIntoSingleConstraint(
            datastoreConstraints.toArray(new Constraint[datastoreConstraints.size()]), Conjoiner.OR);

      RelationalConstraint libraryItemRelation = QueryUtil.createRelationalConstraint(
            LIBRARY_RELATION_PROPERTY, combinedDatastoreConstraint, true,
            "com.vmware.content.library.Item");

      // Restricts the matched items to those flagged as ISO images.
      PropertyConstraint isoTypeConstraint = QueryUtil.createPropertyConstraint(
            "com.vmware.content.library.Item", IS_ISO_TEMPLATE_PROPERTY,
            Comparator.EQUALS, true);

      Constraint finalConstraints = QueryUtil.createCompositeConstraint(new Constraint[]{
            libraryItemRelation, isoTypeConstraint}, Conjoiner.AND);

      return finalConstraints;
   }

   /**
    * Appends the mirrors of all datastores to the given datastores.
    * @param datastores accessible datastores, without their mirrors.
    * @param datastoresInfo the accessible datastores with their mirrors.
    * @return the datastores followed by all their mirrors
    */
   ManagedObjectReference[] addMirrorDatastores(ManagedObjectReference[] datastores,
                                                List<DatastoreMirrorsInfo> datastoresInfo) {
      // Mirrors are appended in list order and duplicates are kept; if accessible datastores A and
      // B mirror each other, the result is A, B, B, A.
      for (DatastoreMirrorsInfo datastoreInfo : datastoresInfo) {
         if (datastoreInfo.mirrors != null) {
            // ArrayUtils.addAll returns a new array, so the caller's array is not changed and the
            // returned one must be used.
            datastores = (ManagedObjectReference[]) ArrayUtils.addAll(datastores,datastoreInfo.mirrors);
         }
      }
      return datastores;
   }

   /**
    * Sets the "mirrors" field of each datastore info to the mirrors found among all
    * datastores (if any mirror exists).
    * @param datastoreInfos  the datastore information to update.
    * @throws Exception
    */
   void updateDatastoreMirrors(List<DatastoreMirrorsInfo> datastoreInfos) throws Exception
   {
      // All datastores are queried once and reused as the candidate list for every accessible
      // datastore.
      ResultItem[] datastores = getAllDatastores();
      for (DatastoreMirrorsInfo datastore : datastoreInfos) {
         // extract mirrors for each datastore
         ManagedObjectReference[] mirrors = extractMirrors(datastore, datastores);
         // An empty result leaves mirrors unset, which addMirrorDatastores skips because it checks
         // for null.
         if (ArrayUtils.isEmpty(mirrors)) {
            continue;
         }

         datastore.mirrors = mirrors;
      }
   }

   /**
    * query all datastores (all-vCSs) from the dataservice.
    * @return it can be null.
    * @throws Exception
    */
   ResultItem[] getAllDatastores() throws Exception {
      // A constraint carrying only a target type selects every datastore the data service knows,
      // across servers.
      Constraint constraint = new Constraint();
      constraint.targetType = Datastore.class.getSimpleName();
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
                                                 new String[] { DATASTORE_URL_PROPERTY });
      query.name = "retrieveAllDatastoresGlobally";
      // May be null when the result has no items; extractMirrors then treats the candidates as
      // empty.
      ResultItem[] datastores = QueryUtil.getData(_dataService, query).items;
      return datastores;
   }

   /**
    * Extracts the references of the mirrors of one datastore into an array:
    * the candidates with the same url but a different reference.
    * @param datastore the datastore whose mirrors are looked for
    * @param candidateMirrors  the datastores with their url
    * @return not null, result can be empty array.
    */
   static ManagedObjectReference[] extractMirrors(DatastoreMirrorsInfo datastore,
                                           ResultItem[] candidateMirrors) {
      // Grows by one copy per match through ArrayUtils.add, so the method never returns null.
      ManagedObjectReference[] mirrors = new ManagedObjectReference[0];
      // A missing datastore or reference gives no mirrors instead of failing.
      if (datastore == null  || datastore.ref == null) {
         _logger.warn("DatastoreRef is null! Return an empty array.");
         return mirrors;
      }

      if (ArrayUtils.isEmpty(candidateMirrors)) {
         _logger.warn("No candidate mirrors provided! Return an empty array.");
         return mirrors;
      }

      for (ResultItem datastoreData : candidateMirrors) {
         // Candidates without properties are skipped, since their url cannot be compared.
         if (ArrayUtils.isEmpty(datastoreData.properties)) {
            _logger.warn("Empty datastore props array - " + Arrays.toString(datastoreData.properties));
            continue;
         }

         // Only the first property is checked, because getAllDatastores requests summary.url
         // alone.
         PropertyValue pv = datastoreData.properties[0];
         if (!(pv.resourceObject instanceof ManagedObjectReference
               && pv.value instanceof String)) {
            _logger.warn("Bad datastore data - " + pv.value + ", " + pv.resourceObject);
            continue;
         }

         ManagedObjectReference mirrorRef = (ManagedObjectReference) pv.resourceObject;
         String mirrorUrl = (String) pv.value;
         // The datastore's url must not be null; infos built in buildIsoImageConstraint always
         // have a String url.
         if (!datastore.url.equals(mirrorUrl)) {
            continue;
         }

         // Compared with ManagedObjectUtil.areEqual rather than by object identity, so the same
         // datastore from a separate query is still excluded.
         if (ManagedObjectUtil.areEqual(datastore.ref, mirrorRef)) {
            // the datastore itself is not its own mirror
            continue;
         }

         // For example, datastore-1 with url U and candidates datastore-1 (U), datastore-7 (U) and
         // datastore-9 (V) give the mirrors [datastore-7].
         mirrors = (ManagedObjectReference[]) ArrayUtils.add(mirrors, mirrorRef);
      }

      return mirrors;
   }

   /**
    * An item passes when isStreamOptimized equals false or equals the string literal "NULL"; the
    * two conditions are joined by OR.
    */
   private Constraint buildStreamOptimizedConstraint() {
      PropertyConstraint propConstraint1 = QueryUtil.createPropertyConstraint(
            "com.vmware.content.library.Item", IS_STREAM_OPTIMIZED, Comparator.EQUALS,
            false);
      PropertyConstraint propConstraint2 = QueryUtil.createPropertyConstraint(
            "com.vmware.content.library.Item", IS_STREAM_OPTIMIZED, Comparator.EQUALS,
            "NULL");
      Constraint streamOptimizedConstraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            propConstraint1, propConstraint2 }, Conjoiner.OR);
      streamOptimizedConstraint.targetType = "com.vmware.content.library.Item";
      return streamOptimizedConstraint;
   }

   /**
    * Composes a libraryItemWithIsoPath from the ItemModel and the hostUuid that
    * is used for the URI target creation.
    */
   private LibraryItemModelWithIsoPath buildLibraryItemWithIsoPath(ItemModel itemModel,
         String hostUuid) {
      LibraryItemModelWithIsoPath itemModelWithIsoPath = new LibraryItemModelWithIsoPath();
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(hostUuid);

      // The library name is read on the same node as the item, using the library id from the item
      // model.
      String libraryName = _libraryService.get(itemModel.getLibraryId(), invConfig).getName();

      // The id is a new URI built from the item type, the item id and the host uuid, so it points
      // back to the node the item came from.
      itemModelWithIsoPath.id = VapiUriSchemeUtil.createUri(
            "com.vmware.content.library.Item", itemModel.getId().toString(), hostUuid);
      itemModelWithIsoPath.name = itemModel.getName();
      // The ISO path is fetched separately, so a failure here aborts the whole build and the
      // caller's catch block takes over.
      itemModelWithIsoPath.isoPath = _contentLibIsoPathService.getDatastorePath(itemModel.getId(),
            invConfig);
      // Built from the item name and library name, in the same format as
      // getContentLibraryFriendlyIsoPath.
      itemModelWithIsoPath.friendlyName = buildFriendlyIsoName(itemModel.getName(), libraryName);

      return itemModelWithIsoPath;
   }

   private ManagedObjectReference[] getAccessibleDatastores(ManagedObjectReference computeResource) {
      ManagedObjectReference[] datastores = null;

      try {
         // Any exception is logged and the method returns null, which callers treat as an unknown
         // datastore set.
         datastores =
               (ManagedObjectReference[]) _queryExecutor.getProperty(computeResource, "datastore");
      } catch(Exception e) {
         _logger.error("Error getting accessible datastores for: " + computeResource.toString(), e);
      }

      return datastores;
   }

   /**
    * Produces "[contentLib] /<library>/<item>"; a null name is appended as the text "null".
    */
   private String buildFriendlyIsoName(String isoName, String libraryName) {
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(CL_PREFIX).append(" /");
      pathBuilder.append(libraryName).append("/");
      pathBuilder.append(isoName);
      return pathBuilder.toString();
   }

   private String getDataStoreUri(ManagedObjectReference datastore) {
      // For example, value "datastore-12" and server guid "g1" give "datastore-12:g1", the form
      // matched against the library datastore ids.
      return datastore.getValue() + ":" + datastore.getServerGuid();
   }

   /**
    * Copies the default text of each message from InvalidArgument or Unauthorized; any other
    * exception gives an empty list.
    */
   private List<String> getErrorMessagesFromCLException(Exception e) {
      List<String> errorMessages = new ArrayList<String>();
      if (e instanceof InvalidArgument) {
         List<LocalizableMessage> messages = ((InvalidArgument) e).getMessages();
         for (LocalizableMessage message : messages) {
            errorMessages.add(message.getDefaultMessage());
         }
      }

      if (e instanceof Unauthorized) {
         List<LocalizableMessage> messages = ((Unauthorized) e).getMessages();
         for (LocalizableMessage message : messages) {
            errorMessages.add(message.getDefaultMessage());
         }
      }

      return errorMessages;
   }

   private Map<String, Object> getPropertiesMapFromArray(PropertyValue[] properties) {
      Map<String, Object> resultsMap = new HashMap<>();
      // If two properties share a name, the later one overwrites the earlier in the map.
      for(PropertyValue property : properties) {
         resultsMap.put(property.propertyName, property.value);
      }

      return resultsMap;
   }

   private Map<String, Object> getPropertiesMapWithShortNames(Map<String, Object> propertyMap) {
      Map<String, Object> resultMap = new HashMap<String, Object>();

      // An empty input gives an empty map; otherwise all eleven short keys are present even when
      // their source property is absent.
      if (!propertyMap.isEmpty()) {
         resultMap.put("id", propertyMap.get("id"));
         resultMap.put("name", propertyMap.get("com.vmware.content.library.ItemModel/name"));
         resultMap.put("itemType", propertyMap.get("com.vmware.content.library.ItemModel/itemType.@formatted"));
         resultMap.put("lastModifiedTime", propertyMap.get("com.vmware.content.library.ItemModel/lastModifiedTime"));
         resultMap.put("isPublished", propertyMap.get("isPublished"));
         resultMap.put("isSubscribed", propertyMap.get("com.vmware.content.library.ItemModel/isSubscribed"));
         resultMap.put("isCached", propertyMap.get("com.vmware.content.library.ItemModel/isCached.@formatted"));
         resultMap.put("libraryName", propertyMap.get("com.vmware.content.library.ItemModel/libraryName"));
         resultMap.put("libraryId", propertyMap.get("com.vmware.content.library.ItemModel/libraryId"));
         resultMap.put("size", propertyMap.get("com.vmware.content.library.ItemModel/size.@formatted"));
         resultMap.put("description", propertyMap.get("com.vmware.content.library.ItemModel/description"));
      }

      return resultMap;
   }

}

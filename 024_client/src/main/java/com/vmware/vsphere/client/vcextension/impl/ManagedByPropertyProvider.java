package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vcextension.RemoteImageManager;
import com.vmware.vsphere.client.vcextension.RemoteImageSpec;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ManagedByPropertyProvider provides the managed-by related properties of
 * an object. More specifically:
 * 	- managedByInfo - a text describing by which extension an entity is managed
 * 	- managedByIcon16 - a 16 by 16 pixel icon for the managing extension
 * 	- managedByIcon32 - a 32 by 32 pixel icon for the managing extension
 */
public class ManagedByPropertyProvider implements PropertyProviderAdapter {
   private static final String PROPERTY_MANAGED_BY_16 = "managedByIcon16";
   private static final String PROPERTY_MANAGED_BY_32 = "managedByIcon32";
   private static final String PROPERTY_MANAGED_INFO =  "managedByInfo";

   /**
    * Keys are the supported object types and values are the property read to find the managing
    * extension. Iteration order is not fixed because this is a HashMap.
    */
   private static final Map<Class<?>, String> MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE = new HashMap<Class<?>, String>();

   // Maps supported types to the name of the property that is used to get the managedBy relationship
   static {
      MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.put(VirtualMachine.class, "config.managedBy");
      MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.put(VirtualApp.class,     "vAppConfig.managedBy");
   }

   private static final String[] SUPPORTED_PROPERTIES =
   {
      PROPERTY_MANAGED_BY_16,
      PROPERTY_MANAGED_BY_32,
      PROPERTY_MANAGED_INFO
   };

   private static final Log _logger= LogFactory.getLog(ManagedByPropertyProvider.class);
   private final DataService _dataService;
   /**
    * This may stay null. Extension lookups are then skipped, so every managedByInfo value is the
    * extension key and both icons are null.
    */
   private VcExtensionManagerProxy _extensionManager;

   // Contains all the known management info about a managed object
   private class ManagementInfo {
      // The object that is managed/invoked from the extension
      public ManagedObjectReference managedObject;
      // Management metadata (as provided by the extension)
      public ManagedByInfo managedByInfo;
      // Host name of the extension inferred from the endpoint URI
      public String extensionHost;
      // The managing extension
      public Extension extension;
      // Management metadata in the extension (e.g. icons for the first level)
      public ManagedEntityInfo managedEntityInfo;
   }

   /**
    * Constructs and registers the ManagedBy property provider.
    *
    * @param registry - used for registration
    * @param dataService - used for querying properties on objects
    */
   public ManagedByPropertyProvider(DataServiceExtensionRegistry registry,
         DataService dataService) {
      Validate.notNull(registry,    "extension registry null");
      Validate.notNull(dataService, "data service null");

      // The adapter is registered for the types in MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE, each
      // advertising all three properties.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   public VcExtensionManagerProxy getExtensionManagerProxy() {
      return _extensionManager;
   }

   public void setExtensionManagerProxy(VcExtensionManagerProxy extensionManager) {
      _extensionManager = extensionManager;
   }

   /**
    * Return information about the types (e.g. virtual machines) and properties
    * (e.g. managed by information) supported by the adapter.
    *
    * @return a list of supported types and properties
    */
   private TypeInfo[] getProvidedTypeInfos() {
      List<TypeInfo> typeInfos = new ArrayList<>();

      for (Class<?> type : MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.keySet()) {
         TypeInfo typeInfo = new TypeInfo();
         typeInfo.type = type.getSimpleName();
         // Every TypeInfo shares this same array instance.
         typeInfo.properties = SUPPORTED_PROPERTIES;
         typeInfos.add(typeInfo);
      }

      // One TypeInfo is produced per supported type, currently two.
      return ArrayUtil.toArray(typeInfos, TypeInfo.class);
   }

   /**
    * Implements the most important method for a PropertyProviderAdapter. Returns
    * information about the ManagedBy relation to an extension.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ValidationUtil.paramsNotNull(propertyRequest);

      final Object[]        objects    = propertyRequest.objects;
      final PropertySpec[]  properties = propertyRequest.properties;

      // errors and results for the specific property request
      // initialized as empty and filled as we go through the process
      List<ResultItem> results = new ArrayList<>();
      List<Exception> errors   = new ArrayList<>();

      // A null or empty input returns an empty result set rather than an error result, and no
      // query is made.
      if (ArrayUtil.isNullOrEmpty(objects) || ArrayUtil.isNullOrEmpty(properties)) {
         _logger.warn("Property provider adapter got a null or empty list of "
                    + "properties or objects");
         return ResultUtil.newEmptyResultSet();
      }

      // Collect the property names requested - there are no duplicates because
      // a set is returned
      Set<String> propertyNames = getPropertyNames(properties);

      // Split the objects on their type (e.g. VMs and vApps)
      Map<String, List<ManagedObjectReference>> morefsByQueryProperty
         = splitByQueryProperty(objects);

      // ManagementInfo instances will be collected here. At this stage they only
      // contain information about the object being managed by an extension.
      List<ManagementInfo> infos = new ArrayList<>();

      /*
       * This loop takes care of retrieving what extension is managing a given
       * object through the config.managedBy and vAppConfig.managedBy properties.
       */
      for (String propertyName : morefsByQueryProperty.keySet()) {
         // A failed query for one property is recorded and the loop moves on, so the other object
         // types still get results. Objects from the failed group get no ManagementInfo and so no
         // result item at all.
         try {
            List<ManagedObjectReference> items = morefsByQueryProperty.get(propertyName);
            getManagementInfo(items, propertyName, infos);

         } catch (Exception ex) {
            // Add the exception to the error list and continue processing
            _logger.error("Data service exception when querying the property " +
                    propertyName + " for " + infos.size() + "objects");
            errors.add(ex);
         }
      }

      /*
       * This step takes care of retrieving the extension details for the already
       * collected list of extension keys. In the process more information is
       * gathered, which is needed for the icons.
       */
      if (_extensionManager == null) {
         // If we were unable to obtain a reference to an ExtensionManager we
         // assume the caller does not care about the extension info required
         // for icons etc, so we just skip it.
         _logger.debug("No ExtensionManager available");
      } else {
         // Gather more information about the extensions - this gives us the
         // icon details as well as the extension label when needed.
         getExtensionInfo(infos);
      }

      // Now all the available information are collected and we have a list
      // of objects to return. For each one we should parse the results and
      // create ResultItem instances containing the requested property
      // values.

      for (ManagementInfo managedByObject : infos) {
         // This only warns. The item is still returned, with the extension key as its label and no
         // icons.
         if (_extensionManager != null && managedByObject.extension == null
               && managedByObject.managedByInfo != null) {
            // Since we have an ExtensionManager instance to use we assume
            // there have been an effort to retrieve extension details and
            // such details could not be found.
            // Otherwise - if the extension is not found we treat it as
            // not caring about extensions.

            String msg = managedByObject.managedObject + " specifies a "
                       + "managedBy relation to an extension with the key "
                       + managedByObject.managedByInfo.extensionKey
                       + " but no such extension is registered";
            _logger.warn(msg);
         }

         ResultItem item = getResultItem(managedByObject,
                                         propertyNames);
         results.add(item);
      }

      ResultSet result;

      // Errors do not discard partial results. The error result set still receives the items built
      // for the groups that succeeded.
      if (!errors.isEmpty()) {
         result = ResultUtil.newErrorResultSet(
            ArrayUtil.toArray(errors, Exception.class));
      } else {
         // A plain result set is used when every query succeeded.
         result = new ResultSet();
      }

      // Items are attached in both branches, so an error result set can still carry results.
      result.items = ArrayUtil.toArray(results, ResultItem.class);

      return result;
   }

   /**
    * Takes an array of PropertySpec instances and aggregates all requested
    * property names.
    *
    * @param properties the array of property specifications
    *
    * @return the set of distinct properties requested
    */
   private Set<String> getPropertyNames(PropertySpec[] properties) {
      Set<String> propertyNames = new HashSet<>();

      for (PropertySpec spec : properties) {
         // Names repeated across several specs collapse into one entry, so each property is
         // produced at most once per object.
         for (String propertyName : spec.propertyNames) {
            propertyNames.add(propertyName);
         }
      }

      return propertyNames;
   }

   /**
    * Takes a list of objects and splits them into lists based on the property
    * to query for that type of objects.
    *
    * The MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE map is used for determining the
    * property name for a given type.
    *
    * Objects that are not ManagedObjectReference-s are skipped and a warning
    * is logged.
    *
    * Preconditions:
    *    - objects is not null
    *
    * @param objects a list of ManagedObjectReference-s
    * @return a map keyed on property name - for example "config.managedBy", with
    *           each entry containing the object references for which that
    *           property should be queried
    */
   private Map<String, List<ManagedObjectReference>>
         splitByQueryProperty(Object[] objects) {
      assert objects != null;

      Map<String, List<ManagedObjectReference>> result = new HashMap<>();

      for (Object object : objects) {
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference moRef = (ManagedObjectReference) object;
            // The type decides which managedBy property is queried. VirtualMachine and VirtualApp
            // are the only types in the map.
            Class<?> managedType = ManagedObjectUtil.getType(moRef);
            String propertyName = MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.get(managedType);
            // The assert only holds for the types registered in
            // MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE. Any other type maps to null.
            assert propertyName != null;

            // Grouping lets each property be fetched with a single query. For example, three VMs
            // and one vApp give two lists and two data queries.
            if (!result.containsKey(propertyName)) {
               result.put(propertyName, new ArrayList<ManagedObjectReference>());
            }

            result.get(propertyName).add(moRef);
         } else {
            // Only ManagedObjectReference objects are supported here
            _logger.warn("ManagedBy info was requested for an unsupported type of reference: "
               + object.getClass().getCanonicalName());
         }
      }

      return result;
   }

   /**
    * Iterates through the list of ManagementInfo instances and groups them
    * into buckets based on the server from which the object originates.
    * This is useful since communicating with vCenter will yield better
    * performance if properties can be collected for several objects at
    * once.
    *
    * @param infos a list of management info items where some or all may
    *              come from different servers
    *
    * @return a map keyed on the server GUID where each entry contains the
    *             subset of the list that belongs to said server GUID.
    */
   private Map<String, List<ManagementInfo>> splitByServerGuid(List<ManagementInfo> infos) {
      Map<String, List<ManagementInfo>> result = new HashMap<>();

      for (ManagementInfo info : infos) {
         // Objects are bucketed by the GUID of the server they came from, and a null GUID forms
         // its own bucket.
         String serverGuid = info.managedObject.getServerGuid();

         // Objects sharing a server GUID are grouped together. For example, five objects on two
         // servers give two lists, and one extension lookup is made per server.
         if (!result.containsKey(serverGuid)) {
            result.put(serverGuid, new ArrayList<ManagementInfo>());
         }

         result.get(serverGuid).add(info);
      }

      return result;
   }

   /**
    * Given an array of objects and a property to query for each object, this
    * method executes a data query and stores the results into ManagementInfo
    * instances and adds these to a specified list.
    *
    * In most situations one property will be queried for a list of objects. E.g.
    * [config.managedBy] queried on [vm1, vm2, vm3]
    *
    * Preconditions:
    *     - objects is not null
    *     - property is not null or empty
    *     - target is not null
    *
    * @param objects the list of objects where each of these should have the same
    *                property queried on them.
    * @param property the name of the property that should be queried for each
    *                 object.
    * @param target a reference to a collection that this method will place each
    *               constructed management info instance in.
    *
    * @throws Exception
    */
   private void getManagementInfo(
         List<ManagedObjectReference> objects,
         String property,
         Collection<ManagementInfo> target) throws Exception {

      assert objects != null && !StringUtil.isNullOrEmpty(property)
         && target != null;

      // Determine where to query
      Object[] queryContext = ArrayUtil.toArray(objects, ManagedObjectReference.class);
      // A ManagementInfo is created only for objects that come back in the returned values. Any
      // requested object missing from them produces no result item.
      PropertyValue[] values = QueryUtil.getProperty(
         _dataService,
         queryContext,
         property);

      // For each value create a management info instance holding the
      // relevant managedBy data
      for (PropertyValue pv : values) {
         assert pv.resourceObject != null;
         assert pv.resourceObject instanceof ManagedObjectReference;

         // Every value is expected to belong to the one property queried for this group.
         assert property.equals(pv.propertyName);
         // The cast below relies on each value being a ManagedByInfo.
         assert pv.value instanceof ManagedByInfo;

         ManagementInfo inf = new ManagementInfo();
         inf.managedObject = (ManagedObjectReference)pv.resourceObject;
         inf.managedByInfo = (ManagedByInfo)pv.value;
         target.add(inf);
      }
   }

   /**
    * Queries for the available extensions registered with vCenter - specifically
    * the extension details about each extension managing objects in the list of
    * ManagementInfo instances passed to this method. The extension details are
    * added to the ManagementInfo instances in place.
    *
    * Preconditions:
    *     - infos is not null
    *
    * @param infos a list of ManagementInfo instances holding a reference to the
    *              managed object and basic management information about it.
    */
   private void getExtensionInfo(List<ManagementInfo> infos) {
      // Callers only reach this when a proxy is set.
      assert _extensionManager != null : "null extensionmanager proxy";

      // Group the items based on the server from which the managed objects come
      // so we can query extensions on all objects from the same server.
      // This results in better performance in most cases.

      Map<String, List<ManagementInfo>> objectsByServer = splitByServerGuid(infos);

      // Collect the extensions managing objects on each server and use some
      // vim API methods and our vim services proxy to fetch the extension
      // details for those extensions.
      // Then iterate over the objects from this server and keep track of the
      // extension details instance for each object.

      Map<String, List<Extension>> extensionsByServerGuid =
         _extensionManager.getAllExtensionsForServers(objectsByServer.keySet());

      // Each server group is matched only against extensions from the same server GUID, because
      // extension keys are looked up per server.
      for (String serverGuid : objectsByServer.keySet()) {
         List<ManagementInfo> managedByObjects = objectsByServer.get(serverGuid);
         Collection<Extension> serverExtensions = extensionsByServerGuid.get(serverGuid);
         addExtensionInfo(managedByObjects, serverGuid, serverExtensions);
      }
   }

   /**
    * Given a list of ManagementInfo instances for which all the elements
    * belong to the same server identified by serverGuid and given a list
    * of extension details from said server this method matches extension
    * managed-by details to extensions and stores it in the ManagementInfo
    * instances.
    *
    * @param infos a list of ManagementInfo instances from the same server
    * @param serverGuid the guid of the server to which all instances refer to
    * @param serverExtensions a list of Extension details instances from said
    *                         server; this method looks up extension details for each
    *                         element based on the extensionKey specified in the
    *                         {@link com.vmware.vim.binding.vim.ext.ManagedByInfo
    *                         ManagedByInfo} instances in the list
    */
   private void addExtensionInfo(
         List<ManagementInfo> infos,
         String serverGuid,
         Collection<Extension> serverExtensions) {
      assert infos != null;

      // Assume all the objects came from the same server
      VcService vcService = VimSessionUtil.getService(serverGuid);

      // Cache the extension details in a map - not all keys may be found there
      Map<String, Extension> extensionsByKey = new HashMap<>();

      // If two extensions report the same key, the one iterated last replaces the earlier one.
      for (Extension extension : serverExtensions) {
         extensionsByKey.put(extension.key, extension);
      }

      // The URI of the server is used to infer the extension server from the
      // extension URLs
      URI vcUri = URI.create(vcService.getServiceUrl());

      // For each managementinfo item find the extension details that the item
      // is based on and store that in the instance (in place).
      for (ManagementInfo info : infos) {
         // getManagementInfo always fills managedObject. managedByInfo is null for objects that no
         // extension manages, and those have no extension to look up.
         assert info.managedObject != null;
         if (info.managedByInfo == null) {
            continue;
         }

         // Extension keys are resolved against this server's extensions only.
         Extension managingExtension = extensionsByKey.get(
            info.managedByInfo.extensionKey);

         // For icons etc we need the host from the vc service
         // as the server in the URL is often something not-valid
         info.extensionHost = vcUri.getHost();

         // extensionHost is already set when the extension is missing. managedEntityInfo stays
         // null in that case, so both icon getters still return null for this object.
         if (managingExtension == null) {
            // An error has occured - there SHOULD be an extension that manages
            // the object. Something is wrong with either vCenter or ESX.
            _logger.error("The managed-by info on the object "
                        + info.managedObject + " refers to an extension "
                        + "that is unavailable.");
            continue;
         }

         info.extension = managingExtension;

         // There is no break, so if several entries share the requested type, the last one wins.
         // When nothing matches, managedEntityInfo stays null and no icon is produced.
         if (managingExtension.managedEntityInfo != null) {
            for (ManagedEntityInfo mei : managingExtension.managedEntityInfo) {
               // Entries are matched on the type named in the object's managedBy info.
               if (mei.type.equals(info.managedByInfo.type)) {
                  info.managedEntityInfo = mei;
               }
            }
         }
      }
   }

   /**
    * Receives a ManagementInfo instance with all the information needed and
    * constructs a ResultItem with the PropertyValue-s needed for the object.
    * The PropertyValue instances that will be returned in the result item are
    * based on the set of property names passed to this method.
    *
    * Preconditions:
    *     - info not null
    *
    * @param info the ManagementInfo instance for which to create the result item
    * @param propertyNames the list of requested properties for the object. This
    *                      is used to determine which properties should actually
    *                      be included in the result set.
    *
    * @return a ResultItem instance with possibly a bunch of PropertyValue
    *            instances that repesent the requested properties - but no more
    *            than that.
    */
   private ResultItem getResultItem(
         ManagementInfo info,
         Set<String> propertyNames) {
      assert info != null;

      // This is the list of property values that will become the ManagedBy
      // info for the object.
      ArrayList<PropertyValue> propertyValues = new ArrayList<>();

      // Each supported property is added only when it was requested. Unknown names are ignored, so
      // an item can end up with an empty property array.
      if (propertyNames.contains(PROPERTY_MANAGED_INFO)) {
         String mbInfoString = getManagedByInfoString(info);
         PropertyValue property = ResultUtil.newProperty(PROPERTY_MANAGED_INFO,
            mbInfoString, info.managedObject);
         propertyValues.add(property);
      }

      if (propertyNames.contains(PROPERTY_MANAGED_BY_16)) {
         RemoteImageSpec image16 = getManagedBy16ImageSpec(info);
         PropertyValue property = ResultUtil.newProperty(PROPERTY_MANAGED_BY_16,
            image16, info.managedObject);
         propertyValues.add(property);
      }

      if (propertyNames.contains(PROPERTY_MANAGED_BY_32)) {
         RemoteImageSpec image32 = getManagedBy32ImageSpec(info);
         PropertyValue property = ResultUtil.newProperty(PROPERTY_MANAGED_BY_32,
            image32, info.managedObject);
         propertyValues.add(property);
      }

      ResultItem result = new ResultItem();
      // The item is keyed on the same reference used in each property value, so callers can match
      // values to objects.
      result.resourceObject = info.managedObject;
      result.properties = ArrayUtil.toArray(propertyValues, PropertyValue.class);

      return result;
   }

   /**
    * Return a text summary of the managedBy info for the managed object.
    *
    * @return The label/name of the extension or the extension key.
    */
   private String getManagedByInfoString(ManagementInfo info) {
      // Returning null gives the property a null value rather than failing the item.
      if (info == null || info.managedByInfo == null) {
         return null;
      }

      if (info.extension == null) {
         _logger.debug("Unable to find extension with key '"
               + info.managedByInfo.extensionKey + "' - returning extension"
               + " key instead of name");
         // Without extension details the raw key is the only name available.
         return info.managedByInfo.extensionKey;
      }

      // With an extension present, the label from its description is returned instead of the key.
      return info.extension.description.label;
   }

   /**
    * Return a 16 by 16 icon for the given entity. If no such icon is registered
    * null is returned.
    *
    *
    * @return An image specification for a 16 by 16 pixel icon for the extension
    *         managing the given object. Null if no icon is available.
    */
   private RemoteImageSpec getManagedBy16ImageSpec(ManagementInfo info)
   {
      /*
       * Without the extension host or the matching managed entity info there
       * is no icon to resolve.
       */
      if (info == null || info.extensionHost == null || info.managedEntityInfo == null) {
         return null;
      }

      /*
       * These icons definetly exist. If they don't the intented object's
       * simply either lacks a type, belongs to the wrong extension or
       * isn't even invoked by an extension.
       */

      /*
       * smallIconUrl is a 16 by 16 pixel icon for the entity - if it exists
       * we will use that icon for the object managed by the extension.
       */
      if (info.managedEntityInfo.smallIconUrl != null
            && !info.managedEntityInfo.smallIconUrl.isEmpty()) {

         // String.replace substitutes every '*' in the URL with the vCenter host, not only the
         // first one.
         String url = info.managedEntityInfo.smallIconUrl.replace("*", info.extensionHost);
         RemoteImageSpec ris = RemoteImageManager.getInstance().getResized(url, 16, 16);
         // A null from the resize of the small icon is not final. Control falls through and tries
         // iconUrl scaled down to 16 by 16.
         if (ris != null) {
            return ris;
         }
      }

      /*
       * If no smallIcon exists, then see if we can find and resize the iconUrl
       * through the RemoteImageManager.
       */
      if (info.managedEntityInfo.iconUrl != null
            && !info.managedEntityInfo.iconUrl.isEmpty())
      {
         String url = info.managedEntityInfo.iconUrl.replace("*", info.extensionHost);
         // With no usable small icon, the full icon is scaled down to 16 by 16. The result may
         // still be null.
         return RemoteImageManager.getInstance().getResized(url, 16, 16);
      } else {
         return null;
      }
   }

   /**
    * Return a 32 by 32 icon for the given entity. If no such icon is registered
    * null is returned.
    *
    * @return An image specification for a 32 by 32 pixel icon for the extension
    *         managing the given object. Null if no icon is available.
    */
   private RemoteImageSpec getManagedBy32ImageSpec(ManagementInfo info)
   {
      /*
       * Without the extension host or the matching managed entity info there
       * is no icon to resolve.
       */
      if (info == null || info.extensionHost == null || info.managedEntityInfo == null) {
         return null;
      }

      /*
       * These icons definetly exist. If they don't the intented object's
       * simply either lacks a type, belongs to the wrong extension or
       * isn't even invoked by an extension.
       */

      /*
       * If iconUrl exists, then we use it and resize to 32 by 32 pixels.
       */
      if (info.managedEntityInfo.iconUrl != null
            && !info.managedEntityInfo.iconUrl.isEmpty()) {
         String url = info.managedEntityInfo.iconUrl.replace("*", info.extensionHost);
         // smallIconUrl is never considered here. The 32 pixel icon is derived only from iconUrl,
         // so an extension with only a small icon yields null.
         return RemoteImageManager.getInstance().getResized(url, 32, 32);
      } else {
         return null;
      }
   }
}

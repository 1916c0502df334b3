/*
 * Computes the derived "permissionViewData" property for inventory objects, tags, categories and
 * the global-permission root node, and serves it through the data service once initialize has
 * registered the adapter. getProperties first swaps each standalone host for its parent
 * ComputeResource, keeping a map so results can be reported against the host again. Raw
 * permissions come either from the "entityPermission" source property that the framework passes
 * in, or from a query for "entityPermissionComputed". computePermissionItems then turns them into
 * PermissionItemData rows, marking global, local and inherited permissions. It fills inherited
 * rows' entity names and host ids with two batched queries.
 */
package com.vmware.vsphere.client.permission;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.util.PropertyValueMap;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.PermissionInfo;
import com.vmware.vsphere.client.security.impl.VCAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the permissions for the given object
 *
 */
public class PermissionsPropertyProviderAdapter implements
       DerivedPropertyProviderAdapter {
   private static final Log _logger = LogFactory
      .getLog(PermissionsPropertyProviderAdapter.class);

   /**
    * The only property this adapter answers; isValidPropertyRequest rejects requests that name
    * anything else.
    */
   private static String PERMISSION_VIEW_DATA_PROP = "permissionViewData";
   /**
    * Source property declared in getTypeInfo, so the framework can hand its raw Permission[] to
    * getProperties through derivedPropertyData.
    */
   private static String ENTITY_PERMISSION_DATA_PROP = "entityPermission";    
   /**
    * Tag and category types are namespaced strings rather than vim binding class names, so they
    * are listed as literals.
    */
   private static final String TAG_TYPE ="inventoryservice:InventoryServiceTag";
   private static final String CATEGORY_TYPE ="inventoryservice:InventoryServiceCategory";
   private static String PARENT_PROP = "parent";
   private static String NAME_PROP = "name";
   private static String HOST_PROP = "host";
   
   private final QueryExecutor _queryExecutor;
   private final ObjectReferenceService _objectReferenceService;
   private final DataServiceExtensionRegistry _dataServiceExtensionRegistry;

   /**
    * Each entry becomes one TypeInfo in getTypeInfo; simple class names such as "HostSystem" are
    * the same strings that getResourceObjectType returns and that this class compares against.
    */
   private final String[] _supportedTypes = {
      VmwareDistributedVirtualSwitch.class.getSimpleName(),
      DistributedVirtualSwitch.class.getSimpleName(),
      Folder.class.getSimpleName(),
      Datacenter.class.getSimpleName(),
      ComputeResource.class.getSimpleName(),
      HostSystem.class.getSimpleName(),
      VirtualMachine.class.getSimpleName(),
      VirtualApp.class.getSimpleName(),
      ClusterComputeResource.class.getSimpleName(),
      ResourcePool.class.getSimpleName(),
      Network.class.getSimpleName(),
      DistributedVirtualPortgroup.class.getSimpleName(),
      Datastore.class.getSimpleName(),
      StoragePod.class.getSimpleName(),
      OpaqueNetwork.class.getSimpleName(),
      ContentLibrary.class.getSimpleName(),
      ContentLibraryItem.class.getSimpleName(),
      TAG_TYPE,
      CATEGORY_TYPE,
      // root node of the global permissions, which is not a ManagedEntity
      "acl:RootPermissionNode"
   };

   public PermissionsPropertyProviderAdapter(
         DataServiceExtensionRegistry registry,
         QueryExecutor queryExecutor,
         ObjectReferenceService objectReferenceService) {
      _queryExecutor = queryExecutor;
      _objectReferenceService = objectReferenceService;
      _dataServiceExtensionRegistry = registry;
   }

   /**
    * Must run before the data service routes any permissionViewData request here; all supported
    * types are registered in one call.
    */
   public void initialize() {
      _dataServiceExtensionRegistry.registerDataAdapter(this, getTypeInfo());
   }

   public void destroy() {
      _dataServiceExtensionRegistry.unregisterDataAdapter(this);
   }

   /**
    * Returns null for an invalid request or when no object survives the host-to-parent mapping.
    * Returns a ResultSet carrying the error when a host parent or permission query fails.
    * Otherwise there is one ResultItem for each object that has at least one permission.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      if (!isValidPropertyRequest(propertyRequest)) {
         return null;
      }

      // map host objects to their compute resources
      Map<Object, Object> ctxObjects;
      try {
         // Keys are the objects actually queried; a value is the original host only where a
         // standalone host was replaced by its ComputeResource parent.
         ctxObjects = getActualCtxObjects(propertyRequest.objects);
      } catch (IllegalStateException e) {
         ResultSet errorRs = new ResultSet();
         errorRs.error = e;
         return errorRs;
      }
      // Empty happens, for example, when every requested object was a host whose parent could not
      // be read, since such hosts are dropped.
      if(ctxObjects==null || ctxObjects.isEmpty()){
         return null;
      }
      Object[] queryObjects = ctxObjects.keySet().toArray();
      ResultSet rs = new ResultSet();
      PropertyValue[] permissions = null;
      ManagedObjectReference mor = null;
      AuthorizationManager.Permission[] derivedPermissions = null;

      // For global permissions(RootNode scenario) we do not expect source properties
      // for given object, so we use this flag in order to 
      // avoid using the map returned by getSourcePropertyValuesByObject
      // since its value could be null
      boolean isEntityPermissionPropertySupportedInVcAndNotGlobalPermissionRequest = false;
      // Only the type of the first property spec decides whether this is a global-permission
      // request.
      String reqType = propertyRequest.properties[0].type;
      boolean isGlobalPermissionRequest = reqType != null 
         && reqType.equals("acl:RootPermissionNode");
      if (!isGlobalPermissionRequest) {
         // The source-property path uses only the first requested object, because the derived
         // values are read for that reference alone.
         mor = (ManagedObjectReference) propertyRequest.objects[0];
         if (derivedPropertyData != null) {
            derivedPermissions =(AuthorizationManager.Permission[])
               derivedPropertyData.getSourcePropertyValuesByObject()
               .get(mor).get(ENTITY_PERMISSION_DATA_PROP);
            // A null array means no entityPermission value was supplied, so control falls through
            // to the query path.
            isEntityPermissionPropertySupportedInVcAndNotGlobalPermissionRequest = derivedPermissions!=null;
         }
      }
      if (isEntityPermissionPropertySupportedInVcAndNotGlobalPermissionRequest) {
         // we managed to get entity permission data from the pre-registered source properties
         permissions = framePermissionsFromDerivedData(derivedPermissions,
            mor, ctxObjects);
      } else {
         // entity permission data is not available as source property so we have to fetch it
         // through the query executor
         try{
            // This path queries every mapped key, so a standalone host is asked about through its
            // ComputeResource.
            permissions = _queryExecutor.getProperty(queryObjects,
               "entityPermissionComputed");
         } catch (Exception e) {
            _logger.error("Error while getting entity permissions:" + e.getMessage());
            rs.error = e;
            return rs;
         }
         
      }
      // Both paths produce PropertyValues whose resourceObject is a key of ctxObjects, which
      // createResultItem relies on to map back to hosts.
      List<ResultItem> resultItems = computePermissionItems(permissions, ctxObjects);

      rs.items = resultItems.toArray(new ResultItem[resultItems.size()]);

      return rs;
   }

   /**
    * Transforms the Permission[] registered as source property into
    * PermissionInfo objects used as value of the property 'permissionViewData'
    * @param permissions
    * @param mor
    * @param ctxObjects
    * @return
    */
   private PropertyValue[] framePermissionsFromDerivedData(
            AuthorizationManager.Permission[] permissions, ManagedObjectReference mor,
            Map<Object, Object> ctxObjects) {
      // Output keeps the input order and size: one PermissionInfo for each Permission, all wrapped
      // in a single PropertyValue.
      PermissionInfo[] pInfos = new PermissionInfo[permissions.length];
      PropertyValue pValue = new PropertyValue();
      pValue.propertyName = PERMISSION_VIEW_DATA_PROP;
      // For a standalone host this is its ComputeResource, matching the key shape the query path
      // would produce.
      pValue.resourceObject = getResourceObject(mor, ctxObjects);

      int counter = 0;
      for (AuthorizationManager.Permission permission : permissions) {
         // Read before conversion because the entity is overwritten below for global permissions.
         boolean isGlobalPermission = permission.getEntity() == null;
         PermissionInfo pInfo = getPermissionInfo(permission, mor);
         pInfos[counter++] = pInfo;
         if (isGlobalPermission) {
            // Tagging the entity with the root node URI is what lets isGlobalPermission in
            // computePermissionItems flag the row as global.
            pInfo.permission.entity = AuthorizationObjectUtil.ROOT_NODE_URI;
         }
      }
      pValue.value = pInfos;
      return new PropertyValue[] {pValue};
   }

   /**
    * Returns the compute resource mapped to the given host, otherwise the given object itself
    * @param mor
    * @param ctxObjects
    * @return
    */
   private ManagedObjectReference getResourceObject(ManagedObjectReference mor,
            Map<Object, Object> ctxObjects) {
       // ctxObjects maps ComputeResource to host, so the host is found among the values and its
       // key returned. A host whose parent was not a ComputeResource has itself as key with a null
       // value, so the host itself is returned.
       if (ManagedObjectUtil.isOfType(mor, HostSystem.class)) {
           for (Map.Entry<Object, Object> entry : ctxObjects.entrySet()) {
              if (entry.getValue() != null && entry.getValue().equals(mor)) {
                 ManagedObjectReference hostParent = (ManagedObjectReference)entry.getKey();
                 if (ManagedObjectUtil.isOfType(hostParent, ComputeResource.class)) {
                    return hostParent;
                 }
              }
            
           }
       }
      return mor;
   }

   private PermissionInfo getPermissionInfo(AuthorizationManager.Permission permission, ManagedObjectReference mor) {
      PermissionInfo pInfo = new PermissionInfo();
      // The PermissionData is returned even when the role lookup below fails; only the label is
      // then left unset.
      PermissionData data = VCAuthorizationUtil.toPermissionData(permission);

      AuthorizationManager.Role role;
      try {
         // global permissions have no entity, so the role is looked up on the server of mor
         if (permission.getEntity() == null) {
            // A permission without an entity is global, so the role is resolved on the vCenter
            // server of the requested object.
            role = VCAuthorizationUtil.getRole(permission.roleId, mor.getServerGuid());
         } else {
            role = VCAuthorizationUtil.getRole(permission.roleId, permission.entity.getServerGuid());
         }
         // The label stays null if the role is unknown or unnamed, which leaves the row's role
         // text empty.
         if (role != null && role.name != null) {
            pInfo.label = AuthorizationUtil.getRoleLocalizedName(role.name);
         }
         
      } catch (Exception e) {
         // A role lookup failure is only logged, so one bad role does not fail the whole request.
         _logger.warn("Failed to retrieve role information:", e);
      }
      pInfo.permission = data;
      return pInfo;
   }

   /**
    * Builds one ResultItem for each PropertyValue that has permissions. Each row is classified as
    * global, defined on the current object, defined on the root folder, or inherited from another
    * entity. Inherited rows get names and host ids in a second pass after two batched lookups.
    */
   private List<ResultItem> computePermissionItems(PropertyValue[] permissions,
         Map<Object, Object> ctxObjects) {
      List<Object> objNames = new ArrayList<Object>();
      List<Object> objHosts = new ArrayList<Object>();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      // create for each mor result item
      for (PropertyValue pv : permissions) {
         PermissionInfo[] permissionInfos = (PermissionInfo[]) pv.value;
         // An object with no permissions yields no ResultItem at all, rather than an item with an
         // empty array.
         if (ArrayUtils.isEmpty(permissionInfos)) {
            continue;
         }

         List<PermissionItemData> permissionItems = new ArrayList<PermissionItemData>();
         for (PermissionInfo pi : permissionInfos) {
            PermissionItemData item = new PermissionItemData();
            item.principal = pi.permission.principal;
            item.role = pi.label;
            item.permissionId = pi.permission.id;
            item.roleId = pi.permission.roleId;
            item.isGroup = pi.permission.group;
            item.propagateToChildren = pi.permission.propagate;

            // Global and local rows get no entityId or entityType, so the name and host passes
            // below leave them unchanged.
            if (isGlobalPermission(pi.permission)) {
               item.isGlobal = true;
               permissionItems.add(item);
               continue;
            } else if (pi.permission.entity.equals(pv.resourceObject)) { 
               item.isDefinedOnCurrentObject = true;
               permissionItems.add(item);
               continue;
            }

            // Only inherited rows reach here; entityId is the key later used to look up the name
            // and host values.
            item.entityId = _objectReferenceService.getUid(pi.permission.entity, true);
            item.entityType = _objectReferenceService.getResourceObjectType(pi.permission.entity);
            
            // Non-reference entities are still collected for names, but they skip the root-folder
            // and ComputeResource handling.
            if (pi.permission.entity instanceof ManagedObjectReference) {
                item.isRootFolder = ManagedObjectUtil.isRootFolder((ManagedObjectReference)pi.permission.entity);
                if (item.isRootFolder) {
                    // The root folder is shown under the vCenter service name, so it is not added
                    // to the name query.
                    item.entityName = VcServiceUtil.getServiceName(((ManagedObjectReference) pi.permission.entity).getServerGuid());
                    permissionItems.add(item);
                    continue;
                } else {
                    // set the host instead of compute resource in this case.
                    if(ComputeResource.class.getSimpleName().equals(item.entityType)){
                        // Queued for a host lookup so the row can later point at the host instead
                        // of its ComputeResource.
                        objHosts.add(pi.permission.entity);
                    }
                }
            }

            // Every inherited non-root entity, ComputeResource ones included, also gets its name
            // queried.
            objNames.add(pi.permission.entity);
            permissionItems.add(item);

         }
         resultItems.add(createResultItem(pv.resourceObject, permissionItems,
                  ctxObjects));
      }

      // ask for the name of the permissions that we need
      PropertyValueMap objNamesMap = retrieveEntityProperty(objNames, NAME_PROP);
      // Both lookups return empty maps when their list is empty or the query fails, so rows then
      // simply keep their null fields.
      PropertyValueMap objHostsMap = retrieveEntityProperty(objHosts, HOST_PROP);

      for (ResultItem ri : resultItems) {
         // The cast relies on createResultItem always putting the PermissionItemData array in the
         // first and only property.
         PermissionItemData[] items = (PermissionItemData[]) ri.properties[0].value;
         for (PermissionItemData item : items) {
            // The name is looked up before entityId may be replaced below, so a ComputeResource
            // row keeps the ComputeResource's name.
            PropertyValue pv = objNamesMap.getProperty(item.entityId,
                  NAME_PROP);
            if (pv != null && pv.value != null) {
               item.entityName = (String) pv.value;
            }
            if(ComputeResource.class.getSimpleName().equals(item.entityType)){
               pv = objHostsMap.getProperty(item.entityId, HOST_PROP);
               // The type is switched to HostSystem even when no host value is found, in which
               // case entityId still refers to the ComputeResource.
               item.entityType=HostSystem.class.getSimpleName();
               if(pv!= null&& pv.value != null && pv.value instanceof ManagedObjectReference[]){
                  ManagedObjectReference[] value = (ManagedObjectReference[]) pv.value;
                  if(value.length>0){
                     // Only the first host in the ComputeResource's host array is used. For a host
                     // array such as {host-12} the row's entityId becomes the uid of host-12.
                     item.entityId = _objectReferenceService.getUid(value[0], true);
                  }
               }
            }
         }
      }

      return resultItems;
   }

   /**
    * Replace host system with its compute resource parent
    *
    * @param objects
    * @return mapping object to resource object is null for all objects,
    *         exept for host, where there is a mapping host -> computer resource
    */
   private Map<Object, Object> getActualCtxObjects(Object[] objects) {
      Validate.notNull(objects);
      List<Object> hosts = new ArrayList<Object>();
      Map<Object, Object> ctxObjects = new HashMap<Object, Object>();
      // Objects whose type is not HostSystem, including ones with an unknown null type, map to
      // null and are queried as they are.
      for (Object object : objects) {
         String objType = _objectReferenceService.getResourceObjectType(object);
         if (objType != null && objType.equals(HostSystem.class.getSimpleName())) {
            hosts.add(object);
         } else {
            ctxObjects.put(object, null);
         }
      }
      if (!hosts.isEmpty()) {
         PropertyValue[] hostParent;
         try {
            // A single batched parent query covers all hosts; a failure here aborts the whole
            // request through getProperties.
            hostParent = _queryExecutor.getProperty(hosts.toArray(), PARENT_PROP);
         } catch (Exception e) {
            _logger.error("Cannot get parent " + e.getMessage());
            // getProperties returns a result set carrying this error.
            throw new IllegalStateException("Cannot get parent of host objects", e);
         }
         for (PropertyValue pv : hostParent) {
            if (pv.value != null && pv.value instanceof ManagedObjectReference) {
               ManagedObjectReference parent = (ManagedObjectReference) pv.value;
               // Only a parent whose type is exactly "ComputeResource" becomes the key, with the
               // host as its value. For example, host-12 under a standalone ComputeResource
               // domain-s11 gives the entry domain-s11 to host-12.
               if (ComputeResource.class.getSimpleName().equals(parent.getType())) {
                  ctxObjects.put(parent, pv.resourceObject);
               } else{
                  // Hosts under any other parent type, such as a cluster, are kept as their own
                  // key with a null value.
                  ctxObjects.put(pv.resourceObject, null);
               }
            } else {
               // A host without a readable parent is left out of the map, so it gets no result
               // item.
               _logger.error("Cannot get parent for host: " + pv.resourceObject.toString());
            }
         }
      }
      return ctxObjects;
   }

   /**
    * Retrieve single property for the given entities
    *
    * @param objects
    * @param prop
    * @return
    */
   private PropertyValueMap retrieveEntityProperty(List<Object> objects, String prop) {
      PropertyValueMap result = new PropertyValueMap();
      // Skipping the query for an empty list avoids a round trip when no inherited entity needs
      // this property.
      if (objects.isEmpty()) {
         return result;
      }
      PropertyValue[] propValues = null;
      try {
         propValues = _queryExecutor.getProperty(objects.toArray(), prop);
      } catch (Exception e) {
         _logger.error("Error while getting property " + prop + ": " + e.getMessage());
         return result;
      }
      if (propValues != null) {
         for (PropertyValue pv : propValues) {
            // Results are keyed by uid so callers can fetch them with the entityId stored on each
            // row.
            String uid = _objectReferenceService.getUid(pv.resourceObject);
            result.putProperty(uid, pv);
         }
      }
      return result;
   }

   private static boolean isValidPropertyRequest(PropertyRequestSpec propertyRequest) {
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // The checks run in order, and the first failing one logs its reason and makes getProperties
      // return null.
      if (objects == null || objects.length < 1) {
         // properties cannot be fetched unless resource object is specified
         _logger.error("PermissionsPropertyProviderAdapter expects atleast one object");
         return false;
      }

      if (properties == null || properties.length < 1) {
         _logger.error("PermissionsPropertyProviderAdapter expects atleast one property");
         return false;
      }

      PropertySpec property = properties[0];
      // The first spec must name exactly one property, permissionViewData; any other spec is not
      // examined.
      if (property != null && property.propertyNames.length == 1
            && PERMISSION_VIEW_DATA_PROP.equals(property.propertyNames[0])) {
         return true;
      } else {
         _logger.error("PermissionsPropertyProviderAdapter expects request for property "
               + PERMISSION_VIEW_DATA_PROP);
         return false;
      }
   }

   /**
    * Matches the root node URI that framePermissionsFromDerivedData writes into global
    * permissions.
    */
   private boolean isGlobalPermission(PermissionData permission) {
      return AuthorizationObjectUtil.ROOT_NODE_URI.equals(
         permission.entity);
   }

   private static ResultItem createResultItem(Object resourceObject,
         List<PermissionItemData> permissionItems, Map<Object, Object> originalCtxObjects) {
      ResultItem item = new ResultItem();
      // replace resource object back to original object
      if (originalCtxObjects != null) {
         // A non-null value means the key was a ComputeResource standing in for a host, so the
         // item is reported against that host.
         Object originalObj = originalCtxObjects.get(resourceObject);
         if (originalObj != null) {
            item.resourceObject = originalObj;
         } else {
            item.resourceObject = resourceObject;
         }
      }

      item.properties = new PropertyValue[1];
      item.properties[0] = new PropertyValue();
      item.properties[0].propertyName = PERMISSION_VIEW_DATA_PROP;
      item.properties[0].value = permissionItems.toArray(new PermissionItemData[
                                                 permissionItems.size()]);
      return item;
   }

   /**
    * Returns static information that describes the property provider.
    *
    * @return the type information array
    */
   private TypeInfo[] getTypeInfo() {
      TypeInfo[] typeInfo = new TypeInfo[_supportedTypes.length];
      // The same single-element DerivedPropertyInfo array is shared by every type, declaring
      // permissionViewData as derived from entityPermission.
      DerivedPropertyInfo[] info = new DerivedPropertyInfo[] {
         newDerivedPropertyInfo(PERMISSION_VIEW_DATA_PROP,
            new String[]{ENTITY_PERMISSION_DATA_PROP})
      };

      for(int i = 0; i < _supportedTypes.length; i++) {
         typeInfo[i] = newTypeInfo(_supportedTypes[i], info);
      }
      return typeInfo;
   }

   private TypeInfo newTypeInfo(String objectType, DerivedPropertyInfo[] derivedProperties) {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = objectType;
      typeInfo.derivedProperties = derivedProperties;
      // The array is sized for one property and then filled with the derived property names, so
      // here it holds only permissionViewData.
      typeInfo.properties = new String[] { PERMISSION_VIEW_DATA_PROP };
      for (int index = 0; index < derivedProperties.length; ++index) {
         typeInfo.properties[index] = derivedProperties[index].propertyName;
      }
      return typeInfo;
   }

   private DerivedPropertyInfo newDerivedPropertyInfo(
         String computedProperty, String[] sourceProperties) {
      DerivedPropertyInfo derivedInfo = new DerivedPropertyInfo();
      derivedInfo.propertyName = computedProperty;
      derivedInfo.sourcePropertyNames = sourceProperties;
      return derivedInfo;
   }
}

/*
 * Serves the property vsphere:permissionForRole for objects of any type by reading, from each
 * object's vCenter, every permission that uses a given role. The adapter registers itself with the
 * data service extension registry in initialize. getProperties then takes the role id from the
 * first property's first parameter and builds one result item per object through
 * getResultItemFromVc. That method fetches the role's permissions and remaps compute resource
 * entities to one of their hosts. It then resolves display names through getNames, which uses the
 * VC name for root folders and a single batched name query for everything else. The permissions
 * and the names are returned side by side in a PermissionForRoleData.
 */
package com.vmware.vsphere.client.security.impl;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.data.PermissionForRoleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PropertyProviderAdapter that loads all permissions in VC associated with a given role id.
 */
public class RolesPropertyProviderAdapter implements PropertyProviderAdapter {

   private static final Log _logger = LogFactory.getLog(RolesPropertyProviderAdapter.class);
   /**
    * The property name that is both registered and written into each result item.
    */
   private static String PERM_FOR_ROLE = "vsphere:permissionForRole";
   /**
    * The property requested from the query executor to get entity display names.
    */
   private static String NAME_PROPERTY = "name";

   private final DataServiceExtensionRegistry _extensionRegistry;
   private final QueryExecutor _queryExecutor;
   /**
    * Maps entities to unique ids so getNames can merge duplicate entities before querying.
    */
   private final ObjectReferenceService _objectReferenceService;

   public RolesPropertyProviderAdapter(DataServiceExtensionRegistry registry,
         QueryExecutor queryExecutor, ObjectReferenceService objectReferenceService) {
      this._extensionRegistry = registry;
      this._queryExecutor = queryExecutor;
      this._objectReferenceService = objectReferenceService;
   }

   /**
    * Must run before the data service can route permissionForRole requests to this adapter.
    */
   public void initialize() {
      _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      // The wildcard type makes the adapter available for this property on every object type.
      ti.type = "*";
      ti.properties = new String[] { PERM_FOR_ROLE };
      return new TypeInfo[] { ti };
   }

   /**
    * Returns null when there are no objects, no properties or no parameters. Otherwise it returns
    * a ResultSet with one item for each object that succeeded.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;
      if (objects == null || objects.length < 1) {
         _logger.error("permissionForRole Expects atleast one object");
         return null;
      }

      if (properties == null || properties.length < 1) {
         _logger.error("permissionForRole Expects atleast one property");
         return null;
      }

      // PermissionForRoleData propertyProvider is only expecting one parameter for the role id.
      PropertySpec property = properties[0];
      ParameterSpec[] params = property.parameters;
      if (params == null || params.length < 1) {
         _logger.error("permissionForRole Expects needs one role id parameter");
         return null;
      }
      ParameterSpec param = property.parameters[0];
      // The parameter must be a Map holding the role id as a String under roleId. Any other type
      // fails the cast here, outside the per-object try, so that exception reaches the caller.
      Map<?,?> value = (Map<?,?>) param.parameter;
      String roleId = (String)value.get("roleId");

      ResultSet results = new ResultSet();
      // Craft the resultItem
      List<ResultItem> items = new ArrayList<ResultItem>(objects.length);
      for (Object object : objects) {
         try {
            // The role id is parsed once per object, so a non-numeric id makes every object fail.
            // The result is then an empty item list with error set.
            ResultItem ri = getResultItemFromVc(object, Integer.parseInt(roleId));
            items.add(ri);
         } catch (Exception e) {
            _logger.error("Failed to get role info: ", e);
            // A failed object is left out of the items. When several objects fail, results.error
            // keeps only the last failure.
            results.error = e;
         }
      }

      results.items = items.toArray(new ResultItem[items.size()]);
      return results;
   }

   /*
    * Perform a synchronous call to VC in order to get all data. Return a resultItem that has filled its properties
    * permissionForRole with all permissions and their associated entities.
    */
   private ResultItem getResultItemFromVc(Object object, int roleId) throws Exception {
      // Assume role permissions belong to the scope we are filtering by
      ManagedObjectReference mor = (ManagedObjectReference) object;

      // The object must be a ManagedObjectReference; its server guid selects the VC whose
      // AuthorizationManager is asked for the role's permissions.
      ResultItem ri = new ResultItem();
      ri.resourceObject = mor;

      AuthorizationManager authMgr = VCAuthorizationUtil.getAuthorizationManager(
            mor.getServerGuid());
      AuthorizationManager.Permission[] perms = authMgr.retrieveRolePermissions(roleId);

      // With no permissions, the item carries the object but has no properties at all, rather than
      // an empty PermissionForRoleData.
      if (perms == null || perms.length == 0) {
         return ri;
      }

      // Map compute resources to their first host.
      List<Object> providers = new ArrayList<Object>();
      for(AuthorizationManager.Permission perm : perms) {
         // Only the name list uses the remapped entity. The permissions below are converted from
         // the original array and keep the compute resource as their entity.
         providers.add(this.remapProviderIfNeeded(perm.entity));
      }

      PermissionForRoleData permRoleData = new PermissionForRoleData();
      // names and permissions are not index-aligned, because getNames merges duplicates and
      // reorders entities. For example, permissions on the root folder, datacenter D and D again
      // give two names but three permissions.
      permRoleData.names = this.getNames(providers);
      permRoleData.permissions = VCAuthorizationUtil.toPermissionData(perms);

      PropertyValue pv = new PropertyValue();
      pv.propertyName = PERM_FOR_ROLE;
      pv.value = permRoleData;

      ri.properties = new PropertyValue[] { pv };

      return ri;
   }

   /**
    * Returns the display name of the VC that owns the reference, looked up by the reference's
    * server guid.
    */
   private String getVCName(ManagedObjectReference mor) {
      String vcName = VcServiceUtil.getServiceName(mor.getServerGuid());
      return vcName;
   }

   /*
    * Converts  a compute resource managed object reference to host managed object reference, if the object is
    * of type ComputeResource.
    */
   private Object remapProviderIfNeeded(Object object) {
      // Entities that are not references, and references of other types, pass through unchanged.
      if (object instanceof ManagedObjectReference) {
         ManagedObjectReference mor = (ManagedObjectReference)object;
         if (ManagedObjectUtil.isOfType(mor, ComputeResource.class)) {
            object = getHostEntityFromResource(mor);
         }
      }

      return object;
   }

   /**
    * Falls back to the original reference when the resource has no hosts or the lookup throws, so
    * a name can still be resolved for the resource itself.
    */
   private ManagedObjectReference getHostEntityFromResource(ManagedObjectReference mor) {
      try {
         ComputeResource cr =
            (ComputeResource)ManagedObjectUtil.getManagedObject(mor);
         ManagedObjectReference[] hosts = cr.getHost();
         if (ArrayUtils.isEmpty(hosts)) {
            _logger.debug("Could not find host ref");
            return mor;
         }
         return hosts[0];
      } catch (Exception e) {
         _logger.debug("Provided compute resource couldn't be converted to host");
         return mor;
      }
   }

   /**
    * Gets the names of the given entities.
    */
   private NameValuePair[] getNames(List<Object> entities) throws Exception {
      List<NameValuePair> result = new ArrayList<NameValuePair>();
      // Keyed by the object reference service uid, so entities that share a uid are queried once
      // and the last one seen wins.
      Map<String, Object> entitySet = new HashMap<String, Object>();
      for (Object obj :entities) {
         if (obj instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference) obj;
            // Root folder names go into the result first, before the batched query adds the rest.
            if (ManagedObjectUtil.isRootFolder(mor)) {
               // Use the VC name for root folders instead of querying
               result.add(new NameValuePair(getVCName(mor), mor));
               continue;
            }
         }
         String keyValue = _objectReferenceService.getUid(obj);
         entitySet.put(keyValue, obj);
      }

      // Skips the query when the list was empty or held only root folders.
      if (entitySet.size() == 0) {
         return result.toArray(new NameValuePair[result.size()]);
      }

      // Makes one batched call for all remaining entities. They are passed in HashMap iteration
      // order, which has no relation to the permission order.
      PropertyValue[] names = _queryExecutor.getProperty(entitySet.values().toArray(),
            NAME_PROPERTY);
      for (PropertyValue name : names) {
         // A missing name is recorded as the text null, so every returned entity still gets a
         // pair.
         if (name.value != null) {
            result.add(new NameValuePair(name.value.toString(), name.resourceObject));
         } else {
            result.add(new NameValuePair("null", name.resourceObject));
         }
      }
      return result.toArray(new NameValuePair[result.size()]);
   }

}

package com.vmware.vsphere.client.security.accesscontrol.impl;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.cis.authz.Role;
import com.vmware.cis.authz.RoleTypes;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.PermissionInfo;
import com.vmware.vise.vim.security.data.PrivilegeData;
import com.vmware.vise.vim.security.data.PrivilegeInfo;
import com.vmware.vise.vim.security.data.RoleData;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.accesscontrol.AuthorizationService;
import com.vmware.vsphere.client.security.accesscontrol.PrivilegeCache;
import com.vmware.vsphere.client.security.impl.VCAuthorizationUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A property adapter for the properties to be queried using the
 * AuthorizationService.
 *
 */
public class AuthorizationServicePropertyAdapter implements
      PropertyProviderAdapter {
   private static final Log _logger = LogFactory
         .getLog(AuthorizationServicePropertyAdapter.class);

   private static final String ENTITY_PERMISSION = "entityPermissionComputed";
   private static final String SYSTEM_PRIVILEGES = "systemPrivileges";
   private static final String ROLES_INFO = "rolesInfo";
   private static final String HAS_PRIVILEGES = "hasPrivileges";

   private static final String GLOBAL = "GLOBAL";

   private static final String AUTHZ_ROLE_CACHE_KEY_PREFIX = "authUtilRoleCache:";
   private static final int AUTHZ_ROLE_CACHE_DURATION_MS = 5000;

   private static final String PRIVILEGES_CACHE_KEY = "privileges.cache.key";

   private static final String SRM_PRVIVILEDGE_DATA_NAME = ".com.vmware.vcDr";

   private static final String HMS_PRVIVILEDGE_DATA_NAME = ".com.vmware.vcHms";

   private final AuthorizationService _authzSvc;
   private final PrivilegeCache _privilegeCache;
   private final ObjectReferenceService _objectReferenceSvc;

   /**
    * Ctor.
    *
    * @param authzService
    * @param extensionRegistry
    * @param privilegeCache
    * @param objectReferenceSvc
    */
   public AuthorizationServicePropertyAdapter(
         AuthorizationService authzService,
         DataServiceExtensionRegistry extensionRegistry,
         PrivilegeCache privilegeCache,
         ObjectReferenceService objectReferenceSvc) {
      this._authzSvc = authzService;
      this._privilegeCache = privilegeCache;
      this._objectReferenceSvc = objectReferenceSvc;
      extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      // "*" registers the adapter for every object type, so only the property names below select
      // it.
      ti.type = "*";
      ti.properties = new String[] { "grantedPrivileges",
            SYSTEM_PRIVILEGES, ENTITY_PERMISSION, ROLES_INFO, HAS_PRIVILEGES };
      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      final ResultSet result = new ResultSet();

      Object[] objects = propertyRequest.objects;
      // No objects or no requested property names yield null rather than an empty ResultSet.
      if (ArrayUtils.isEmpty(objects)) {
         return null;
      }

      Set<String> propertyNames = extractProperties(propertyRequest.properties);
      if (propertyNames.size() == 0) {
         return null;
      }

      List<List<PropertyValue>> valuesPerObject = new ArrayList<List<PropertyValue>>(
            objects.length);
      // One value list per object, in the same order as the objects, so that the ResultItem for
      // objects[i] collects every property computed for it.
      for (int i = 0; i < objects.length; i++) {
         valuesPerObject.add(new LinkedList<PropertyValue>());
      }

      for (String propertyName : propertyNames) {
         if ("grantedPrivileges".equals(propertyName)) {
            String[][] values = getGrantedPrivileges(objects);
            updateValues(valuesPerObject, values,
                  "grantedPrivileges");
         } else if (SYSTEM_PRIVILEGES.equals(propertyName)) {
            PrivilegeInfo[] values = getSystemPrivileges(objects);
            updateValues(valuesPerObject, values, SYSTEM_PRIVILEGES);
         } else if (ENTITY_PERMISSION.equals(propertyName)) {
            PermissionInfo[][] values = getEntityPermission(objects);
            updateValues(valuesPerObject, values, ENTITY_PERMISSION);
         } else if (ROLES_INFO.equals(propertyName)) {
            RoleData[][] values = getRolesInfo(objects);
            updateValues(valuesPerObject, values, ROLES_INFO);
         } else if (HAS_PRIVILEGES.equals(propertyName)) {
            Boolean[] values = processHasPrivileges(propertyRequest);
            updateValues(valuesPerObject, values, HAS_PRIVILEGES);
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Unsupported property: " + propertyName);
            }
         }
      }

      // Each object gets a ResultItem even when no property produced a value for it. Such an item
      // has an empty properties array.
      ResultItem[] items = new ResultItem[objects.length];
      for (int i = 0; i < items.length; i++) {
         List<PropertyValue> propValues = valuesPerObject.get(i);
         items[i] = new ResultItem();
         items[i].resourceObject = objects[i];
         items[i].properties =
               propValues.toArray(new PropertyValue[propValues.size()]);
      }
      result.items = items;

      return result;
   }

   private Boolean[] processHasPrivileges(PropertyRequestSpec propertyRequest) {
      for (PropertySpec propSpec : propertyRequest.properties) {
         for (String propName : propSpec.propertyNames) {
            if (HAS_PRIVILEGES.equals(propName)) {
               // With no parameters every object reports TRUE, and no remote check is made.
               if (ArrayUtils.isEmpty(propSpec.parameters)) {
                  Boolean[] result = new Boolean[propertyRequest.objects.length];
                  Arrays.fill(result, Boolean.TRUE);
                  return result;
               }

               if (propSpec.parameters.length > 1) {
                  throw new IllegalArgumentException(
                        "More than one parameter for hasPrivileges property: "
                              + propSpec.parameters.length);
               }

               // The single parameter must be an Object[] whose elements are all Strings. Copying
               // into String[] throws ArrayStoreException for any other element type.
               Object[] tmp = (Object[]) propSpec.parameters[0].parameter;
               String[] privileges = Arrays.copyOf(tmp, tmp.length, String[].class);
               return getHasPrivileges(propertyRequest.objects, privileges);
            }
         }
      }
      // Reached only if the request names hasPrivileges nowhere. getProperties calls this only
      // after finding that name, so the loops always return first.
      assert false : "Unreachable code.";
      return null;
   }

   private void updateValues(List<List<PropertyValue>> valuesPerObject,
         Object[] values, String propertyName) {
      // A null or empty result adds nothing, so those objects simply lack this property. Otherwise
      // values[i] must belong to objects[i], and values may not be longer than the objects list.
      if (ArrayUtils.isEmpty(values)) {
         return;
      }
      for (int i = 0; i < values.length; i++) {
         List<PropertyValue> propValues = valuesPerObject.get(i);
         PropertyValue newPropValue = new PropertyValue();
         newPropValue.propertyName = propertyName;
         newPropValue.value = values[i];
         propValues.add(newPropValue);
      }
   }

   /**
    * Checks if all the objects in the given list belong to the same server.
    *
    * @param objects
    *           to check
    * @return the server GUID of all the given objects
    * @throws IllegalArgumentException
    *            if more than one server has been found
    */
   String ensureSameServerGuids(Object[] objects) {
      // objects must be non-empty. objects[0] is read unguarded.
      String serverGuid = this._objectReferenceSvc.getServerGuid(objects[0]);
      String newServerGuid = null;
      for (int i = 1; i < objects.length; i++) {
         newServerGuid = _objectReferenceSvc.getServerGuid(objects[i]);
         if (!StringUtils.equals(serverGuid, newServerGuid)) {
            throw new IllegalArgumentException("Objects with different server "
                  + "GUIDs found: " + serverGuid + " and " + newServerGuid
                  + " in the list of objects: " + Arrays.deepToString(objects));
         }
      }

      return serverGuid;
   }

   /**
    * Gets privileges granted for the specified objects
    *
    * @param objects references to MOR or URI
    * @return array of string arrays - granted privileges per objects.
    *         Privileges will be listed in the same order as references in the
    *         input array
    */
   public String[][] getGrantedPrivileges(Object[] objects) {
      // A cache hit skips both the same-server check and the remote batch query.
      String[][] results = this._privilegeCache.get(objects);
      if (results != null) {
         return results;
      }

      // The batch query below goes to the SSO domain of a single server. Every object must
      // therefore resolve to the same server GUID, or this throws IllegalArgumentException before
      // any remote call.
      String serverGuid = ensureSameServerGuids(objects);

      results = new String[objects.length][];

      String user = SsoUtil.getUser();
      Set<String> groups = SsoUtil.getAllGroups();

      List<DynamicID> resourceIds = new LinkedList<DynamicID>();
      for (Object o : objects) {
         resourceIds.add(this._authzSvc.getReferenceId(o));
      }

      List<List<String>> privilegeIds;
      try {
         PrivilegeTypes.BatchQuerySpec querySpec =
               new PrivilegeTypes.BatchQuerySpec();
         querySpec.setResourceId(resourceIds);
         querySpec.setUserName(user);
         querySpec.setGroupName(new LinkedList<String>(groups));

         Privilege privilegeManager = this._authzSvc.getPrivilegeManager();
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(
               VimSessionUtil.getSsoDomain(serverGuid));
         privilegeIds = privilegeManager.batchQuery(querySpec, invConfig);
      } catch (Unauthorized e) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
                  "No privilege to get privilege list for multiple objects.", e);
         }
         // On Unauthorized the caller gets an array of nulls, one per object, and nothing is
         // cached. The next call queries again.
         return results;
      }

      for (int i = 0; i < privilegeIds.size(); i++) {
         List<String> privileges = privilegeIds.get(i);
         results[i] =
               privileges.toArray(new String[privileges.size()]);
      }

      this._privilegeCache.put(objects, results);

      return results;
   }

   /**
    * Gets privileges granted for the specified object
    *
    * @param object reference to MOR or URI
    * @return granted privileges
    */
   public String[] getGrantedPrivileges(Object object) {
      // Returns null when the batch query was unauthorized.
      String[][] results = getGrantedPrivileges(new Object[] { object });
      return results[0];
   }

   /**
    * Gets system privileges for the specified objects. The current version gives
    * the same result for every object, so only one internal method is executed
    * for the first passed object. The other requested objects get the same
    * result.
    *
    * @param objects references to MOR or URI
    * @return array of PrivilegeInfo objects, one per object, containing the
    *         metadata of the system privileges and their localized messages.
    */
   public PrivilegeInfo[] getSystemPrivileges(Object[] objects) {
      ArrayList<String> keys = new ArrayList<String>();

      // The current implementation ignores the specific object type, so this
      // internal method is only executed for the first object.
      Object object = objects[0];

      Collection<String> privileges = null;
      try {
         privileges = this.getPrivilegesSecurely(object);
      } catch (Unauthorized e) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("No privilege to get the system privilege list", e);
         }
      }

      // Both an unauthorized call and a missing System.View privilege end in an empty array of
      // length 0, not one entry per object.
      if (privileges == null){
         return new PrivilegeInfo[0];
      }

      PrivilegeData[] privilegeData =
            new PrivilegeData[privileges.size()];
      int i = 0;
      for (String privilege : privileges) {
         privilegeData[i] = createPrivilegeData(privilege);
         AuthorizationUtil.addPrivilegeLocalizationKeys(privilegeData[i].id, keys);
         AuthorizationUtil.addGroupLocalizationKeys(privilegeData[i].group, keys);
         i++;
      }

      PrivilegeInfo privInfo = new PrivilegeInfo();
      // The keys gathered for all privilege ids and groups are resolved in one call. The result
      // maps each key to its message.
      privInfo.properties = LocalizationUtil.getLocalizedMessagesAsMap(keys.toArray(new String[keys.size()]), null);
      privInfo.privilegeData = privilegeData;

      // Every entry refers to the same PrivilegeInfo instance, so a change made through one entry
      // shows in all of them.
      PrivilegeInfo[] results = new PrivilegeInfo[objects.length];
      for (int j = 0; j < objects.length; j++){
         results[j] = privInfo;
      }

      return results;
   }

   private PrivilegeData createPrivilegeData(String privilegeId) {
      final PrivilegeData privilegeData = new PrivilegeData();
      privilegeData.description = privilegeId;
      privilegeData.id = privilegeId;
      privilegeData.name = privilegeId;

      // check if this is Srm privilege
      if (privilegeData.name.contains(SRM_PRVIVILEDGE_DATA_NAME)) {
         privilegeData.group =
               privilegeData.name.substring(0,
                     privilegeData.name.indexOf(SRM_PRVIVILEDGE_DATA_NAME));
         return privilegeData;
      }
      // check if this is Hms privilege
      if (privilegeData.name.contains(HMS_PRVIVILEDGE_DATA_NAME)) {
         privilegeData.group =
               privilegeData.name.substring(0,
                     privilegeData.name.indexOf(HMS_PRVIVILEDGE_DATA_NAME));
         return privilegeData;
      }

      // generic logic to extract the privilege's group
      privilegeData.group =
            privilegeGroupFromName(privilegeData.name);
      return privilegeData;
   }

   /**
    * Extracts the associated group from the specified name.
    *
    * @param name
    *           the name of the permitted action.
    * @return the group or null if name is null.
    */
   private String privilegeGroupFromName(final String name) {
      if (name == null) {
         return null;
      }
      // The group is everything before the last dot, so "A.B.C" gives "A.B". A name without a dot
      // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
      return name.substring(0, name.lastIndexOf('.'));
   }

   /**
    * Gets system privileges for the specified object.
    *
    * @param object references to MOR or URI
    * @return system privileges for all the available resources, or null, as the property gives no
    *         value, when the privilege list cannot be read.
    */
   public PrivilegeInfo getSystemPrivileges(Object object) {
      PrivilegeInfo[] results = getSystemPrivileges(new Object[] { object });
      return results.length > 0 ? results[0] : null;
   }

   /**
    * Gets roles information from the roles service
    *
    * @param objects references to MOR or URI
    * @return roles on all systems
    */
   public RoleData[][] getRolesInfo(Object[] objects) {
      RoleData[][] results = new RoleData[objects.length][];
      // Roles are fetched once, for the first object only. An empty array throws here.
      Object object = objects[0];

      Collection<RoleTypes.Info> roles = null;
      try {
         roles = this.getRolesSecurely(object);
      } catch (Unauthorized e) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("No privilege to get the role list for object: " +
                  object, e);
         }
         _logger.info("AdminRole-Issue : No privilege to get the role list for object: " +
               object);
      }
      // getRolesSecurely already returns an empty list when System.View is missing. This guard
      // covers the Unauthorized path, where roles stays null.
      if (roles == null) {
         // security, view permission are checked in getRolesSecurely.
         // ignore in this place
         roles = new ArrayList<RoleTypes.Info>(0);
      }

      RoleData[] rolesData =
            new RoleData[roles.size()];
      int i = 0;
      for (RoleTypes.Info role : roles) {
         RoleData roleData = createRoleData(role);
         rolesData[i++] = roleData;
      }

      // as the current implementation does not take into account the specific type
      // of the object and returns the same list for all the objects
      // use only the first object from the query and apply it for all
      for (int j = 0; j < results.length; j++) {
         // Every object shares the same RoleData array instance.
         results[j] = rolesData;
      }
      if (rolesData != null && rolesData.length > 0) {
         _logger.info("AdminRole-Issue : GetRoleInfo results: " +
               Arrays.toString(rolesData));
      }

      return results;
   }

   private RoleData createRoleData(RoleTypes.Info role) {
      RoleData roleData = new RoleData();
      roleData.id = role.getId();
      roleData.name = role.getName();
      roleData.system = role.getSystem();
      roleData.privilegeIds =
            role.getPrivilegeId().toArray(
                  new String[role.getPrivilegeId().size()]);
      roleData.system = role.getSystem();
      roleData.summary =
            AuthorizationUtil.getRoleLocalizedDescription(role.getName(),
                  role.getDescription());
      roleData.label =
            AuthorizationUtil.getRoleLocalizedName(role.getName());
      roleData.tenant = role.getTenant();
      return roleData;
   }

   /**
    * Gets roles information from the roles service
    *
    * @param object references to MOR or URI
    * @return roles on all systems
    */
   public RoleData[] getRolesInfo(Object object) {
      RoleData[][] results = getRolesInfo(new Object[] { object });
      return results[0];
   }

   /**
    * Gets the permissions on the group of entities denoted by the specified
    * Managed Object References.
    *
    * @param objects
    *           managed Object or authorization URI
    * @return permissions for the given entities on all available systems
    */
   public PermissionInfo[][] getEntityPermission(Object[] objects) {
      PermissionInfo[][] results = new PermissionInfo[objects.length][];
      // Each object is resolved and queried on its own. A failure for one object does not affect
      // the others.
      for (int i = 0; i < objects.length; i++) {
         Object object = objects[i];
         DynamicID resourceId = this._authzSvc.getReferenceId(object);

         // based on the object decide what to use:
         // - local SSO domain by default
         // - server guid for MoRefs and vAPI URIs
         // - sso domain of authorization URIs
         String nodeUuid = null;
         SsoDomain ssoDomain = SsoDomainHelper.getLocal();
         if (object instanceof ManagedObjectReference) {
            nodeUuid = ((ManagedObjectReference)object).getServerGuid();
         } else if (VapiUriSchemeUtil.isVapiUri((URI)object)) {
            nodeUuid = VapiUriSchemeUtil.getNodeUuid((URI)object);
         } else if (AuthorizationObjectUtil.isAuthzUri(object)) {
            ssoDomain = getSsoDomain(object);
         }

         // Calls go to the object's own node when one is known and is not GLOBAL. Otherwise they
         // go to the SSO domain chosen above, which is the local domain unless the object is an
         // authorization URI.
         InvocationConfig invConfig =
               (nodeUuid != null && !GLOBAL.equals(nodeUuid)) ? VapiUtil
                     .newInvocationConfig(nodeUuid) : VapiUtil
                     .newInvocationConfig(ssoDomain);

         try {
            Permission permissionManager =
                  this._authzSvc.getPermissionManger();
            PermissionTypes.QuerySpec querySpec =
                  new PermissionTypes.QuerySpec();
            querySpec.setResourceId(resourceId);
            // Inheritance is on, so permissions set on parent entities are included as well as
            // those set on the object itself.
            querySpec.setInheritance(true);

            List<PermissionTypes.Info> permissions =
                  permissionManager.queryDetail(querySpec, invConfig);

            List<PermissionInfo> pInfos =
                  new ArrayList<PermissionInfo>(permissions.size());
            for (PermissionTypes.Info permission : permissions) {
               PermissionInfo pInfo = getPermissionInfo(permission, ssoDomain);
               pInfos.add(pInfo);
            }
            results[i] =
                  pInfos.toArray(new PermissionInfo[pInfos.size()]);
         } catch (Unauthorized e) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("No privilege to get permission list for: "+resourceId, e);
            }
            // An unauthorized query yields an empty array for this object instead of null.
            results[i] = new PermissionInfo[0];
         }
      }

      return results;
   }

   /**
    * Gets the permission information for a given object
    *
    * @param object
    *           managed Object or authorization URI
    * @return Permission info containing: permission data, localized properties,
    *         computed properties
    */
   public PermissionInfo[] getEntityPermission(Object object) {
      PermissionInfo[][] results =
            getEntityPermission(new Object[] { object });
      return results[0];
   }

   /**
    * Indicates for each object in an array of objects whether the current user
    * has the specified list of privileges.
    *
    * @param objects
    *           MoRefs or authorization URIs
    * @param privileges
    *           - list of privileges to be checked for each object
    * @return array of booleans per object
    */
   public Boolean[] getHasPrivileges(Object[] objects, String[] privileges) {
      // Cached answers are keyed by both the objects and the privilege names.
      Boolean[] results = this._privilegeCache.get(objects, privileges);
      if (results != null) {
         return results;
      }

      // Ensure all objects from the same server
      ensureSameServerGuids(objects);
      List<String> privList = Arrays.asList(privileges);

      List<Boolean> resultList = hasPrivilegeInternal(objects, privList);
      // The list has one entry per object. Sizing the array to objects.length lets toArray fill it
      // directly.
      Boolean[] result = resultList.toArray(new Boolean[objects.length]);
      this._privilegeCache.put(objects, privileges, result);

      return result;

   }

   /**
    * Indicates whether the current user has the specified list of privileges on
    * the specified object.
    *
    * @param object
    *           MoRef or authorization URIs
    * @param privileges
    *           - list of privileges to be checked for the object
    * @return whether the user has the privileges on the object
    */
   public boolean getHasPrivileges(Object object, String[] privileges) {
      Boolean[] results = getHasPrivileges(new Object[] { object }, privileges);
      return results[0];
   }

   /**
    * A null specs array is treated as empty. Duplicate names across specs collapse into one entry
    * in the set.
    */
   private static Set<String> extractProperties(PropertySpec[] specs) {
      Set<String> properties = new HashSet<String>();
      for (PropertySpec spec : (PropertySpec[]) ArrayUtils.nullToEmpty(specs,
            PropertySpec[].class)) {
         properties.addAll(Arrays.asList(spec.propertyNames));
      }
      return properties;
   }

   private boolean hasViewPrivilege(Object onObject){
      String user = SsoUtil.getUser();
      Set<String> groups = SsoUtil.getAllGroups();

      Set<String> privileges = new HashSet<String>();
      privileges.add("System.View");

      DynamicID resourceId = _authzSvc.getReferenceId(onObject);

      PrivilegeTypes.QuerySpec querySpec = new PrivilegeTypes.QuerySpec();
      querySpec.setResourceId(resourceId);
      querySpec.setUserName(user);
      querySpec.setGroupName(new ArrayList<String>(groups));

      SsoDomain ssoDomain = this.getSsoDomain(onObject);

      InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
      boolean result =
            this._authzSvc.getPrivilegeManager().hasPrivileges(querySpec,
                  new ArrayList<String>(privileges), invConfig);
      return result;
   }

   private Collection<RoleTypes.Info> getRolesSecurely(Object object) {
      Collection<RoleTypes.Info> result = null;
      // Roles are listed only when the user holds System.View on the object. Otherwise the result
      // is an empty list, never null.
      if (hasViewPrivilege(object)){
         Role roleManager = _authzSvc.getRoleManager();
         SsoDomain ssoDomain = this.getSsoDomain(object);
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
         List<String> roleIds = roleManager.list(invConfig);
         result = new ArrayList<RoleTypes.Info>(roleIds.size());
         // Each role id costs one more remote get, made with the same invocation config as the
         // list call.
         for (String roleId : roleIds) {
            RoleTypes.Info role = roleManager.get(roleId, invConfig);
            result.add(role);
         }
         if(roleIds.size() > 0) {
            _logger.info("AdminRole-Issue : Role IDs Received: " +roleIds);
         }
      } else {
         _logger.debug("No System.View privilege to get the role list for " + object);
      }
      if(result != null && result.size() > 0){
         _logger.info("AdminRole-Issue : Result from getRolesSecurely: " + result);
      }
      return result != null ? result : new ArrayList<RoleTypes.Info>();
   }

   private Collection<String> getPrivilegesSecurely(Object object) {
      SsoDomain ssoDomain = this.getSsoDomain(object);
      // The cache key is per SSO domain and lives in the session data. An empty list is stored too
      // when System.View is missing. Later calls in that session then return the empty list
      // without checking the privilege again.
      String privCachKey = PRIVILEGES_CACHE_KEY + ssoDomain.getId();
      Collection<String> result =
            (Collection<String>) SessionUtil.getData(privCachKey);
      if (result != null) {
         return result;
      }

      // The full privilege list is requested only with System.View on the object.
      if (hasViewPrivilege(object)) {
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
         Privilege privilegeManager = _authzSvc.getPrivilegeManager();
         result = privilegeManager.list(invConfig);
      } else {
         _logger.debug("No System.View privilege to get the system privilege list for " + object);
      }

      if (result == null) {
         result = new ArrayList<String>();
      }
      SessionUtil.setData(privCachKey, result);
      return result;
   }

   private List<Boolean> hasPrivilegeInternal(Object[] objects,
         List<String> privileges) {
      String user = SsoUtil.getUser();
      Set<String> groups = SsoUtil.getAllGroups();

      List<DynamicID> resourceIds = new LinkedList<DynamicID>();
      for (Object o : objects) {
         resourceIds.add(this._authzSvc.getReferenceId(o));
      }

      PrivilegeTypes.BatchQuerySpec querySpec =
            new PrivilegeTypes.BatchQuerySpec();
      querySpec.setResourceId(resourceIds);
      querySpec.setUserName(user);
      querySpec.setGroupName(new ArrayList<String>(groups));

      Privilege privilegeManager = this._authzSvc.getPrivilegeManager();
      List<Boolean> result;
      try {
         // The whole batch uses the SSO domain of the first object only.
         SsoDomain ssoDomain = getSsoDomain(objects[0]);
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
         result =
               privilegeManager.batchHasPrivileges(querySpec, privileges,
                     invConfig);
      } catch (Unauthorized e) {
         // A rejected batch call is retried one object at a time, so some objects can still get an
         // answer.
         _logger.warn("Not enough privileges to check own privileges.", e);
         result = fallbackHasPrivileges(objects, privileges);
      }

      return result;
   }

   /**
    * "Soft" fallback implementation for checking own privileges by sending
    * separate requests for each object if the batch request is unauthorized.
    */
   private List<Boolean> fallbackHasPrivileges(Object[] objects,
         List<String> privileges) {
      _logger.info("Fallback to unbatched permission checking mode");
      List<Boolean> results = new ArrayList<Boolean>(objects.length);

      String user = SsoUtil.getUser();
      Set<String> groups = SsoUtil.getAllGroups();

      Privilege privilegeManager = this._authzSvc.getPrivilegeManager();
      for (Object object : objects) {
         DynamicID resourceId = _authzSvc.getReferenceId(object);

         PrivilegeTypes.QuerySpec querySpec = new PrivilegeTypes.QuerySpec();
         querySpec.setResourceId(resourceId);
         querySpec.setUserName(user);
         querySpec.setGroupName(new ArrayList<String>(groups));

         try {
            SsoDomain ssoDomain = getSsoDomain(object);
            InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
            boolean hasPrivs =
                  privilegeManager.hasPrivileges(querySpec, privileges, invConfig);
            results.add(hasPrivs);
         } catch (Unauthorized e) {
            _logger.debug("Not enough privileges to check own privileges.", e);
            // An object whose individual check is also unauthorized counts as not having the
            // privileges. The result keeps one entry per object in input order.
            results.add(false);
         }
      }

      return results;
   }

   private PermissionInfo getPermissionInfo(PermissionTypes.Info permission,
         SsoDomain ssoDomain) {
      PermissionInfo pInfo = new PermissionInfo();
      PermissionData data =
            VCAuthorizationUtil.toPermissionData(permission, this._authzSvc);

      // A failed role lookup only leaves the label unset. The permission data is still returned.
      try {
         if(data.roleId != null) {
            RoleTypes.Info role = getRole(data.roleId, ssoDomain);
            pInfo.label = AuthorizationUtil.getRoleLocalizedName(role.getName());
         }
      } catch (Exception e) {
         _logger.warn("Failed to retrieve role information:", e);
      }
      pInfo.permission = data;
      return pInfo;
   }

   private RoleTypes.Info getRole(String roleId,
         SsoDomain ssoDomain) {
      // The key combines the service instance hash, the role id and the SSO domain id. The same
      // role in two domains is therefore cached separately. Entries expire after
      // AUTHZ_ROLE_CACHE_DURATION_MS (5000 ms).
      String cacheKey =
            AUTHZ_ROLE_CACHE_KEY_PREFIX + this._authzSvc.hashCode() + ":" + roleId
                  + ":" + ssoDomain.getId();

      RoleTypes.Info data =
            (RoleTypes.Info) SessionUtil.getData(cacheKey);
      if (data != null) {
         return data;
      }

      InvocationConfig invConfig = VapiUtil.newInvocationConfig(ssoDomain);
      data = this._authzSvc.getRoleManager().get(roleId, invConfig);

      SessionUtil.setExpirableData(cacheKey, data,
            AUTHZ_ROLE_CACHE_DURATION_MS);
      return data;
   }

   private SsoDomain getSsoDomain(Object object) {
      // Anything but an authorization URI, and an authorization URI without a domain id, falls
      // back to the local SSO domain.
      if (!AuthorizationObjectUtil.isAuthzUri(object)) {
         // nothing to do
         return SsoDomainHelper.getLocal();
      }

      String ssoDomainId = _authzSvc.getSsoDomainId((URI)object);
      if (StringUtils.isEmpty(ssoDomainId)) {
         return SsoDomainHelper.getLocal();
      }

      return SsoDomainHelper.valueOf(ssoDomainId, null, null);
   }
}

/*
 * Computes whether VM creation and OVF deployment are allowed on a host and serves both answers as
 * host properties through the data service. The registry holds no entry for this adapter until
 * initialize runs. getProperties collects the requested names, skips anything that is not a
 * HostSystem reference, and builds one result item per host through getResultItem. getResultItem
 * calls retrieveData once per host. retrieveData reads the host's state and parent, then the
 * parent compute resource's DRS flag, environment browser and granted privileges. It returns both
 * flags false on a blocking condition and both true if any query or cast throws.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider for VM creation related properties.
 */
public class CreateVmPropertyProviderAdapter implements PropertyProviderAdapter {

   private static final Log _logger = LogFactory.getLog(CreateVmPropertyProviderAdapter.class);

   /**
    * Names of the only two properties this adapter answers; initialize registers them and
    * getResultItem matches requests against them.
    */
   private static final String DEPLOY_OVF_ALLOWED_PROP = "isDeployOvfAvailable";
   private static final String CREATE_VM_ALLOWED_PROP = "isCreateVmAllowed";

   private static final String HOST_CONNECTION_STATE_PROP = "runtime.connectionState";
   private static final String HOST_IN_MM_PROP = "runtime.inMaintenanceMode";
   private static final String HOST_PARENT_PROP = "parent";

   private static final String DRS_ENABLED_PROP = "drsEnabled";
   private static final String ENVIRONMENT_BROWSER_PROP = "environmentBrowser";
   private static final String GRANTED_PRIVILEGES_PROP = "grantedPrivileges";

   private static final String PRIVILEGE_ASSIGN_VM_TO_POOL = "Resource.AssignVMToPool";
   private static final String VAPP_IMPORT_PRIVILEGE_NAME = "VApp.Import";

   private final QueryExecutor _queryExecutor;
   private final DataServiceExtensionRegistry _dsExtensionRegistry;

   public CreateVmPropertyProviderAdapter(QueryExecutor queryExecutor,
         DataServiceExtensionRegistry registry) {
      this._queryExecutor = queryExecutor;
      this._dsExtensionRegistry = registry;
   }

   /**
    * Registers the two properties for the HostSystem type only, which is why getProperties warns
    * about and skips references of any other type.
    */
   public void initialize() {
      TypeInfo ti = new TypeInfo();
      ti.type = HostSystem.class.getSimpleName();
      ti.properties = new String[] { DEPLOY_OVF_ALLOWED_PROP, CREATE_VM_ALLOWED_PROP };
      this._dsExtensionRegistry.registerDataAdapter(this, new TypeInfo[] { ti });
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet result = new ResultSet();
      Object[] objects = propertyRequest.objects;

      // Collect the names of all requested properties requested in the property request
      // so that the result item contains properties with the correct names.
      PropertySpec[] properties = propertyRequest.properties;
      // A set counts a name requested by several specs once. Example: specs {isCreateVmAllowed}
      // and {isCreateVmAllowed, name} give a set of size 2.
      Set<String> requestedPropertyNames = new HashSet<String>();
      for (PropertySpec ps : properties) {
         requestedPropertyNames.addAll(Arrays.asList(ps.propertyNames));
      }

      // Slots for skipped objects stay null, so items keeps the same length and index order as the
      // requested objects.
      ResultItem[] resultItems = new ResultItem[objects.length];
      for (int i = 0; i < objects.length; ++i) {
         Object currentObject = objects[i];
         if (!(currentObject instanceof ManagedObjectReference)) {
            _logger.warn("Non-managed object passed." + currentObject);
            continue;
         }

         ManagedObjectReference mor = (ManagedObjectReference) currentObject;
         if (!HostSystem.class.getSimpleName().equals(mor.getType())) {
            _logger.warn("Expected a host, received " + mor);
            continue;
         }

         ResultItem resultItem = getResultItem(mor, requestedPropertyNames);
         resultItems[i] = resultItem;
      }
      // Counts every passed object, including those skipped above.
      result.totalMatchedObjectCount = objects.length;
      result.items = resultItems;
      return result;
   }

   private ResultItem getResultItem(ManagedObjectReference sourceObject,
         Set<String> requestedPropertyNames) {
      assert requestedPropertyNames != null;

      ResultItem result = new ResultItem();
      result.resourceObject = sourceObject;

      // The provider can provide 2 properties, so return only if neither of them is requested
      if (!requestedPropertyNames.contains(DEPLOY_OVF_ALLOWED_PROP) &&
          !requestedPropertyNames.contains(CREATE_VM_ALLOWED_PROP)) {
         _logger.warn("Neither property provided by provider has been requested." +
               "Requested properties are: " +
               requestedPropertyNames.toString());
         return result;
      }

      // The array length equals the number of distinct requested names; provided values are
      // written from index 0 in set iteration order.
      PropertyValue[] propVals = new PropertyValue[requestedPropertyNames.size()];

      // Host and compute resource data is fetched once, whether one or both properties are
      // requested.
      VmDeployAvailabilityResult availabilityResult = retrieveData(sourceObject);

      int i = 0;
      // HashSet iteration order decides the order of the values, not the order of the request.
      for (String propertyName : requestedPropertyNames) {
         if (DEPLOY_OVF_ALLOWED_PROP.equals(propertyName)) {
            propVals[i++] = propertyValue(sourceObject, propertyName, availabilityResult.deployOvfAllowed);
         } else if (CREATE_VM_ALLOWED_PROP.equals(propertyName)) {
            propVals[i++] = propertyValue(sourceObject, propertyName, availabilityResult.createVmAllowed);
         } else {
            _logger.debug("Non-provided property requested: " + propertyName);
            continue;
         }
      }
      result.properties = propVals;
      return result;
   }

   /**
    * Checks run in a fixed order, and the first blocking condition ends with both flags false: no
    * parent, a standalone host that cannot deploy, no environment browser, then a clustered host
    * that cannot deploy under DRS that is off.
    */
   private VmDeployAvailabilityResult retrieveData(ManagedObjectReference host) {
      VmDeployAvailabilityResult result = new VmDeployAvailabilityResult();

      // fail safe -> if something fails allow the actions by default
      try {
         PropertyValue[] values = _queryExecutor.getProperties(host,
            new String[] {
               HOST_CONNECTION_STATE_PROP, HOST_IN_MM_PROP, HOST_PARENT_PROP});

         Boolean hostInMaintenanceMode = (Boolean)
            Util.getProperty(values, HOST_IN_MM_PROP);
         HostSystem.ConnectionState connectionState = (HostSystem.ConnectionState)
            Util.getProperty(values, HOST_CONNECTION_STATE_PROP);
         ManagedObjectReference parent = (ManagedObjectReference)
            Util.getProperty(values, HOST_PARENT_PROP);

         // A null maintenance flag counts as not in maintenance, but a null connection state
         // counts as non-deployable because it differs from connected.
         boolean hostInNonDeployableState =
            (hostInMaintenanceMode != null && hostInMaintenanceMode) ||
               connectionState != HostSystem.ConnectionState.connected;

         // get vm/vapp creation related properties from the parent compute resource
         if (parent == null) {
            return negativeResult();
         }

         // Example: a parent of type ClusterComputeResource marks the host as clustered; any other
         // parent type, such as a standalone ComputeResource, does not.
         boolean isHostClustered = ClusterComputeResource.class.getSimpleName()
               .equals(parent.getType());

         // A standalone host that is in maintenance mode or not connected is rejected at once; for
         // a clustered host the decision waits for the cluster's DRS flag.
         if (!isHostClustered && hostInNonDeployableState) {
            return negativeResult();
         }

         // A second query, to the parent compute resource, whose privileges and environment
         // browser decide the outcome rather than the host's.
         PropertyValue[] crValues = _queryExecutor.getProperties(parent,
            new String[] {
               DRS_ENABLED_PROP, ENVIRONMENT_BROWSER_PROP, GRANTED_PRIVILEGES_PROP});

         ManagedObjectReference envBrowser = (ManagedObjectReference)
            Util.getProperty(crValues, ENVIRONMENT_BROWSER_PROP);
         // Without an environment browser on the compute resource, both actions are denied.
         if (envBrowser == null) {
            return negativeResult();
         }

         Boolean clusterDrsEnabled = (Boolean)
            Util.getProperty(crValues, DRS_ENABLED_PROP);

         // A clustered host in a non-deployable state is rejected only when DRS is known to be
         // off. Example: drsEnabled false and host in maintenance gives both false; drsEnabled
         // true or null goes on to the privilege check.
         if (isHostClustered && clusterDrsEnabled != null && !clusterDrsEnabled
               && hostInNonDeployableState) {
            return negativeResult();
         }

         // Each action needs its own privilege on the compute resource, checked independently, so
         // create VM can be allowed while OVF deploy is not.
         String[] grantedPrivileges = (String[])
            Util.getProperty(crValues, GRANTED_PRIVILEGES_PROP);
         boolean isCreateVmPrivilegeGranted =
            AuthorizationUtil.isPrivilegeGranted(
               new String[] {PRIVILEGE_ASSIGN_VM_TO_POOL}, grantedPrivileges);
         boolean isDeployOvfPrivilegeGranted =
            AuthorizationUtil.isPrivilegeGranted(
               new String[] {VAPP_IMPORT_PRIVILEGE_NAME}, grantedPrivileges);

         result.createVmAllowed = isCreateVmPrivilegeGranted;
         result.deployOvfAllowed = isDeployOvfPrivilegeGranted;
         return result;
      } catch (Exception e) {
         _logger.error("Error retrieving properties for availability check.", e);
         result.createVmAllowed = true;
         result.deployOvfAllowed = true;
         return result;
      }
   }

   private static PropertyValue propertyValue(Object resourceObject, String propertyName, Object val) {
      PropertyValue result = new PropertyValue();
      result.propertyName = propertyName;
      result.resourceObject = resourceObject;
      result.value = val;
      return result;
   }

   /**
    * Returns a fresh object on each call, with both flags false.
    */
   private static VmDeployAvailabilityResult negativeResult() {
      VmDeployAvailabilityResult result = new VmDeployAvailabilityResult();
      result.createVmAllowed = false;
      result.deployOvfAllowed = false;
      return result;
   }

   /**
    * Both flags default to false until set.
    */
   private static class VmDeployAvailabilityResult {
      boolean createVmAllowed;
      boolean deployOvfAllowed;
   }

}

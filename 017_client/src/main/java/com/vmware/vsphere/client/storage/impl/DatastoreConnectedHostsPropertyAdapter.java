package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A property provider adapter that returns the host server on which the
 * datastore is mounted.
 */
public class DatastoreConnectedHostsPropertyAdapter implements PropertyProviderAdapter {

   // Property name that is provided by this adapter for the Datastore type
   private static final String DATASTORE_CONNECTED_HOST_PROPERTY =
      "connectedHost";
   // The property that should be queried on the Datastore type
   private static final String HOST_MOUNT_PROPERTY = "host";
   // The property about host states that should be queried on the Host type
   private static final String HOST_CONNECTION_STATE_PROPERTY =
         "runtime.connectionState";
   // The parameter for the host hasPrivilege method
   private static final String HOST_HAS_PRIVILEGE_PROPERTY = "hasPrivileges";
   // The required privilege on the host object to get the connectedHost for a
   // datastore
   private static final String REQUIRED_PRIVILEGE = "Host.Config.Storage";

   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _querySpecBuilder;

   public DatastoreConnectedHostsPropertyAdapter(
         DataServiceExtensionRegistry dataServiceExtensionRegistry,
         QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder) {
      // Registers this adapter for the connectedHost property of Datastore. This happens before
      // the query helpers below are assigned.
      dataServiceExtensionRegistry.registerDataAdapter(this,
            getProvidedTypeInfos());

      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * Returns TypeInfo[] with connectedHost property added to the Datastore
    * solution type
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = Datastore.class.getSimpleName();
      ti.properties = new String[] { DATASTORE_CONNECTED_HOST_PROPERTY };
      return new TypeInfo[] { ti };
   }

   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // Rejects a null request. The property specs and their name arrays are then read without
      // null checks.
      ValidationUtil.paramsNotNull(propertyRequest);

      Object[] objects = propertyRequest.objects; // list of datastores
      PropertySpec[] properties = propertyRequest.properties;

      // Only membership matters, so property names repeated across several specs collapse into one
      // entry.
      Set<String> reqPropSet = new HashSet<String>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();

      List<Exception> errors = new ArrayList<Exception>();
      // When connectedHost is not requested, the result has no items and no error.
      if (reqPropSet.contains(DATASTORE_CONNECTED_HOST_PROPERTY)) {
         /*
          * Value for this property for a datastore A is the host H on which the
          * datastore A is mounted and for which the current user has privileges
          * on a 'Host.Config.Storage' capacity. This is represented As a
          * one-to-one mapping between datastore objects and host objects.
          * 
          * In order to achieve this we get the host property of the
          * Datastore object (list of Datastore.HostMount objects - reference to
          * host objects on which the datastore is mounted along with
          * information about the mount). Then from the list of available hosts
          * returned in the previous step, we select only the hosts for which
          * each has.privileges contains the 'Host.Config.Storage' capacity and
          * each runtime.connectionState is connected. Last step is to find
          * intersection between the host reference objects of step 2 and the
          * host reference objects returned in step 1.
          */
         // step 1: get the host property (list of Datastore.HostMount
         // objects)
         Map<Object, HostMount[]> datastoresMountInfos = null;
         try {
            datastoresMountInfos = getDatastoresMountInfos(objects, errors);

         } catch (Exception e) {
            // A failure in step 1 discards everything else and returns a result holding only that
            // error.
            return createErrorResult(e);
         }

         // step 2: Build host references set from step 1. Then for each set of
         // list for
         // host references query for properties of type Host.

         Set<Object> hostReferences = getHostReferences(datastoresMountInfos);

         // Stays null only if the host reference set was null. The steps below treat that as "no
         // compatible hosts".
         Set<Object> compatibleHosts = null;
         try {
            compatibleHosts = getCompatibleHosts(hostReferences, errors);
         } catch (Exception e) {
            // A failure in step 2 also returns an error-only result, with no partial items.
            return createErrorResult(e);
         }

         // step 3: intersect host references from step 1 and step 2
         getConnectedHostForDatastore(datastoresMountInfos, compatibleHosts,
               resultItems);
      }

      // The list can hold null entries, so only the first non-null error is reported. Any items
      // found are still returned alongside it.
      for (Exception error : errors) {
         if (error != null) {
            resultSet.error = error;
            break;
         }
      }

      // Can be empty: when the property was not requested, or when no datastore has a qualifying
      // mount.
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   /**
    * Gets the mounted info for each datastore in objects list.
    *
    * @throws Exception in case the property cannot be obtained
    */
   private Map<Object, HostMount[]> getDatastoresMountInfos(
         Object[] datastores, List<Exception> errors) throws Exception {

      PropertyValue[] propValues = _queryExecutor.getProperty(datastores,
            HOST_MOUNT_PROPERTY);

      Map<Object, HostMount[]> datastoresHostMounts = new HashMap<Object, HostMount[]>();
      // A null answer gives an empty map. Only values named "host" are kept, and a later value for
      // the same datastore replaces an earlier one.
      if (propValues != null) {
         for (PropertyValue propertyValue : propValues) {
            if (propertyValue != null && HOST_MOUNT_PROPERTY.equals(propertyValue.propertyName)) {
               datastoresHostMounts.put(propertyValue.resourceObject,
                     (HostMount[]) propertyValue.value);
            }
         }
      }

      return datastoresHostMounts;
   }

   /**
    * Gets host references from datastore mount information.
    *
    * @param datastoresMountInfos The mount information for the datastores
    */
   private Set<Object> getHostReferences(
         Map<Object, HostMount[]> datastoresMountInfos) {
      // Null passes through as null. The callers downstream return early on it.
      if (datastoresMountInfos == null) {
         return null;
      }
      // Hosts shared by several datastores collapse here, so each host is queried only once.
      Set<Object> hostReferences = new HashSet<Object>();
      for (HostMount[] hostMountInfos : datastoresMountInfos.values()) {
         if (ArrayUtil.isNullOrEmpty(hostMountInfos)) {
            continue;
         }
         for (HostMount hostMount : hostMountInfos) {
            // Mounts without a host key cannot be matched later, so they are left out.
            if (hostMount.key != null) {
               hostReferences.add(hostMount.key);
            }
         }
      }

      return hostReferences;
   }

   /**
    * Gets the connected and with privileges 'Host.Config.Storage' hosts from
    * the hostReferences list and returns intersection between the compatible
    * hosts and hostReferences.
    *
    * @return set of host references that are result of "intersection"
    *       between hostReferences and currently running and with
    *       'Host.Config.Storage' privileges set
    */
   private Set<Object> getCompatibleHosts(Set<Object> hostReferences,
         List<Exception> errors) throws Exception {
      if (hostReferences == null) {
         return null;
      }

      Object[] hostRefs = hostReferences.toArray(new Object[hostReferences
            .size()]);

      // Build query spec for the hosts
      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(hostRefs,
            new String[] { HOST_HAS_PRIVILEGE_PROPERTY,
                  HOST_CONNECTION_STATE_PROPERTY });
      ParameterSpec paramSpec = new ParameterSpec();
      paramSpec.propertyName = HOST_HAS_PRIVILEGE_PROPERTY;
      paramSpec.parameter = REQUIRED_PRIVILEGE;

      // Replaces the property specs made by the builder with one spec. That spec carries
      // REQUIRED_PRIVILEGE as the parameter of hasPrivileges.
      querySpec.resourceSpec.propertySpecs = new PropertySpec[1];
      querySpec.resourceSpec.propertySpecs[0] = new PropertySpec();
      querySpec.resourceSpec.propertySpecs[0].propertyNames = new String[] {
            HOST_HAS_PRIVILEGE_PROPERTY, HOST_CONNECTION_STATE_PROPERTY };
      querySpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] { paramSpec };

      // return ResultSet
      ResultSet resultSet = _queryExecutor.getData(querySpec);
      // Added even when null. The caller skips null entries.
      errors.add(resultSet.error);

      // read the property value for each host object to decide whether current
      // user has the needed privilege and the host is currently connected.
      Set<Object> filteredByPrivilegeHostRefs = new HashSet<Object>();
      Set<Object> connectedHostRefs = new HashSet<Object>();
      if (resultSet != null) {
         for (ResultItem resultItem : resultSet.items) {
            if (resultItem == null) {
               continue;
            }
            for (PropertyValue propertyValue : resultItem.properties) {
               if (propertyValue == null || resultItem.resourceObject == null) {
                  continue;
               }
               // Only a value of exact type Boolean that is true counts as having the privilege.
               // False or any other type leaves the host out.
               if (HOST_HAS_PRIVILEGE_PROPERTY.equals(propertyValue.propertyName)
                     && propertyValue.value.getClass() == Boolean.class
                     && ((Boolean)propertyValue.value)) {
                  filteredByPrivilegeHostRefs
                        .add(resultItem.resourceObject);
               } else if (HOST_CONNECTION_STATE_PROPERTY.equals(propertyValue.propertyName)
                     && propertyValue.value == ConnectionState.connected) {
                  connectedHostRefs.add(resultItem.resourceObject);
               }
            }
         }
      }

      // get the intersection between the 2 sets, filteredByPrivilegeHostRefs
      // and
      // connectedHostRefs. This will be our resulting compatibleHosts set
      Set<Object> compatibleHosts = new HashSet<Object>(
            filteredByPrivilegeHostRefs);

      // A host must pass both checks. For example, privileged {h1, h2} and connected {h2, h3} give
      // {h2}.
      compatibleHosts.retainAll(connectedHostRefs);
      return compatibleHosts;
   }

   /**
    * Finds first of the hosts from datastore's mount info that has it's key
    * contained in the supplied compatibleHosts and that is currently mounted.
    * Puts the result in the <code> resultItems </code> list.
    *
    * @param datastoresMountInfos mount information for each of the queried
    *       datastores
    * @param compatibleHosts the hosts which have 'Host.Config.Storage' and are
    *       connected
    * @param resultItems to be filled with connected host for the datastore
    */
   private void getConnectedHostForDatastore(
         Map<Object, HostMount[]> datastoresMountInfos,
         Set<Object> compatibleHosts, List<ResultItem> resultItems) {

      if (datastoresMountInfos == null || compatibleHosts == null) {
         return;
      }

      List<ResultItem> resultItemsList = new ArrayList<ResultItem>();
      PropertyValue propertyValue = null;
      ResultItem resultItem = null;

      // Each datastore yields at most one result item. Datastores with no qualifying mount get no
      // item at all.
      for (Entry<Object, HostMount[]> dsMountInfos : datastoresMountInfos.entrySet()) {

         Object datastoreRef = dsMountInfos.getKey();
         HostMount[] hostMountInfos = dsMountInfos.getValue();
         if (ArrayUtil.isNullOrEmpty(hostMountInfos)) {
            continue;
         }
         // The first qualifying mount in array order wins. The break stops the search so that only
         // one host is reported per datastore.
         for (HostMount hostMount : hostMountInfos) {
            // The null checks must come before mountInfo.mounted is read.
            if (hostMount.key != null && hostMount.mountInfo != null
                  && compatibleHosts.contains(hostMount.key)
                  && hostMount.mountInfo.mounted) {
               propertyValue = createPropValue(
                     DATASTORE_CONNECTED_HOST_PROPERTY, hostMount.key,
                     datastoreRef);
               resultItem = new ResultItem();
               resultItem.resourceObject = datastoreRef;
               resultItem.properties = new PropertyValue[] { propertyValue };

               resultItemsList.add(resultItem);
               break;
            }
         }
      }

      // Appends to the caller's list rather than replacing it.
      resultItems.addAll(resultItemsList);
   }

   /**
    * Creates PropertyValue object for the propoerty with given name, value and
    * id of the object for which this propoerty was requested.
    *
    * @return filled propertyValue object
    */
   private PropertyValue createPropValue(String name, Object value,
         Object provider) {
      PropertyValue propValue = new PropertyValue();
      propValue.propertyName = name;
      propValue.value = value;
      propValue.resourceObject = provider;
      return propValue;
   }

   /**
    * Creates {@link ResultSet} whit error filled from the fault if any.
    */
   private ResultSet createErrorResult(Exception fault) {
      ResultSet resultSet = new ResultSet();
      resultSet.error = fault;
      return resultSet;
   }
}

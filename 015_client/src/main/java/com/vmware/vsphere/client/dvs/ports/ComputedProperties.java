/*
 * Fills derived columns in port query results: each constant lists the FetchedProperties it reads
 * and implements process, which writes one value per ResultItem into the slot at currentIndex.
 * process expects propertyIndices to map each required property to its position in
 * item.properties, and expects that slot to already hold a PropertyValue, like the one
 * getPropertyValue builds. portState computes its value from the item's own fields; the other
 * constants read data for all items in one call per batch, grouping items by key or reference so
 * each distinct value is looked up once, then writing the answer back to every item in the group.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computed properties definition
 */
enum ComputedProperties {
   /**
    * Resolves each port's portgroup key to that portgroup's name with a single query covering all
    * distinct keys.
    */
   portgroupName {
      @Override
      void process(
         DataService dataService, // NOSONAR
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {
         Map<String, List<ResultItem>> keys =
            parsePortgroupKeys(items, propertyIndices.get(FetchedProperties.portgroupKey));
         // Keys are matched only among portgroups related to dvsRef through its portgroup
         // relation, so the same key on another switch is not picked up.
         ResultSet result = fetchPortgroupNames(keys, dvsRef, dataService);
         assignPortgroupNames(keys, result, items, currentIndex);
      }

      // Groups items by the key at propertyIndex, so ports sharing a portgroup share one lookup;
      // for keys pg-1, pg-1 and "" the result is {pg-1: [item1, item2]}, and the item with the
      // empty key keeps its value unchanged.
      private Map<String, List<ResultItem>> parsePortgroupKeys(ResultItem[] items, int propertyIndex) {
         Map<String, List<ResultItem>> result = new HashMap<>();

         for (ResultItem item : items) {
            PropertyValue pValue = item.properties[propertyIndex];
            // The fetched value must be a String, or this cast throws ClassCastException.
            String pgKey = (String) pValue.value;

            if (!StringUtil.isNullOrEmpty(pgKey)) {
               if (!result.containsKey(pgKey)) {
                  result.put(pgKey, new ArrayList<ResultItem>());
               }

               result.get(pgKey).add(item);
            }
         }

         return result;
      }

      // Builds one query: an OR of key-equality constraints, one per distinct key, combined with
      // AND with the relation to dvsRef, and asks only for each portgroup's key and name.
      private ResultSet fetchPortgroupNames(
         Map<String, List<ResultItem>> portgroupKeys,
         ManagedObjectReference dvsRef,
         DataService dataService)
         throws Exception {
         String[] pgKeys = portgroupKeys.keySet().toArray(new String[portgroupKeys.keySet().size()]);
         CompositeConstraint cc = new CompositeConstraint();
         cc.conjoiner = Conjoiner.OR;
         cc.nestedConstraints = new Constraint[pgKeys.length];

         for (int i = 0; i < pgKeys.length; i++) {
            cc.nestedConstraints[i] =
               QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(), "key", Comparator.EQUALS,
                  pgKeys[i]);
         }

         PropertySpec ps = new PropertySpec();
         // key is fetched alongside name so each returned portgroup can be matched back to its
         // group of items.
         ps.propertyNames = new String[] {
            "key", "name"
         };
         ps.type = DistributedVirtualPortgroup.class.getSimpleName();

         CompositeConstraint topcc = new CompositeConstraint();
         topcc.conjoiner = Conjoiner.AND;
         topcc.nestedConstraints = new Constraint[2];
         topcc.nestedConstraints[0] = cc;
         topcc.nestedConstraints[1] =
            QueryUtil.createRelationalConstraint(
               "portgroup", QueryUtil.createObjectIdentityConstraint(dvsRef), true, dvsRef.getType());

         ResourceSpec rs = new ResourceSpec();
         rs.constraint = topcc;
         rs.propertySpecs = new PropertySpec[] {
            ps
         };

         QuerySpec qs = new QuerySpec();
         qs.resourceSpec = rs;

         return QueryUtil.getData(dataService, qs);
      }

      // Copies each returned name into every item that shares that key; a null result set, null
      // items or a set error leaves all currentIndex values unchanged.
      private void assignPortgroupNames(
         Map<String, List<ResultItem>> portgroupKeys,
         ResultSet resultSet,
         ResultItem[] items,
         int currentIndex) {
         if (resultSet != null && resultSet.items != null && resultSet.error == null) {
            for (ResultItem pgItem : resultSet.items) {
               String pgKey = (String) getPropertyValueByName("key", pgItem).value;
               String pgName = (String) getPropertyValueByName("name", pgItem).value;

               for (ResultItem item : portgroupKeys.get(pgKey)) {
                  item.properties[currentIndex].value = pgName;
               }
            }
         }
      }

      // Finds a property by name rather than by position, and returns null when no property has
      // that name.
      private PropertyValue getPropertyValueByName(String propertyName, ResultItem item) {
         PropertyValue result = null;

         for (PropertyValue pv : item.properties) {
            if (propertyName.equals(pv.propertyName)) {
               result = pv;
               break;
            }
         }

         return result;
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.portgroupKey
         };
      }
   },

   /**
    * Replaces the fetched connected-entity reference with that object's name property.
    */
   connectedEntityName {

      @Override
      void process(
         DataService dataService, // NOSONAR
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {
         // requiredProperties()[0] is the reference column; the shared helper groups the items,
         // runs the query and assigns the names.
         ComputedPropertiesUtil.singlePropertyProcess(
            "name", requiredProperties()[0], dataService, items, propertyIndices, currentIndex, dvsRef);
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.connectedEntityReference
         };
      }
   },

   /**
    * Replaces the fetched proxy host reference with the host's name property, the same way
    * connectedEntityName does.
    */
   proxyHostName {

      @Override
      void process(
         DataService dataService, // NOSONAR
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {
         ComputedPropertiesUtil.singlePropertyProcess(
            "name", requiredProperties()[0], dataService, items, propertyIndices, currentIndex, dvsRef);
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.proxyHost
         };
      }
   },

   /**
    * Combines three flags per port into one state string, with no query.
    */
   portState {
      @Override
      void process(
         DataService dataService, // NOSONAR
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) {

         for (ResultItem item : items) {
            Boolean cfBlocked =
               (Boolean) (item.properties[propertyIndices.get(FetchedProperties.configSettingBlocked)]).value;
            Boolean rtBlocked =
               (Boolean) (item.properties[propertyIndices.get(FetchedProperties.stateRuntimeBlocked)]).value;
            Boolean rtLinkUp =
               (Boolean) (item.properties[propertyIndices.get(FetchedProperties.stateRuntimeLinkUp)]).value;
            final DistributedVirtualPortState result;

            // A missing flag yields NO_DATA before the Booleans are unboxed, since unboxing null
            // would throw; after that, blocking in config or at runtime outranks link state, so
            // false/true/true gives BLOCKED, and false/false/false gives LINK_DOWN.
            if (cfBlocked == null || rtBlocked == null || rtLinkUp == null) {
               result = DistributedVirtualPortState.NO_DATA;
            } else if (cfBlocked || rtBlocked) {
               result = DistributedVirtualPortState.BLOCKED;
            } else if (rtLinkUp) {
               result = DistributedVirtualPortState.LINK_UP;
            } else {
               result = DistributedVirtualPortState.LINK_DOWN;
            }

            // The state is stored as its toString text, not as the enum value.
            item.properties[currentIndex].value = result.toString();
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.configSettingBlocked,
            FetchedProperties.stateRuntimeBlocked,
            FetchedProperties.stateRuntimeLinkUp };
      }
   },

   /**
    * Wraps each port's VLAN spec in a GenericVlanSpec and, for private VLAN specs, attaches the
    * switch's map entry whose secondaryVlanId equals the spec's pvlanId.
    */
   vlanInfo {
      @Override
      void process(DataService dataService,
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {

         // The PVLAN map is read once per call and reused for every item.
         PvlanMapEntry[] pvlanEntries = DvsUtil.getPvlanConfig(dataService, dvsRef);
         for (ResultItem item : items) {
            VlanSpec spec = (VlanSpec) item.properties[propertyIndices.get(FetchedProperties.vmwareVlanSpec)].value;
            GenericVlanSpec genericSpec = new GenericVlanSpec();
            genericSpec.vlanSpec = spec;

            // A null spec, a non-PVLAN spec or an empty map leaves matchingPvlanMapEntry unset;
            // when several entries match, the first one wins.
            if (spec instanceof PvlanSpec && pvlanEntries != null && pvlanEntries.length > 0) {
               for (PvlanMapEntry entry : pvlanEntries) {
                  if (entry.secondaryVlanId == ((PvlanSpec) spec).pvlanId) {
                     genericSpec.matchingPvlanMapEntry = entry;
                     break;
                  }
               }
            }

            // Unlike the name columns, this column holds an object rather than a string.
            item.properties[currentIndex].value = genericSpec;
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.vmwareVlanSpec
         };
      }
   },

   /**
    * Writes the key of the LAG whose uplink ports include this port's key, or null when no LAG
    * lists it.
    */
   lagKey {
      @Override
      void process(
         DataService dataService, // NOSONAR
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {

         // The port-key map is rebuilt on every call, so lagKey and lagName each read the switch
         // configuration separately.
         Map<String, LacpGroupConfig> searchMap = createLagByPortKeySearchMap(dvsRef, dataService);
         Integer keyIdx = propertyIndices.get(FetchedProperties.key);

         for (ResultItem item : items) {
            String portKey = (String) item.properties[keyIdx].value;
            LacpGroupConfig lag = searchMap.get(portKey);
            item.properties[currentIndex].value = lag == null ? null : lag.key;
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.key
         };
      }
   },
   /**
    * Same lookup as lagKey, but writes the LAG's name instead of its key.
    */
   lagName {
      @Override
      void process(
         DataService dataService, // NOSONAR
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {

         Map<String, LacpGroupConfig> searchMap = createLagByPortKeySearchMap(dvsRef, dataService);
         Integer keyIdx = propertyIndices.get(FetchedProperties.key);

         for (ResultItem item : items) {
            String portKey = (String) item.properties[keyIdx].value;
            LacpGroupConfig lag = searchMap.get(portKey);
            item.properties[currentIndex].value = lag == null ? null : lag.name;
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] {
            FetchedProperties.key
         };
      }
   };

   /**
    * Fills item.properties[currentIndex].value for every item; propertyIndices must contain each
    * entry of requiredProperties, because the implementations use those indices directly.
    */
   abstract void process(
      DataService dataService,
      ResultItem[] items,
      Map<FetchedProperties, Integer> propertyIndices,
      int currentIndex,
      ManagedObjectReference dvsRef) throws Exception;

   /**
    * Lists the fetched columns that process reads through propertyIndices; they must be present in
    * the items before process runs.
    */
   abstract FetchedProperties[] requiredProperties();

   /**
    * Creates an empty output slot for one item, named after the constant (the enum's default
    * toString) and tied to the item's resource object, for process to fill in later.
    */
   final PropertyValue getPropertyValue(ResultItem item) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = item.resourceObject;
      pv.propertyName = toString();
      pv.value = null;

      return pv;
   }

   /**
    * Assumption: one portKey can be only for one lag
    */
   private static Map<String, LacpGroupConfig> createLagByPortKeySearchMap(
      ManagedObjectReference dvsRef, DataService dataService) throws Exception {
      // Inverts the switch's lacpGroupConfig list into a map from port key to LAG; if a key did
      // appear in two LAGs, put keeps the one that comes later.
      LacpGroupConfig[] lags =
         (LacpGroupConfig[]) QueryUtil.getProperty(dataService, dvsRef,
            "config[@type='VMwareDVSConfigInfo'].lacpGroupConfig");

      Map<String, LacpGroupConfig> results = new HashMap<>();

      // A null LAG array, null uplink lists and null keys are all skipped, so the map can be
      // empty; lookups then return null, and the lag columns come out null.
      if (lags != null) {
         for (LacpGroupConfig lag : lags) {
            if (lag.uplinkPortKey != null) {
               for (String portKey : lag.uplinkPortKey) {
                  if (portKey != null) {
                     results.put(portKey, lag);
                  }
               }
            }
         }
      }

      return results;
   }

   /**
    * Shared reference-to-name resolution: group items by reference, fetch one property for all
    * distinct references in a single OR query, then write it to every item in each group.
    */
   private static class ComputedPropertiesUtil {
      static void singlePropertyProcess(String propertyName,
         FetchedProperties fetchedProperty,
         DataService dataService,
         ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
         ManagedObjectReference dvsRef) throws Exception {
         // parse fetched items to get all connectees
         Map<ManagedObjectReference, List<ResultItem>> data =
            parseConnectees(items, propertyIndices.get(fetchedProperty));

         // get connectee names
         ResultSet result = getNames(propertyName, data.keySet(), dataService);

         // getNames returns null when no item has a reference, so no query runs and the values
         // stay unchanged.
         if (result != null) {
            assignNames(data, result, currentIndex);
         }
      }

      /**
       * Items with a null reference are skipped; items whose references are equal by equals end up
       * in one shared list.
       */
      private static Map<ManagedObjectReference, List<ResultItem>> parseConnectees(
         ResultItem[] items, int propertyIndex) {
         Map<ManagedObjectReference, List<ResultItem>> result = new HashMap<>();

         for (ResultItem item : items) {
            PropertyValue pValue = item.properties[propertyIndex];

            if (pValue.value != null) {
               if (!result.containsKey((ManagedObjectReference) pValue.value)) {
                  result.put(
                     (ManagedObjectReference) pValue.value, new ArrayList<ResultItem>());
               }

               result.get((ManagedObjectReference) pValue.value).add(item);
            }
         }

         return result;
      }

      /**
       * Returns null for an empty or null set, so no query with zero constraints is sent;
       * otherwise it asks only for requestedProperty on the objects matched by identity.
       */
      private static ResultSet getNames(
         String requestedProperty,
         Set<ManagedObjectReference> references,
         DataService dataService) throws Exception { // NOSONAR
         ResultSet result;

         if (references != null && references.size() > 0) {
            ManagedObjectReference[] mors =
               references.toArray(new ManagedObjectReference[references.size()]);
            CompositeConstraint cc = new CompositeConstraint();
            cc.conjoiner = Conjoiner.OR;
            cc.nestedConstraints = new Constraint[mors.length];

            for (int i = 0; i < mors.length; i++) {
               cc.nestedConstraints[i] = QueryUtil.createObjectIdentityConstraint(mors[i]);
            }

            PropertySpec ps = new PropertySpec();
            ps.propertyNames = new String[] {
               requestedProperty
            };

            ResourceSpec rs = new ResourceSpec();
            rs.constraint = cc;
            rs.propertySpecs = new PropertySpec[] {
               ps
            };

            QuerySpec qs = new QuerySpec();
            qs.resourceSpec = rs;

            result = QueryUtil.getData(dataService, qs);
         } else {
            result = null;
         }

         return result;
      }

      /**
       * Only requestedProperty was asked for, so properties[0] gives both the object (its
       * resourceObject), used as the key back into data, and the name to write; a result error
       * leaves every value unchanged.
       */
      private static void assignNames(
         Map<ManagedObjectReference, List<ResultItem>> data,
         ResultSet result,
         int currentIndex) {
         if (result != null && result.items != null && result.error == null) {
            for (ResultItem resultItem : result.items) {
               ManagedObjectReference provider =
                  (ManagedObjectReference) resultItem.properties[0].resourceObject;
               String name = (String) resultItem.properties[0].value;

               for (ResultItem item : data.get(provider)) {
                  item.properties[currentIndex].value = name;
               }
            }
         }
      }
   }
}

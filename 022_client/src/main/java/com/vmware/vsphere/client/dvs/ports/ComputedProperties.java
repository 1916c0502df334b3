/*
 * Derives per-port column values that the port query does not return directly, and writes each
 * into the item's slot at currentIndex. Each constant declares the fetched columns it reads
 * through requiredProperties, and process finds those columns via propertyIndices.
 * getPropertyValue supplies the null placeholder slot that process later overwrites. Name lookups
 * group the items by referenced object and resolve all names with one query. portState combines
 * three Boolean columns locally, and vlanInfo reads the switch's PVLAN map once. The LAG constants
 * build a map from port key to LAG out of the switch's LACP group configuration.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.dvs.api.spec.GenericVlanSpec;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

enum ComputedProperties {

   /**
    * Resolves the "name" of the object referenced in the connectedEntityReference column; ports
    * with no reference are left untouched.
    */
   connectedEntityName {

      @Override
      void process(DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) throws Exception {
         // requiredProperties()[0] picks the single column that holds the references, so the
         // lookup column and the declared dependency stay the same.
         ComputedPropertiesUtil.singlePropertyProcess("name", requiredProperties()[0], dataService, items,
               propertyIndices, currentIndex, dvsRef);
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[]{ FetchedProperties.connectedEntityReference };
      }
   },

   /**
    * Same name lookup as connectedEntityName, applied to the proxyHost reference column.
    */
   proxyHostName {

      @Override
      void process(DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) throws Exception {
         ComputedPropertiesUtil.singlePropertyProcess("name", requiredProperties()[0], dataService, items,
               propertyIndices, currentIndex, dvsRef);
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[]{ FetchedProperties.proxyHost };
      }
   },

   portState {

      @Override
      void process(DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) {
         // To compute portState we need first the administrative, then the
         // link state.
         for (ResultItem item : items) {
            // first get the administrative ("blocked" in the configInfo)
            Boolean cfBlocked = (Boolean) item.properties[propertyIndices
            .get(FetchedProperties.configSettingBlocked)]
                  .value;

            Boolean rtBlocked = (Boolean) item.properties[propertyIndices
            .get(FetchedProperties.stateRuntimeBlocked)].value;
            Boolean rtLinkUp = (Boolean) item.properties[propertyIndices
            .get(FetchedProperties.stateRuntimeLinkUp)].value;

            DistributedVirtualPortState result;

            // Any missing Boolean yields NO_DATA rather than a guessed state.
            if (cfBlocked == null || rtBlocked == null || rtLinkUp == null) {
               result = DistributedVirtualPortState.NO_DATA;
            } else {
               // Administrative or runtime blocking outranks link state. For example,
               // blocked=false, runtimeBlocked=false and linkUp=true gives LINK_UP, while
               // runtimeBlocked=true gives BLOCKED whatever the link says.
               if (cfBlocked || rtBlocked) {
                  result = DistributedVirtualPortState.BLOCKED;
               } else {
                  if (rtLinkUp) {
                     result = DistributedVirtualPortState.LINK_UP;
                  } else {
                     result = DistributedVirtualPortState.LINK_DOWN;
                  }
               }
            }
            // The state is stored in its string form, not as the enum value itself.
            item.properties[currentIndex].value = result.toString();
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[]{ FetchedProperties.configSettingBlocked,
               FetchedProperties.stateRuntimeBlocked, FetchedProperties.stateRuntimeLinkUp };
      }
   },

   vlanInfo {

      @Override
      void process(DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) throws Exception {

         // The PVLAN map is read once per call and reused for every port.
         PvlanMapEntry[] pvlanEntries = DvsUtil.getPvlanConfig(dataService, dvsRef);

         for (ResultItem item : items) {

            VlanSpec spec = (VlanSpec)
                  item.properties[propertyIndices.get(FetchedProperties.vmwareVlanSpec)].value;

            // Every item gets a wrapper, even when its VLAN spec is null or not a PVLAN spec; in
            // those cases matchingPvlanMapEntry is left unset.
            GenericVlanSpec genericSpec = new GenericVlanSpec();
            genericSpec.vlanSpec = spec;

            if (spec instanceof PvlanSpec
                  && pvlanEntries != null && pvlanEntries.length > 0) {

               for (PvlanMapEntry entry : pvlanEntries) {
                  // Matches on the secondary VLAN id, and the first matching entry wins. Example:
                  // a port with pvlanId 101 gets the entry whose secondaryVlanId is 101.
                  if (entry.secondaryVlanId == ((PvlanSpec) spec).pvlanId) {
                     genericSpec.matchingPvlanMapEntry = entry;
                     break;
                  }
               }
            }
            item.properties[currentIndex].value = genericSpec;
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[]{ FetchedProperties.vmwareVlanSpec };
      }
   },

   lagKey {
      @Override
      void process(DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) throws Exception {

         // The map is rebuilt on each call, which costs one property read of the switch per call.
         Map<String, LacpGroupConfig> searchMap =
               createLagByPortKeySearchMap(dvsRef, dataService);

         Integer keyIdx = propertyIndices.get(FetchedProperties.key);
         for (ResultItem item : items) {
            String portKey = (String) item.properties[keyIdx].value;

            LacpGroupConfig lag = searchMap.get(portKey);
            // A port key that is an uplink of no LAG gets null.
            item.properties[currentIndex].value = (lag == null ? null : lag.key);
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[]{ FetchedProperties.key };
      }
   },

   lagName {
      @Override
      void process(DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) throws Exception {

         // Same lookup as lagKey, but stores the LAG's name instead of its key.
         Map<String, LacpGroupConfig> searchMap =
               createLagByPortKeySearchMap(dvsRef, dataService);

         Integer keyIdx = propertyIndices.get(FetchedProperties.key);
         for (ResultItem item : items) {
            String portKey = (String) item.properties[keyIdx].value;

            LacpGroupConfig lag = searchMap.get(portKey);
            item.properties[currentIndex].value = (lag == null ? null : lag.name);
         }
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[]{ FetchedProperties.key };
      }
   };

   /**
    * Perform the computation of the property. Results are expected to be placed
    * at the "currentIndex" of the property.value
    */
   abstract void process(DataService dataService, ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
         ManagedObjectReference dvsRef) throws Exception;

   /**
    * Return a list of FetchedProperties which this computed property depends
    * on. In particular, each fetchedProperty represents an element from the
    * ResultItem[] passed as argument to "process".
    */
   abstract FetchedProperties[] requiredProperties();

   /**
    * Placeholder slot named after the constant, with a null value; final, so no constant can
    * change the slot's shape.
    */
   final PropertyValue getPropertyValue(ResultItem item) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = item.resourceObject;
      pv.propertyName = this.toString();
      pv.value = null;
      return pv;
   }

   /**
    * Build a map of port keys and the LagConfig which has those ports as
    * uplinks.
    */
   private static Map<String, LacpGroupConfig> createLagByPortKeySearchMap(
         final ManagedObjectReference dvsRef, final DataService dataService)
         throws Exception {

      // Reads the LACP group array from the switch config, using the type filter in the property
      // path to select the VMwareDVSConfigInfo subtype.
      LacpGroupConfig[] lags =
            (LacpGroupConfig[]) QueryUtil.getProperty(dataService, dvsRef,
                  "config[@type='VMwareDVSConfigInfo'].lacpGroupConfig");

      Map<String, LacpGroupConfig> results = new HashMap<>();

      // A null array, a null uplink list or a null port key is skipped, so the map may be empty
      // but never holds null keys.
      if (lags != null) {
         for (LacpGroupConfig lag : lags) {
            if (lag.uplinkPortKey != null) {
               for (String portKey : lag.uplinkPortKey) {
                  if (portKey != null) {
                     // If a port key appears in more than one LAG, the later LAG in the array
                     // replaces the earlier one.
                     results.put(portKey, lag);
                  }
               }
            }
         }
      }

      return results;
   }

   /**
    * Helpers for constants that resolve a referenced object into one of its properties.
    */
   private static class ComputedPropertiesUtil {

      /**
       * Take a result set data, parse the provided property, perform a search
       * and assign the names of the provided property instances.
       */
      static void singlePropertyProcess(String propertyName,
            FetchedProperties fetchedProperty, DataService dataService, ResultItem[] items,
            Map<FetchedProperties, Integer> propertyIndices, int currentIndex,
            ManagedObjectReference dvsRef) throws Exception {
         Map<ManagedObjectReference, List<ResultItem>> data = parseConnectees(
               items, propertyIndices.get(fetchedProperty));

         // Only the distinct references are queried, so ports that share an entity or host cost a
         // single lookup.
         ResultSet result = getNames(propertyName, data.keySet(), dataService);

         // A null result means no item held a reference, so no item is changed.
         if (result != null) {
            assignNames(data, result, currentIndex);
         }
      }

      /**
       * Map the ResultItem items to the reference that they represent using
       * the propertyIndex and return a map with the references to the items.
       */
      private static Map<ManagedObjectReference, List<ResultItem>> parseConnectees(
            ResultItem[] items, int propertyIndex) {
         Map<ManagedObjectReference, List<ResultItem>> result = new HashMap<>();
         for (ResultItem item : items) {
            PropertyValue pValue = item.properties[propertyIndex];
            // Items with a null reference are left out and keep their slot unchanged.
            if (pValue.value != null) {
               // Items that reference the same object share one list; for example, three ports on
               // one host give one key with three items.
               if (!result.containsKey((ManagedObjectReference) pValue.value)) {
                  result.put((ManagedObjectReference) pValue.value,
                        new ArrayList<ResultItem>());
               }

               result
               .get((ManagedObjectReference) pValue.value).add(item);
            }
         }
         return result;
      }

      /**
       * Create a query spec using the ROs and performs a search, fetching the
       * requested property.
       */
      private static ResultSet getNames(String requestedProperty,
            Set<ManagedObjectReference> references, DataService dataService)
            throws Exception {

         // Returns null for an empty set instead of sending a query that has no constraints.
         if (references != null && references.size() > 0) {
            ManagedObjectReference[] mors = references
                  .toArray(new ManagedObjectReference[references.size()]);

            // One identity constraint per reference, ORed together, so a single query returns
            // every referenced object.
            CompositeConstraint cc = new CompositeConstraint();
            cc.conjoiner = Conjoiner.OR;
            cc.nestedConstraints = new Constraint[mors.length];
            for (int i = 0; i < mors.length; i++) {
               cc.nestedConstraints[i] = QueryUtil
                     .createObjectIdentityConstraint(mors[i]);
            }

            PropertySpec ps = new PropertySpec();
            ps.propertyNames = new String[]{ requestedProperty };

            ResourceSpec rs = new ResourceSpec();
            rs.constraint = cc;
            rs.propertySpecs = new PropertySpec[]{ ps };

            QuerySpec qs = new QuerySpec();
            qs.resourceSpec = rs;

            return QueryUtil.getData(dataService, qs);
         }

         return null;
      }

      /**
       * Assign the value of the parsed ResultSet to the items in the data map
       * (which is the original ResultItem arrays).
       */
      private static void assignNames(
            Map<ManagedObjectReference, List<ResultItem>> data,
            ResultSet result, int currentIndex) {
         // A result that carries an error or has no items is ignored entirely.
         if (result != null && result.items != null && result.error == null) {
            for (ResultItem resultItem : result.items) {
               // Index 0 is the only requested property; its resourceObject identifies which
               // reference the name belongs to, and data maps that reference back to its ports.
               ManagedObjectReference provider =
                     (ManagedObjectReference) resultItem.properties[0].resourceObject;
               String name = (String) resultItem.properties[0].value;

               for (ResultItem item : data.get(provider)) {
                  item.properties[currentIndex].value = name;
               }
            }
         }
      }
   };
}

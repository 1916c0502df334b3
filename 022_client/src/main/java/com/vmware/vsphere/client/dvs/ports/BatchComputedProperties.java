/*
 * Fills port result items with values copied from their owning portgroup, using one portgroup
 * query for the whole batch. processBatch groups the items by the portgroup key column. It then
 * queries the switch's portgroups that match any of those keys, asking for "key" plus every source
 * property of the requested constants. Finally each constant's compute copies its portgroup value
 * into the matching ports. The items must already hold slots at the positions given in
 * batchPropertyIndices; getPropertyValue builds those slots as null placeholders.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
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
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

enum BatchComputedProperties {

   portgroupName {

      private static final String PORTGROUP_NAME = "name";

      @Override
      void compute(ResultItem pgItem, List<ResultItem> portItems,
            Map<BatchComputedProperties, Integer> batchPropertyIndices) {
         // Reads the portgroup's name once and writes the same value into the portgroupName slot
         // of every port grouped under that portgroup.
         String pgValue = (String) getPropertyValueByName(PORTGROUP_NAME, pgItem).value;
         for (ResultItem item : portItems) {
            item.properties[batchPropertyIndices.get(portgroupName)].value = pgValue;
         }
      }

      @Override
      String[] sourceProperties() {
         return new String [] { PORTGROUP_NAME };
      }

      // The portgroup key column is needed to group the ports before any value can be copied to
      // them.
      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] { FetchedProperties.portgroupKey };
      }

   },

   isNsxPort {

      private static final String IS_NSX_PORTGROUP = "isNsxPortgroup";

      @Override
      void compute(ResultItem pgItem, List<ResultItem> portItems,
            Map<BatchComputedProperties, Integer> batchPropertyIndices) {
         // Same copy pattern as portgroupName, but the copied value is the portgroup's Boolean
         // isNsxPortgroup flag, so every port gets its portgroup's flag.
         Boolean pgValue = (Boolean) getPropertyValueByName(IS_NSX_PORTGROUP, pgItem).value;
         for (ResultItem item : portItems) {
            item.properties[batchPropertyIndices.get(isNsxPort)].value = pgValue;
         }
      }

      @Override
      String[] sourceProperties() {
         return new String [] { IS_NSX_PORTGROUP };
      }

      @Override
      FetchedProperties[] requiredProperties() {
         return new FetchedProperties[] { FetchedProperties.portgroupKey };
      }

   };

   /**
    * Fetched columns this constant depends on; both constants need only the portgroup key.
    */
   abstract FetchedProperties[] requiredProperties();

   /**
    * Portgroup property names added to the batch query, so compute can read them from the returned
    * portgroup item.
    */
   abstract String [] sourceProperties();

   /**
    * Copies values from one returned portgroup item into the given port items, at this constant's
    * index in batchPropertyIndices.
    */
   abstract void compute(ResultItem pgItem, List<ResultItem> portItems,
         Map<BatchComputedProperties, Integer> batchPropertyIndices);

   /**
    * Builds the empty slot for this constant, named after the constant and holding null until
    * compute fills it.
    */
   PropertyValue getPropertyValue(ResultItem item) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = item.resourceObject;
      pv.propertyName = this.toString();
      pv.value = null;
      return pv;
   }

   /**
    * Runs three steps in order: group, query, assign. Example: ports A and B with key pg-1 and
    * port C with key pg-2 give {pg-1:[A,B], pg-2:[C]}. One query then returns both portgroups, and
    * pg-1's value lands on A and B while pg-2's value lands on C.
    */
   static void processBatch(DataService dataService, ResultItem[] items,
         Map<FetchedProperties, Integer> propertyIndices,
         Map<BatchComputedProperties, Integer> batchPropertyIndices,
         ManagedObjectReference dvsRef, List<BatchComputedProperties> batch) throws Exception {

      Map<String, List<ResultItem>> keys = parsePortgroupKeys(items, propertyIndices.get(FetchedProperties.portgroupKey));
      ResultSet result = fetchPropertiesForPortgroups(keys, dvsRef, dataService, batch);
      assignPortgroupProperties(keys, result, batch, batchPropertyIndices);
   }

   /**
    * Groups the port items by their portgroup key, skipping items with an
    * empty key.
    */
   private static Map<String, List<ResultItem>> parsePortgroupKeys(ResultItem[] items,
         int portgroupKeyIndex) {
      Map<String, List<ResultItem>> result = new HashMap<>();
      for (ResultItem item : items) {
         PropertyValue pValue = item.properties[portgroupKeyIndex];
         String pgKey = (String) pValue.value;
         // Ports with a null or empty portgroup key are left out, so they receive no copied value.
         if (!StringUtils.isEmpty(pgKey)) {
            if (!result.containsKey(pgKey)) {
               result.put(pgKey, new ArrayList<ResultItem>());
            }
            result.get(pgKey).add(item);
         }
      }
      return result;
   }

   private static ResultSet fetchPropertiesForPortgroups(Map<String, List<ResultItem>> portgroupKeys,
         ManagedObjectReference dvsRef, DataService dataService, List<BatchComputedProperties> batch) throws Exception {
      // Each distinct key appears only once, because the keys come from the map's key set.
      String[] pgKeys = portgroupKeys.keySet().toArray(new String[portgroupKeys.keySet().size()]);

      // create a composite constraint containing each key as an OR
      CompositeConstraint compositeConstraint = new CompositeConstraint();
      compositeConstraint.conjoiner = Conjoiner.OR;
      compositeConstraint.nestedConstraints = new Constraint[pgKeys.length];
      for (int i = 0; i < pgKeys.length; i++) {
         compositeConstraint.nestedConstraints[i] = QueryUtil.createPropertyConstraint(
               DistributedVirtualPortgroup.class.getSimpleName(), "key", Comparator.EQUALS, pgKeys[i]);
      }

      // create the property spec from our properties
      PropertySpec propertySpec = new PropertySpec();
      List<String> propertyNames = new ArrayList<>(batch.size() + 1);
      // "key" is requested alongside the source properties so that assignPortgroupProperties can
      // map each returned portgroup back to its ports.
      propertyNames.add("key");
      for(BatchComputedProperties batchItem : batch) {
         propertyNames.addAll(Arrays.asList(batchItem.sourceProperties()));
      }
      propertySpec.propertyNames = propertyNames.toArray(new String [propertyNames.size()]);
      propertySpec.type = DistributedVirtualPortgroup.class.getSimpleName();

      // add our DVS filter
      CompositeConstraint rootCompositeConstraint = new CompositeConstraint();
      // ANDs the key filter with a relational constraint on dvsRef's "portgroup" relation, so only
      // portgroups of this switch can match.
      rootCompositeConstraint.conjoiner = Conjoiner.AND;
      rootCompositeConstraint.nestedConstraints = new Constraint[2];
      rootCompositeConstraint.nestedConstraints[0] = compositeConstraint;
      rootCompositeConstraint.nestedConstraints[1] = QueryUtil.createRelationalConstraint("portgroup",
            QueryUtil.createObjectIdentityConstraint(dvsRef), true, dvsRef.getType());

      // create the resource spec
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = rootCompositeConstraint;
      resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;

      final ResultSet result = QueryUtil.getData(dataService, querySpec);
      return result;
   }

   private static void assignPortgroupProperties(Map<String, List<ResultItem>> portgroupKeys, ResultSet resultSet,
         List<BatchComputedProperties> batch, Map<BatchComputedProperties, Integer> batchPropertyIndices) {
      // Nothing is assigned when the query returned no set, no items or an error; the port slots
      // keep whatever value they held.
      if (resultSet != null && resultSet.items != null && resultSet.error == null) {
         for (ResultItem pgItem : resultSet.items) {
            String pgKey = (String) getPropertyValueByName("key", pgItem).value;
            // Every constant in the batch is computed for each returned portgroup, and each reads
            // its own source property from the same item.
            for (BatchComputedProperties batchProp : batch) {
               batchProp.compute(pgItem, portgroupKeys.get(pgKey), batchPropertyIndices);
            }
         }
      }
   }

   /**
    * Linear scan that returns the first property of the item with the given name, or null when
    * none matches.
    */
   private static PropertyValue getPropertyValueByName(String propertyName, ResultItem item) {
      PropertyValue result = null;
      for (PropertyValue pv : item.properties) {
         if (propertyName.equals(pv.propertyName)) {
            result = pv;
            break;
         }
      }
      return result;
   }
}

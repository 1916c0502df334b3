/*
 * Answers data-service queries for the distributed virtual ports of one switch. getData hands each
 * query whose property spec has the DVPort type to getResultSet. That method reads the port filter
 * parameter, folds its host, portgroup and virtual machine filters into one PortCriteria, and
 * fetches the matching port keys from the switch. It trims the keys to maxPortCount, then either
 * builds key-only items or fetches full ports in batches of at most 500 keys. Each item's property
 * array holds the requested and required fetched properties first, then computed properties, then
 * batch-computed ones, and the two compute passes fill those later slots after fetching.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.impl.vmodl.DynamicPropertyImpl;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dvs.api.spec.DistributedVirtualPortFilterSpec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Provider adapter of Distributed Virtual Ports.
 */
@type(value = DistributedVirtualPortDataProviderAdapter.DV_PORT_TYPE)
public class DistributedVirtualPortDataProviderAdapter implements DataProviderAdapter {
   private static final Log _logger = LogFactory.getLog(DistributedVirtualPortDataProviderAdapter.class);

   /**
    * Name of the dynamic property put on a per-host PortCriteria when hosts are matched by dynamic
    * property instead of by the host field.
    */
   private static final String PORT_CRITERIA_HOST_PROPERTY = "_dvsProxyHost";
   /**
    * Type name that getData matches against each PropertySpec.type; it is also the type segment of
    * every port URI.
    */
   static final String DV_PORT_TYPE = "DVPort";

   // The maximum number of ports returned per fetchPorts call.
   private static final int PORTS_PER_REQUEST = 500;

   /**
    * Used to read the portgroup keys and the VM distributed backing devices, and handed to the
    * computed properties when they process items.
    */
   private DataService _dataService;

   public DistributedVirtualPortDataProviderAdapter(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Produces one ResultSet slot per query spec, in the same order. A slot stays null when the
    * query has no DVPort property spec or its spec carries no port filter. If several property
    * specs of one query have the DVPort type, the last one's result is kept. Returns null when no
    * query specs are given.
    */
   @Override
   public Response getData(RequestSpec request) {
      // A null request throws NullPointerException here instead of yielding an empty response.
      Validate.notNull(request);

      QuerySpec[] querySpecs = request.querySpec;
      if (querySpecs == null) {
         return null;
      }

      ResultSet[] resultSets = new ResultSet[querySpecs.length];

      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec currentQuerySpec = querySpecs[i];

         ResourceSpec currentResourceSpec = currentQuerySpec.resourceSpec;
         ResultSpec currentResultSpec = currentQuerySpec.resultSpec;

         for (PropertySpec currentPropSpec : currentResourceSpec.propertySpecs) {
            if (DV_PORT_TYPE.equals(currentPropSpec.type)) {
               resultSets[i] = getResultSet(currentPropSpec, currentResultSpec);
               if (resultSets[i] != null) {
                  // Copies the query name onto the result so each result set names the query it
                  // answers.
                  resultSets[i].queryName = currentQuerySpec.name;
               }
            }
         }
      }

      Response response = new Response();
      response.resultSet = resultSets;

      return response;
   }

   /**
    * Returns the ResultSet with the requested properties of the distributed virtual ports.
    * The PropertySpec holds the names of the properties which must be fetched and the
    * DistributedVirtualPortFilterSpec parameter with all the {@link DistributedVirtualPort}
    * filter parameters.
    */
   private ResultSet getResultSet(PropertySpec propSpec, ResultSpec resultSpec) {
      // Without a port filter parameter there is no switch to ask, so the query gets no result set
      // at all.
      DistributedVirtualPortFilterSpec filterSpec = getFilterSpec(propSpec);
      if (filterSpec == null) {
         return null;
      }

      ResultSet resultSet = new ResultSet();

      // Any failure below, from the switch calls or the data service, is logged and stored in
      // resultSet.error. Items stay unset if the failure came before they were assigned.
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(filterSpec.dvs);

         // The filter's own criteria object is used and changed in place, not copied, so the host,
         // portgroup, VM and batch steps below all write into it.
         PortCriteria portCriteria = filterSpec.portCriteria != null ? filterSpec.portCriteria
               : new PortCriteria();
         // setup filtering by hosts
         configureHostSystemFiltering(dvs, filterSpec, portCriteria);
         // setup filtering by portgroups
         configureDistributedVirtualPortgroupFiltering(filterSpec, portCriteria);
         // setup filtering by vms
         configureVirtualMachinesFiltering(filterSpec, portCriteria);

         // Each requested name is matched against the three enum types. A name that is a constant
         // of none of them is dropped and gets no slot in any item.
         List<FetchedProperties> properties = getProperties(FetchedProperties.class,
               propSpec.propertyNames);
         List<ComputedProperties> computedProps = getProperties(ComputedProperties.class,
               propSpec.propertyNames);
         List<BatchComputedProperties> batchComputedProperties = getProperties(BatchComputedProperties.class,
               propSpec.propertyNames);

         // applies requirements for fetched properties from computed properties
         applyComputedPropertiesRequirements(properties, computedProps, batchComputedProperties);

         // fetching all the portKeys for the DVS using the constructed PortCriteria; an empty key
         // list (machines on no port) selects none
         String portKeys[] = portCriteria.portKey != null && portCriteria.portKey.length == 0
               ? new String[0] : dvs.fetchPortKeys(portCriteria);
         // A null key list from the switch ends the query with no result set.
         if (portKeys == null) {
            return null;
         }

         // filter only maxPortCount number of portKeys
         if (filterSpec.maxPortCount != null && filterSpec.maxPortCount > 0
               && filterSpec.maxPortCount < portKeys.length) {
            // Keeps only the first maxPortCount keys in the order the switch returned them; for
            // example, 1200 keys with maxPortCount 1000 leave keys 0 to 999. A null, zero or
            // negative count means no limit.
            String[] limit = new String[filterSpec.maxPortCount];
            System.arraycopy(portKeys, 0, limit, 0, filterSpec.maxPortCount);
            portKeys = limit;
         }

         // Counts every slot that follows the fetched properties, so each item is sized to hold
         // computed and batch-computed values too. A non-zero count also rules out the key-only
         // shortcut in fetchProperties.
         int _numComputedProps = computedProps.size() + batchComputedProperties.size();
         Collection<ResultItem> resultItems = new ArrayList<ResultItem>(portKeys.length);
         fetchProperties(dvs, filterSpec, resultSpec, portKeys, portCriteria, resultItems, properties, _numComputedProps);

         // The items become an array before computing because the compute passes write into each
         // item's properties by index.
         resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);

         // Computed properties fill slots starting at properties.size(), and batch-computed ones
         // start right after them. The start index passed to the batch pass below must match that
         // layout.
         computeProperties(filterSpec, properties, computedProps, resultSet.items);

         // Compute properties that are processed in batch
         computeBatchProperties(filterSpec, properties, batchComputedProperties, resultSet.items, properties.size()
               + computedProps.size());

      } catch (Exception e) {
         _logger.warn("Exception while trying to fetch ports!", e);
         resultSet.error = e;
      }

      return resultSet;
   }

   /**
    * Appends every fetched property that a computed or batch-computed property needs, so the
    * compute passes can later find it by index. This must run before fetching: it grows the
    * fetched list and so moves where the computed slots begin.
    */
   private void applyComputedPropertiesRequirements(List<FetchedProperties> properties,
         List<ComputedProperties> computedProps, List<BatchComputedProperties> batchComputedProps) {
      for (ComputedProperties computedProperty : computedProps) {
         FetchedProperties[] requiredFetchProps = computedProperty.requiredProperties();
         addFetchedProperties(properties, requiredFetchProps);
      }

      for (BatchComputedProperties batchComputedProperty : batchComputedProps) {
         FetchedProperties[] requiredFetchProps = batchComputedProperty.requiredProperties();
         addFetchedProperties(properties, requiredFetchProps);
      }
   }

   /**
    * Adds each property not yet present and keeps the existing order, so a required property that
    * was already requested keeps its slot. A null array adds nothing.
    */
   private void addFetchedProperties(List<FetchedProperties> requiredProperties,
         FetchedProperties[] newProperties) {
      if (newProperties != null) {
         for (FetchedProperties property : newProperties) {
            if (!requiredProperties.contains(property)) {
               requiredProperties.add(property);
            }
         }
      }
   }

   /**
    * Obtains the {@link DistributedVirtualPortFilterSpec} parameter of the {@link PropertySpec}.
    */
   private static DistributedVirtualPortFilterSpec getFilterSpec(PropertySpec propSpec) {
      // Returns the first parameter that is a port filter spec, whatever its property name, or
      // null when none is.
      for (ParameterSpec paramSpec : propSpec.parameters) {
         if (paramSpec.parameter != null && paramSpec.parameter instanceof DistributedVirtualPortFilterSpec) {
            return (DistributedVirtualPortFilterSpec) paramSpec.parameter;
         }
      }
      return null;
   }

   private static void configureHostSystemFiltering(DistributedVirtualSwitch dvs,
         DistributedVirtualPortFilterSpec filterSpec, PortCriteria portCriteria) {
      // Starts from any port keys already in the criteria, so a caller's key filter is merged
      // rather than replaced.
      Set<String> portKeys = new HashSet<String>();
      if (portCriteria.getPortKey() != null) {
         for (String key : portCriteria.getPortKey()) {
            portKeys.add(key);
         }
      }

      boolean isDynamicPropertyHostCriteriaSupported = false;
      // With the flag false, the hosts are set directly as the criteria's host field. This
      // replaces any host filter the criteria had, even with null, and leaves the port key list
      // untouched.
      if (!isDynamicPropertyHostCriteriaSupported) {
         portCriteria.host = filterSpec.hosts;
      } else {
         // Setup the dynamic property host filter
         if (filterSpec.hosts != null && filterSpec.hosts.length > 0) {
            // Each host needs its own fetchPortKeys call, and the keys returned for all hosts are
            // unioned with the existing ones.
            for (int i = 0; i < filterSpec.hosts.length; i++) {
               DynamicProperty[] dynamicProperties = new DynamicProperty[1];
               dynamicProperties[0] = new DynamicPropertyImpl();
               dynamicProperties[0].setName(PORT_CRITERIA_HOST_PROPERTY);
               dynamicProperties[0].setVal(filterSpec.hosts[i]);

               PortCriteria tempCriteria = new PortCriteria();
               tempCriteria.setDynamicProperty(dynamicProperties);
               for (String key : dvs.fetchPortKeys(tempCriteria)) {
                  portKeys.add(key);
               }
            }

         }

         if (!portKeys.isEmpty()) {
            portCriteria.setPortKey(portKeys.toArray(new String[portKeys.size()]));
         }
      }
   }

   /**
    * Modifies the PortgroupKey property of the portCriteria to include the keys of the filterSpec
    * portgroups.
    */
   private void configureDistributedVirtualPortgroupFiltering(DistributedVirtualPortFilterSpec filterSpec,
         PortCriteria portCriteria) throws Exception {
      // Existing portgroup keys are kept and merged with the keys read from the given portgroup
      // objects.
      Set<String> portGroupKeys = new HashSet<String>();
      if (portCriteria.getPortgroupKey() != null) {
         for (String key : portCriteria.getPortgroupKey()) {
            portGroupKeys.add(key);
         }
      }

      if (filterSpec.portgroups != null && filterSpec.portgroups.length > 0) {
         Object[] targets = new Object[filterSpec.portgroups.length];
         System.arraycopy(filterSpec.portgroups, 0, targets, 0, filterSpec.portgroups.length);
         // Reads the key property of each portgroup through the data service; each returned value
         // is cast to String.
         PropertyValue[] propertyValues = QueryUtil.getProperty(_dataService, targets, "key");
         for (PropertyValue prop : propertyValues) {
            portGroupKeys.add((String) prop.value);
         }
      }

      if (!portGroupKeys.isEmpty()) {
         portCriteria.setPortgroupKey(portGroupKeys.toArray(new String[portGroupKeys.size()]));
         // Once any portgroup key is set, inside is forced to true, overriding any inside value
         // the criteria carried, so ports inside those portgroups are selected.
         portCriteria.inside = true;
      }
   }

   private void configureVirtualMachinesFiltering(DistributedVirtualPortFilterSpec filterSpec,
         PortCriteria portCriteria) throws Exception {

      // Existing port keys are kept, so the keys found for the VMs are added to them as a union.
      Set<String> portKeys = new HashSet<String>();

      if (portCriteria.getPortKey() != null) {
         for (String key : portCriteria.getPortKey()) {
            portKeys.add(key);
         }
      }

      if (filterSpec.vms != null && filterSpec.vms.length > 0) {
         Object[] targets = new Object[filterSpec.vms.length];
         System.arraycopy(filterSpec.vms, 0, targets, 0, filterSpec.vms.length);
         // Asks the data service for each VM's virtualEthernetDistributedBacking devices; values
         // that are not VirtualDevice arrays are skipped.
         PropertyValue[] propertyValues = QueryUtil.getProperty(_dataService, targets,
               "virtualEthernetDistributedBacking");
         for (PropertyValue prop : propertyValues) {
            if (prop.value != null && prop.value instanceof VirtualDevice[]) {
               for (VirtualDevice device : (VirtualDevice[]) prop.value) {
                  //is the device backed by a distributed virtual port
                  if (device.backing != null
                     && device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                     VirtualEthernetCard.DistributedVirtualPortBackingInfo info = (VirtualEthernetCard.DistributedVirtualPortBackingInfo) device.backing;
                     // Only devices connected to a specific port contribute a key. A backing with
                     // no port connection or no port key is ignored.
                     if (info.port != null && info.port.portKey != null) {
                        portKeys.add(info.port.portKey);
                     }
                  }
               }
            }
         }
      }

      // With machines to filter by, the key list is set even when none of them is on a port, so
      // that it selects no port.
      if (!portKeys.isEmpty() || (filterSpec.vms != null && filterSpec.vms.length > 0)) {
         portCriteria.setPortKey(portKeys.toArray(new String[portKeys.size()]));
      }
   }

   /**
    * Converts names to constants of one enum type, in request order. A repeated name yields a
    * repeated entry, and propNames must not be null.
    */
   private static <T extends Enum<T>> List<T> getProperties(Class<T> cls, String[] propNames) {
      List<T> properties = new ArrayList<T>();
      for (String property : propNames) {
         try {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, and
            // that is how non-matching names are filtered out.
            properties.add(Enum.valueOf(cls, property));
         } catch (IllegalArgumentException iae) {
            // Some queries may not be for fetched properties. We need to discard those
         }
      }
      return properties;
   }

   private static void fetchProperties(DistributedVirtualSwitch dvs,
         DistributedVirtualPortFilterSpec filterSpec, ResultSpec resultSpec, String[] portKeys,
         PortCriteria portCriteria, Collection<ResultItem> resultItems, List<FetchedProperties> properties, int computedPropertiesCount)
         throws Exception {
      // The shortcut applies only when key is the sole fetched property and nothing is computed.
      // Key-only items carry a single property slot and have no room for computed values.
      if (properties.size() == 1 && properties.contains(FetchedProperties.key) && computedPropertiesCount == 0) {
         //if only the key is requested, the result can be composed directly from the portKey.
         //This optimization avoid fetching the ports.
         for (String portKey : portKeys) {
            resultItems.add(getPortKeyResultItem(portKey, filterSpec));
         }
      } else {
         // The fetched ports are limited by the offset and the max result count of the result spec.
         int maxResultCount = resultSpec.maxResultCount != null ? resultSpec.maxResultCount : -1;
         // The offset is counted from 1, so offset 3 starts at index 2; a null, zero or negative
         // offset starts at index 0.
         int offset = (resultSpec.offset != null && resultSpec.offset > 0) ? resultSpec.offset - 1 : 0;
         // totalPorts is an end index into portKeys, counted from the offset. For example,
         // maxResultCount 100 and offset 3 cover indices 2 to 101.
         int totalPorts = maxResultCount != -1
               ? offset + Math.min(maxResultCount, portKeys.length - offset) : portKeys.length;
         // If the offset is past the end, totalPorts falls below it, the batch size is negative
         // and no port is fetched. With 1200 keys and no limit, the batches are 500, 500 and 200,
         // and then a size of 0 ends the loop.
         int batchSize = getBatchSize(totalPorts, offset);
         while (batchSize > 0) {
            // obtains a portion of the requested port keys
            portCriteria.portKey = Arrays.copyOfRange(portKeys, offset, offset + batchSize);
            // Each call overwrites portKey on the shared criteria with the current slice, so the
            // other filters stay in force and only these keys are asked for. After the loop the
            // criteria holds the last slice.
            DistributedVirtualPort[] resultPorts = dvs.fetchPorts(portCriteria);

            // A null reply for one batch adds nothing but does not stop the later batches.
            if (resultPorts != null) {
               for (DistributedVirtualPort port : resultPorts) {
                  resultItems
                        .add(getResultItem(port, properties, filterSpec, computedPropertiesCount));
               }
            }
            offset += batchSize;
            batchSize = getBatchSize(totalPorts, offset);
         }
      }
   }

   /**
    * Computes all the computed properties for the result items.
    */
   private void computeProperties(DistributedVirtualPortFilterSpec filterSpec,
         List<FetchedProperties> properties, List<ComputedProperties> computedProps,
         ResultItem[] items) throws Exception {
      // Computed properties are handled one at a time, each with its own index map and one process
      // call over all items.
      for (int ci = 0; ci < computedProps.size(); ci++) {
         ComputedProperties computedProperty = computedProps.get(ci);
         FetchedProperties[] required = computedProperty.requiredProperties();
         Map<FetchedProperties, Integer> pvIndices = new HashMap<FetchedProperties, Integer>();
         for (int i = 0; i < required.length; i++) {
            // Maps each required fetched property to its slot. applyComputedPropertiesRequirements
            // has already added every one of them, so indexOf finds each.
            pvIndices.put(required[i], properties.indexOf(required[i]));
         }
         // This slot comes after all fetched properties plus this property's position; for
         // example, 3 fetched properties and the second computed one give slot 4.
         int currentIndex = properties.size() + ci;

         for (ResultItem item : items) {
            // Seeds every item's slot with the property's own value, before process runs over the
            // whole array with the switch reference.
            item.properties[currentIndex] = computedProperty.getPropertyValue(item);
         }

         computedProperty.process(_dataService, items, pvIndices, currentIndex, filterSpec.dvs);
      }
   }

   /**
    * Compute BatchComputedProperties in one special computation method
    */
   private void computeBatchProperties(DistributedVirtualPortFilterSpec filterSpec,
         List<FetchedProperties> properties, List<BatchComputedProperties> batchComputedProps,
         ResultItem[] items, int startIndex) throws Exception {

      // With no batch-computed properties, processBatch is not called at all.
      if (!batchComputedProps.isEmpty()) {

         // One index map is shared by all batch properties, so processBatch sees every required
         // fetched property at once.
         Map<FetchedProperties, Integer> fetchedPropertiesIndices = new HashMap<FetchedProperties, Integer>();
         Map<BatchComputedProperties, Integer> batchPropertyIndices = new HashMap<BatchComputedProperties, Integer>();

         for (int i = 0; i < batchComputedProps.size(); i++) {

            BatchComputedProperties batchProperty = batchComputedProps.get(i);

            FetchedProperties[] required = batchProperty.requiredProperties();

            for (FetchedProperties requiredProperty : required) {
               fetchedPropertiesIndices.put(requiredProperty, properties.indexOf(requiredProperty));
            }

            // Batch slots follow the computed ones. With 3 fetched and 2 computed properties,
            // startIndex is 5, so the first batch property takes slot 5.
            int currentIndex = startIndex + i;
            batchPropertyIndices.put(batchProperty, currentIndex);

            for (ResultItem item : items) {
               item.properties[currentIndex] = batchProperty.getPropertyValue(item);
            }
         }

         // A single call processes all batch properties together, after every slot has been
         // seeded.
         BatchComputedProperties.processBatch(_dataService, items, fetchedPropertiesIndices,
               batchPropertyIndices, filterSpec.dvs, batchComputedProps);
      }
   }

   private static ResultItem getResultItem(DistributedVirtualPort port,
         List<FetchedProperties> properties, DistributedVirtualPortFilterSpec filterSpec, int computedPropsSize) throws URISyntaxException {
      // Slots after the fetched properties are left null here for the compute passes to fill.
      PropertyValue[] propValues = new PropertyValue[properties.size() + computedPropsSize];
      for (int i = 0; i < properties.size(); i++) {
         propValues[i] = new PropertyValue();
         propValues[i].propertyName = properties.get(i).toString();
         propValues[i].value = properties.get(i).get(port);
      }
      ResultItem resultItem = new ResultItem();
      // The item is identified by a URI built from the switch reference and the port key.
      resultItem.resourceObject = getPortUri(filterSpec.dvs, port.key);
      resultItem.properties = propValues;
      return resultItem;
   }

   /**
    * Builds a key-only item without any call to the switch.
    */
   private static ResultItem getPortKeyResultItem(String portKey, DistributedVirtualPortFilterSpec filterSpec) throws URISyntaxException {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = FetchedProperties.key.toString();
      pv.value = portKey;
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = getPortUri(filterSpec.dvs, portKey);
      resultItem.properties = new PropertyValue[]{pv};
      return resultItem;
   }

   /**
    * Builds urn:vSphereNetwork:DVPort:<switch value>:<server GUID>#<key>. Each '#' in the key
    * becomes '-' so that the only '#' is the separator; for example, key a#b becomes a-b.
    */
   private static URI getPortUri(ManagedObjectReference dvsRef, String portKey) throws URISyntaxException {
      return new URI(new StringBuilder("urn:vSphereNetwork:").append(DV_PORT_TYPE).append(':')
            .append(dvsRef.getValue()).append(':').append(dvsRef.getServerGuid()).append('#')
            .append(portKey.replace('#', '-')).toString());
   }

   /**
    * Returns at most PORTS_PER_REQUEST; a total of 1200 at offset 1000 gives 200. A result of zero
    * or less ends the batching loop.
    */
   private static int getBatchSize(int total, int offset) {

      final int remaining = total - offset;
      return (remaining >= PORTS_PER_REQUEST) ? PORTS_PER_REQUEST : remaining;
   }

}

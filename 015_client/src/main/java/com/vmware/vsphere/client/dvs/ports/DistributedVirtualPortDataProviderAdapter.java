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
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The data service adapter retrieves {@link DistributedVirtualPort} objects.
 * The requested {@link FetchedProperties} are read from the switch, the
 * requested {@link ComputedProperties} are calculated client side. The
 * returned ResultSet contains resource objects and properties. The resource
 * object is a URI that identifies the distributed virtual port.
 */
@type(DistributedVirtualPortDataProviderAdapter.DV_PORT_TYPE)
public class DistributedVirtualPortDataProviderAdapter implements
      DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(DistributedVirtualPortDataProviderAdapter.class);

   // The custom host property of the port criteria
   private final static String PORT_CRITERIA_HOST_PROPERTY = "_dvsProxyHost";

   // Distributed virtual port type
   static final String DV_PORT_TYPE = "DVPort";

   // Maximum number of ports that can be fetched in one request
   private static final int PORTS_PER_REQUEST = 500;

   private DataService _dataService;

   public DistributedVirtualPortDataProviderAdapter(DataService dataService) {
      super();
      _dataService = dataService;
   }

   @Override
   public Response getData(RequestSpec request) {
      // A null request fails here, before any query is read.
      ValidationUtil.paramsNotNull(new Object[] { request });

      QuerySpec[] querySpecs = request.querySpec;
      // With no query specs the response itself is null, not an empty response.
      if (querySpecs == null) {
         return null;
      }

      // Result sets line up by index with the query specs. An entry stays null when its query has
      // no DVPort property spec, no filter spec or no port keys.
      ResultSet[] resultSets = new ResultSet[querySpecs.length];

      for (int i = 0; i < querySpecs.length; ++i) {
         QuerySpec currentQuerySpec = querySpecs[i];
         ResourceSpec currentResourceSpec = currentQuerySpec.resourceSpec;
         ResultSpec currentResultSpec = currentQuerySpec.resultSpec;

         // If several property specs have type DVPort, each one overwrites the result set of the
         // one before, so only the last one is kept.
         for (PropertySpec currentPropSpec : currentResourceSpec.propertySpecs) {
            if (DV_PORT_TYPE.equals(currentPropSpec.type)) {
               resultSets[i] = getResultSet(currentPropSpec, currentResultSpec);

               if (resultSets[i] != null) {
                  resultSets[i].queryName = currentQuerySpec.name;
               }
            }
         }
      }

      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   private ResultSet getResultSet(
         PropertySpec propSpec,
         ResultSpec resultSpec) {

      // Get the port filter specification
      DistributedVirtualPortFilterSpec filterSpec = getFilterSpec(propSpec);
      // A query without a filter spec yields a null result set, not an error.
      if (filterSpec == null) {
         return null;
      }

      ResultSet resultSet = new ResultSet();
      try {

         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(filterSpec.dvs);

         // Get the port criteria or create a new one
         PortCriteria portCriteria = (filterSpec.portCriteria != null)
                ? filterSpec.portCriteria : new PortCriteria();

         // The order matters. Hosts are copied into the criteria, then portgroup keys are merged
         // in, and last the VM port keys are added to any port keys already in the criteria.
         configureHostSystemFiltering(dvs, filterSpec, portCriteria);
         configureDistributedVirtualPortgroupFiltering(filterSpec, portCriteria);
         configureVirtualMachinesFiltering(filterSpec, portCriteria);

         // Names that are not constants of an enum are dropped from that list, and the order of
         // the query is kept. That order sets each property's index in the result.
         List<FetchedProperties> properties =
               getProperties(FetchedProperties.class, propSpec.propertyNames);
         List<ComputedProperties> computedProps =
               getProperties(ComputedProperties.class, propSpec.propertyNames);

         // This must run before the fetch so that the fetched properties each computed property
         // needs are appended after the requested ones.
         applyComputedPropertiesRequirements(properties, computedProps);

         // fetch the port keys
         String[] portKeys = dvs.fetchPortKeys(portCriteria);
         // Null keys give a null result set. An empty array goes on and gives a result set with no
         // items.
         if (portKeys == null) {
            return null;
         }

         // Only a positive maxPortCount smaller than the key count cuts the list, keeping the
         // first keys: 1200 keys with maxPortCount 500 keep keys 0 to 499.
         if (filterSpec.maxPortCount != null && filterSpec.maxPortCount > 0
               && filterSpec.maxPortCount < portKeys.length) {

            String[] limitedResult = new String[filterSpec.maxPortCount];
            System.arraycopy(portKeys, 0, limitedResult, 0, filterSpec.maxPortCount);
            portKeys = limitedResult;
         }

         Collection<ResultItem> resultItems = new ArrayList<ResultItem>(portKeys.length);

         fetchProperties(
               dvs,
               filterSpec,
               resultSpec,
               portKeys,
               portCriteria,
               resultItems,
               properties,
               computedProps.size());
         resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);

         // Computed values fill the slots that follow the fetched ones, so items must exist before
         // this runs.
         computeProperties(filterSpec, properties, computedProps, resultSet.items);
      } catch (Exception e) {
         // Any failure is returned in resultSet.error. If it comes from computeProperties, the
         // items set above are still returned with the error.
         _logger.warn("Exception while trying to fetch ports!", e);
         resultSet.error = e;
      }

      return resultSet;
   }

   /**
    * Handles the requirements of all computed properties by adding the
    * necessary properties in the common FetchedProperties set of properties
    * @param properties
    * @param computedProps
    */
   private void applyComputedPropertiesRequirements(
         List<FetchedProperties> properties,
         List<ComputedProperties> computedProps) {

      for (ComputedProperties computedProperty : computedProps) {
         FetchedProperties[] requiredFetchProps =
               computedProperty.requiredProperties();

         if (requiredFetchProps != null) {
            for (FetchedProperties property : requiredFetchProps) {
               // A fetched property needed by several computed properties, or also requested
               // directly, is added only once.
               if (!properties.contains(property)) {
                  properties.add(property);
               }
            }
         }
      }
   }

   /**
    * Return the {@link DistributedVirtualPortFilterSpec} specified in
    * {@link PropertySpec#parameters}.
    *
    * @param propSpec
    * @return
    */
   private static DistributedVirtualPortFilterSpec getFilterSpec(PropertySpec propSpec) {
      // The first parameter that holds a filter spec wins. Other parameters are ignored.
      for (ParameterSpec paramSpec : propSpec.parameters) {
         if (paramSpec.parameter != null && (paramSpec.parameter instanceof DistributedVirtualPortFilterSpec)) {
            return (DistributedVirtualPortFilterSpec) paramSpec.parameter;
         }
      }
      return null;
   }

   /**
    * Configure the host filtering based on the port criteria and the data
    * provided by the {@link DistributedVirtualPortFilterSpec} object
    *
    * @param dvs
    * @param filterSpec
    * @param portCriteria
    */
   private static void configureHostSystemFiltering(
         DistributedVirtualSwitch dvs,
         DistributedVirtualPortFilterSpec filterSpec,
         PortCriteria portCriteria) {

      Set<String> portKeys = new HashSet<String>();

      if (portCriteria.getPortKey() != null) {
         for (String key : portCriteria.getPortKey()) {
            portKeys.add(key);
         }
      }

      boolean dynamicProxyHostExists = false;

      if (!dynamicProxyHostExists) {
         // Filter hosts replace any host already set in the criteria, and a null hosts array
         // clears it.
         portCriteria.host = filterSpec.hosts;
      } else {

         // Each host gets its own key lookup, with the host passed as a dynamic property. The keys
         // found are merged with those already in the criteria.
         if (filterSpec.hosts != null && filterSpec.hosts.length > 0) {
            for (int i = 0; i < filterSpec.hosts.length; i++) {
               DynamicProperty[] dynamicProperties = new DynamicProperty[1];
               dynamicProperties[0] = new DynamicPropertyImpl();

               dynamicProperties[0].setName(PORT_CRITERIA_HOST_PROPERTY);
               dynamicProperties[0].setVal(filterSpec.hosts[i]);

               PortCriteria tempCriteria = new PortCriteria();
               tempCriteria.setDynamicProperty(dynamicProperties);

               String[] hostPortKeys = dvs.fetchPortKeys(tempCriteria);
               for (String key : hostPortKeys) {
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
    * Configure the DistributedVirtualPortgroup filtering based on the
    * port criteria and the data provided by the
    * {@link DistributedVirtualPortFilterSpec} object
    *
    * @param filterSpec
    * @param portCriteria
    * @throws Exception
    */
   private void configureDistributedVirtualPortgroupFiltering(
         DistributedVirtualPortFilterSpec filterSpec,
         PortCriteria portCriteria) throws Exception {
      // Portgroup keys from the given criteria and from the filter's portgroups are merged, so
      // both sets apply together.
      Set<String> portGroupKeys = new HashSet<String>();

      if (portCriteria.getPortgroupKey() != null) {
         for (String key : portCriteria.getPortgroupKey()) {
            portGroupKeys.add(key);
         }
      }

      if (filterSpec.portgroups != null && filterSpec.portgroups.length > 0) {
         Object[] pgRef = new Object[filterSpec.portgroups.length];
         System.arraycopy(filterSpec.portgroups, 0, pgRef, 0, filterSpec.portgroups.length);

         // Each portgroup reference is resolved to its key through the data service.
         PropertyValue[] pgKeys = QueryUtil.getProperty(_dataService, pgRef, "key");

         for (PropertyValue key : pgKeys) {
            portGroupKeys.add((String) key.value);
         }
      }

      // If there exist PortGroups, we should set their keys into the port
      // criteria and also set inside
      // parameter to true.
      if (!portGroupKeys.isEmpty()) {
         portCriteria.setPortgroupKey(portGroupKeys.toArray(new String[portGroupKeys.size()]));
         portCriteria.inside = true;
      }
   }

   /**
    * Configure the VirtualMachine filtering based on the port criteria
    * and the data provided by the {@link DistributedVirtualPortFilterSpec}
    * object
    *
    * @param filterSpec
    * @param portCriteria
    * @throws Exception
    */
   private void configureVirtualMachinesFiltering(
         DistributedVirtualPortFilterSpec filterSpec,
         PortCriteria portCriteria) throws Exception {

      Set<String> portKeys = new HashSet<String>();

      if (portCriteria.getPortKey() != null) {
         for (String key : portCriteria.getPortKey()) {
            portKeys.add(key);
         }
      }

      if (filterSpec.vms != null && filterSpec.vms.length > 0) {
         Object[] vmRefs = new Object[filterSpec.vms.length];
         System.arraycopy(filterSpec.vms, 0, vmRefs, 0, filterSpec.vms.length);

         // Only values that are VirtualDevice arrays are read. Devices without a distributed port
         // backing, or without a port key, add nothing.
         PropertyValue[] backingValues = QueryUtil.getProperty(_dataService, vmRefs, "virtualEthernetDistributedBacking");
         for (PropertyValue pv : backingValues) {
            if (pv.value != null && pv.value instanceof VirtualDevice[]) {
               for (VirtualDevice device : (VirtualDevice[]) pv.value) {
                  if (device.backing != null && (device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
                     VirtualEthernetCard.DistributedVirtualPortBackingInfo info = (VirtualEthernetCard.DistributedVirtualPortBackingInfo) device.backing;

                     if (info.port != null && info.port.portKey != null) {
                        portKeys.add(info.port.portKey);
                     }
                  }
               }
            }
         }
      }

      // The VM ports are added to the keys already in the criteria, not intersected with them:
      // keys {"10"} plus a VM port "12" give {"10","12"}. If no key is found, the criteria is left
      // as it was.
      if (!portKeys.isEmpty()) {
         portCriteria.setPortKey(portKeys.toArray(new String[portKeys.size()]));

      }
   }

   private static <T extends Enum<T>> List<T> getProperties(Class<T> cls, String[] propNames) {
      List<T> properties = new ArrayList<T>();
      for (String property : propNames) {
         try {
            properties.add(Enum.valueOf(cls, property));
         } catch (IllegalArgumentException iae) {
            // ignore those properties from the query that are not constants
            // of the requested enum
         }
      }

      return properties;
   }

   /**
    * Used to fetch the properties for the ports identified with the given keys.
    * The ports are fetched in batches.
    *
    * @param dvs
    * @param filterSpec
    * @param resultSpec
    * @param portKeys
    *           - the port keys
    * @param portCriteria
    * @param resultItems
    *           - the result collection
    * @param properties
    *           - properties to be fetched
    * @param computedPropertiesCount
    *           - number of computed properties to be calculated client side
    * @throws Exception
    */
   private static void fetchProperties(
         DistributedVirtualSwitch dvs,
         DistributedVirtualPortFilterSpec filterSpec,
         ResultSpec resultSpec,
         String[] portKeys,

         PortCriteria portCriteria,
         Collection<ResultItem> resultItems,
         List<FetchedProperties> properties,
         int computedPropertiesCount)
         throws Exception {
      // If only the key property is requested, the port keys are enough and
      // no ports need to be fetched.
      if (properties.size() == 1 &&
            properties.contains(FetchedProperties.key) &&
            computedPropertiesCount == 0) {

         // Only keys are needed here, so no ports are fetched. maxResultCount and offset are not
         // applied on this path.
         for (String portKey : portKeys) {
            resultItems.add(getPortKeyResultItem(portKey, filterSpec));
         }
         return;
      }

      // Check whether some limit has been specified in the query
      int maxResultCount = (resultSpec.maxResultCount != null)
            ? resultSpec.maxResultCount : -1;
      // The offset is 1-based. Null, 0 or 1 all start at the first key.
      int offset = (resultSpec.offset != null && resultSpec.offset > 0)
            ? resultSpec.offset - 1 : 0;
      // totalPorts is an end index into portKeys and is counted from the offset. With 1200
      // keys, maxResultCount 100 and offset 51, keys 50 to 149 are fetched.
      int totalPorts = (maxResultCount != -1)
            ? offset + Math.min(maxResultCount, portKeys.length - offset) : portKeys.length;

      // Iterate over the ports and fetch their properties (in batches).
      for (int batchSize = getBatchSize(totalPorts, offset); batchSize > 0; batchSize = getBatchSize(totalPorts, offset)) {
         // Each batch replaces the port keys in the shared criteria. Its host, portgroup and other
         // filters still apply, so a batch may return fewer ports than keys.
         portCriteria.portKey = Arrays.copyOfRange(portKeys, offset, offset + batchSize);
         DistributedVirtualPort[] resultPorts = dvs.fetchPorts(portCriteria);

         if (resultPorts != null) {
            for (DistributedVirtualPort port : resultPorts) {
               resultItems.add(getResultItem(port, properties, filterSpec, computedPropertiesCount));
            }
         }
         offset += batchSize;
      }
   }

   private void computeProperties(
         DistributedVirtualPortFilterSpec filterSpec,
         List<FetchedProperties> properties,
         List<ComputedProperties> computedProps,
         ResultItem[] items) throws Exception {

      for (int ci = 0; ci < computedProps.size(); ++ci) {
         ComputedProperties computedProperty = computedProps.get(ci);
         FetchedProperties[] required = computedProperty.requiredProperties();

         // Maps each required fetched property to its index in every item. The index is never -1,
         // since applyComputedPropertiesRequirements added every required property.
         Map<FetchedProperties, Integer> pvIndices = new HashMap<FetchedProperties, Integer>();
         for (int i = 0; i < required.length; i++) {
            pvIndices.put(required[i], properties.indexOf(required[i]));
         }

         // This slot was reserved by getResultItem. Items with only a key never reach here,
         // because that path runs only when there are no computed properties.
         int currentIndex = properties.size() + ci;
         for (ResultItem item : items) {
            item.properties[currentIndex] = computedProperty.getPropertyValue(item);
         }

         // process may revise the values of all items at once, after each item has its own value.
         computedProperty.process(_dataService, items, pvIndices, currentIndex, filterSpec.dvs);
      }
   }

   private static ResultItem getResultItem(
         DistributedVirtualPort port,
         List<FetchedProperties> properties,
         DistributedVirtualPortFilterSpec filterSpec,
         int computedPropsSize) throws URISyntaxException {

      // Computed slots stay null until computeProperties fills them.
      PropertyValue[] propValues = new PropertyValue[properties.size() + computedPropsSize];

      for (int i = 0; i < properties.size(); i++) {
         propValues[i] = new PropertyValue();
         propValues[i].propertyName = properties.get(i).toString();
         propValues[i].value = properties.get(i).get(port);
      }

      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = getPortUri(filterSpec.dvs, port.key);
      resultItem.properties = propValues;

      return resultItem;
   }

   private static ResultItem getPortKeyResultItem(
         String portKey,
         DistributedVirtualPortFilterSpec filterSpec)
         throws URISyntaxException {

      PropertyValue pv = new PropertyValue();
      pv.propertyName = FetchedProperties.key.toString();
      pv.value = portKey;

      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = getPortUri(filterSpec.dvs, portKey);
      resultItem.properties = new PropertyValue[] { pv };

      return resultItem;
   }

   private static URI getPortUri(ManagedObjectReference dvsRef, String portKey) throws URISyntaxException {
      // The URI has the form urn:vSphereNetwork:DVPort:<dvs value>:<server guid>#<key>. A '#' in
      // the key would start a second fragment, so it becomes '-': key "a#b" ends as "#a-b". Keys
      // "a#b" and "a-b" therefore map to the same URI.
      return new URI(
            new StringBuilder("urn:vSphereNetwork")
                  .append(':')
                  .append(DV_PORT_TYPE)
                  .append(':')
                  .append(dvsRef.getValue())
                  .append(':')
                  .append(dvsRef.getServerGuid())
                  .append('#')
                  .append(portKey.replace('#', '-'))
                  .toString()
      );
   }

   private static int getBatchSize(int total, int offset) {
      // A result of zero or less ends the batch loop: 1200 total at offset 1000 gives 200.
      int remaining = total - offset;
      return remaining >= PORTS_PER_REQUEST ? PORTS_PER_REQUEST : remaining;
   }
}

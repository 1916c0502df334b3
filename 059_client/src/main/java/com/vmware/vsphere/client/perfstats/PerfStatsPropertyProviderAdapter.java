/*
 * Serves performance metrics as object properties. A request's property names are first narrowed
 * to those that have a metric in the map given at construction. For each requested object, those
 * metrics are read through PerformanceManagerService.getLatestValues. Each wanted property of each
 * object becomes one PropertyValue holding the metric's latest value. A failure while reading
 * stops the loop, is logged, and the result set carries the items built so far with the exception
 * as its error.
 */
package com.vmware.vsphere.client.perfstats;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the adapters that serve performance metrics as object properties: each property is the
 * latest real-time value of its metric. A subclass names the types and properties it provides;
 * the adapter registers itself when it is created.
 */
public abstract class PerfStatsPropertyProviderAdapter implements PropertyProviderAdapter {

   private static final Log _logger = LogFactory.getLog(PerfStatsPropertyProviderAdapter.class);

   private final PerformanceManagerService _perfManager;
   /**
    * Maps a property name to its metric; only names present here are answered, and each name is
    * looked up twice, once to collect metrics and once per object to find its value.
    */
   private final Map<String, Metric> _metricsByProp;

   protected PerfStatsPropertyProviderAdapter(DataServiceExtensionRegistry registry,
         PerformanceManagerService perfManager, Map<String, Metric> metricsByProp) {
      _perfManager = perfManager;
      _metricsByProp = metricsByProp;
      // getProvidedTypeInfos runs inside this base constructor, before a subclass's own
      // constructor body, so a subclass must build its type infos without its own instance fields.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * @return the types and the properties this adapter provides
    */
   protected abstract TypeInfo[] getProvidedTypeInfos();

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet resultSet = new ResultSet();
      // Insertion order keeps the requested order and drops a name asked for twice, e.g. two specs
      // that both name the same property give one property.
      Set<String> props = new LinkedHashSet<>();
      for (PropertySpec spec : propertyRequest.properties) {
         for (String name : spec.propertyNames) {
            if (_metricsByProp.containsKey(name)) {
               props.add(name);
            }
         }
      }
      List<Metric> metrics = new ArrayList<>();
      for (String prop : props) {
         metrics.add(_metricsByProp.get(prop));
      }

      List<ResultItem> items = new ArrayList<>();
      try {
         for (Object object : propertyRequest.objects) {
            // When no requested name has a metric, props is empty too, so the null map is never
            // read below.
            Map<Metric, Long> values = metrics.isEmpty() ? null
                  : _perfManager.getLatestValues((ManagedObjectReference) object, metrics);
            List<PropertyValue> propValues = new ArrayList<>();
            for (String prop : props) {
               PropertyValue propValue = new PropertyValue();
               propValue.resourceObject = object;
               propValue.propertyName = prop;
               // A metric missing from the returned map gives a null value rather than leaving the
               // property out.
               propValue.value = values.get(_metricsByProp.get(prop));
               propValues.add(propValue);
            }
            ResultItem item = new ResultItem();
            item.resourceObject = object;
            item.properties = propValues.toArray(new PropertyValue[propValues.size()]);
            items.add(item);
         }
      } catch (Exception e) {
         _logger.error("Failed to read performance metrics " + props, e);
         resultSet.error = e;
      }
      resultSet.items = items.toArray(new ResultItem[items.size()]);
      return resultSet;
   }
}

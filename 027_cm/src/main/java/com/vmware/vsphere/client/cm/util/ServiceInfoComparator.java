/*
 * Orders service entries by a list of ordering specs, each naming properties and a direction. The
 * constructor fetches every named property for the whole service array in one extractor call. It
 * indexes the values by property name and service, so compare only does map lookups. compare walks
 * the specs and their names in order and returns the first nonzero result, negated for
 * non-ascending specs.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vsphere.client.cm.HealthState;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public final class ServiceInfoComparator implements Comparator<InternalServiceInfo> {

   private final OrderingCriteria _orderingCriteria;
   private final ServiceInfoPropertyValueExtractor _serviceValueExtractor;

   /* Values of the ordering properties per service, precomputed once for all the
      services being sorted. */
   private HashMap<String, HashMap<InternalServiceInfo, Object>> _precomputedProperties;

   private InternalServiceInfo[] _services;

   public ServiceInfoComparator(OrderingCriteria orderingCriteria,
         ServiceInfoPropertyValueExtractor serviceValueExtractor,
         InternalServiceInfo[] services) {

      _orderingCriteria = orderingCriteria;
      _serviceValueExtractor = serviceValueExtractor;
      _services = services;

      // Runs last because it reads the criteria, extractor and services set above.
      precomputeNeededProperties();
   }

   private void precomputeNeededProperties() {
      // Determine all the needed property names. We will need them later when extracting the data.
      HashSet<String> orderingPropertyNames = new HashSet<String>();
      // The set collapses a property named by several specs, so it is fetched once; its order is
      // arbitrary, which is why values are indexed by name below.
      for (OrderingPropertySpec ops: _orderingCriteria.orderingProperties) {
         for (String propertyName: ops.propertyNames) {
            orderingPropertyNames.add(propertyName);
         }
      }
      String[] neededProperties = orderingPropertyNames.toArray(new String[orderingPropertyNames.size()]);

      // Extract the data for the needed properties for all the services
      Object[][] propertyResults = _serviceValueExtractor.getValues(_services, neededProperties);

      // Index the values by property name and service for later lookup
      _precomputedProperties = new HashMap<String, HashMap<InternalServiceInfo, Object>>();
      for (int i = 0; i < neededProperties.length; i++) {
         HashMap<InternalServiceInfo, Object> propertyValuesByService =
               new HashMap<InternalServiceInfo, Object>();

         Object[] resultsForPropertyByService = propertyResults[i];
         for (int j = 0; j < _services.length; j++) {
            // Services are hash keys, so two equal services share one entry and the later value
            // wins.
            propertyValuesByService.put(_services[j], resultsForPropertyByService[j]);
         }
         _precomputedProperties.put(neededProperties[i], propertyValuesByService);
      }
   }

   @Override
   public int compare(InternalServiceInfo service1,
         InternalServiceInfo service2) {
      for (OrderingPropertySpec orderingProperty: _orderingCriteria.orderingProperties) {
         for (String propertyName: orderingProperty.propertyNames) {
            Object prop1 = getServiceProperty(service1, propertyName);
            Object prop2 = getServiceProperty(service2, propertyName);

            int result = 0;
            // Two nulls tie and the next property is tried. One null sorts after any value when
            // ascending (result 1) and before it once a descending spec negates the result.
            if (prop1 != null || prop2 != null) {
               if (prop1 == null) {
                  result = 1;
               } else if (prop2 == null) {
                  result = -1;
               } else if (prop1 instanceof HealthState) {
                  result = compareByHealth((HealthState)prop1, (HealthState)prop2);
               } else if (prop1 instanceof Comparable) {
                  @SuppressWarnings("unchecked")
                  int compareToResult = ((Comparable<Object>)prop1).compareTo(prop2);
                  result = compareToResult;
               } else {
                  result = prop1.toString().compareToIgnoreCase(prop2.toString());
               }
               if (result != 0) {
                  // E.g. "a" against "b" gives a negative result ascending and a positive one
                  // under any other sort type.
                  return (orderingProperty.orderingType == SortType.ASCENDING) ? result : -result;
               }
            }
         }
      }

      return 0;
   }

   private int compareByHealth(HealthState health1, HealthState health2) {
      return HealthStateComparator.getInstance().compare(health1, health2);
   }

   private Object getServiceProperty(InternalServiceInfo service, String propertyName) {
      // Only services passed to the constructor and properties named in the criteria have entries;
      // with assertions off, an unknown property throws NullPointerException and an unknown
      // service gives null.
      assert (_precomputedProperties.containsKey(propertyName) &&
            _precomputedProperties.get(propertyName).containsKey(service));
      return _precomputedProperties.get(propertyName).get(service);
   }
}

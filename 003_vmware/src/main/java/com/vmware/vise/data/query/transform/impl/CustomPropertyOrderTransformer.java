/*
 * Replaces each computed property name in ordering criteria with its component names, in the
 * name's place, keeping the order of the other names. Specs that change are cloned, so the
 * caller's criteria stay as they were. If nothing changes, the same criteria object is returned
 * untransformed; otherwise a new OrderingCriteria holds the new array.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Orders by the component properties of a computed property (registered in a provider's
 * {@link com.vmware.vise.data.query.TypeInfo#computedProperties}) instead of by the computed
 * property.
 */
public final class CustomPropertyOrderTransformer
      implements Transformer<OrderingCriteria, OrderingCriteria> {
   private final DataServiceExtensionRegistryInternal _registry;

   public CustomPropertyOrderTransformer(DataServiceExtensionRegistryInternal registry) {
      _registry = registry;
   }

   @Override
   public Result<OrderingCriteria> transform(OrderingCriteria criteria) {
      // Null criteria, or criteria without ordering properties, are returned as given.
      if (criteria == null || criteria.orderingProperties == null) {
         return new Result<OrderingCriteria>(criteria);
      }
      boolean transformed = false;
      OrderingPropertySpec[] specs = new OrderingPropertySpec[criteria.orderingProperties.length];
      for (int i = 0; i < specs.length; i++) {
         OrderingPropertySpec spec = criteria.orderingProperties[i];
         // Unchanged specs are shared with the input, not copied.
         specs[i] = spec;
         if (spec == null || spec.propertyNames == null) {
            continue;
         }
         List<String> names = new ArrayList<String>();
         boolean changed = false;
         for (String name : spec.propertyNames) {
            // Looked up for the spec's own type; null means the name is not computed.
            String[] components = _registry.getComponentProperties(spec.type, name);
            if (components == null) {
               names.add(name);
            } else {
               // Example: names [name, cpu], where cpu has components [cpuUsed, cpuTotal], give
               // [name, cpuUsed, cpuTotal].
               names.addAll(Arrays.asList(components));
               changed = true;
            }
         }
         if (changed) {
            specs[i] = spec.clone();
            specs[i].propertyNames = names.toArray(new String[names.size()]);
            transformed = true;
         }
      }
      // No spec changed, so the input is returned and marked untransformed.
      if (!transformed) {
         return new Result<OrderingCriteria>(criteria);
      }
      // Only orderingProperties is set on the new criteria.
      OrderingCriteria result = new OrderingCriteria();
      result.orderingProperties = specs;
      return new Result<OrderingCriteria>(result, true);
   }
}

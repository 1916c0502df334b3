/*
 * Rewrites a property spec so each formatted property name is requested by its plain name, keeping
 * the order of first appearance and merging duplicates. A spec with no formatted name is returned
 * as it was, unflagged. A rewritten spec is a clone with a new names array, so the input spec's
 * field is not reassigned.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.transform.Transformer;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks for the plain property behind each formatted one ({@code name.@formatted} becomes
 * {@code name}); the data service formats the values afterwards.
 */
public final class FormattingPropertySpecTransformer
      implements Transformer<PropertySpec, PropertySpec> {
   static final String FORMATTED_SUFFIX = ".@formatted";

   @Override
   public Result<PropertySpec> transform(PropertySpec propertySpec) {
      if (propertySpec == null || propertySpec.propertyNames == null) {
         return new Result<PropertySpec>(propertySpec);
      }
      boolean hasFormatted = false;
      // The LinkedHashSet keeps request order and merges names that collapse together: ["name",
      // "name.@formatted"] becomes ["name"].
      Set<String> names = new LinkedHashSet<String>();
      for (String name : propertySpec.propertyNames) {
         if (name != null && name.endsWith(FORMATTED_SUFFIX)) {
            hasFormatted = true;
            name = name.substring(0, name.length() - FORMATTED_SUFFIX.length());
         }
         names.add(name);
      }
      // Duplicate names alone do not cause a rewrite; only a formatted name does, so an
      // unformatted spec keeps any duplicates.
      if (!hasFormatted) {
         return new Result<PropertySpec>(propertySpec);
      }
      PropertySpec transformed = propertySpec.clone();
      transformed.propertyNames = names.toArray(new String[names.size()]);
      return new Result<PropertySpec>(transformed, true);
   }
}

package com.vmware.vise.data.query;

import java.util.List;
import java.util.Map;

/**
 * The data service's side of {@link DerivedPropertyData}: the source property names by type,
 * and the collection of their values.
 */
public interface DerivedPropertyDataInternal extends DerivedPropertyData {
   Map<String, List<String>> getSourcePropertyNamesByType();

   void addSourcePropertyValuesByObject(Map<Object, Map<String, Object>> sourcePropertyValuesPerObject);
}

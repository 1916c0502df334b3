package com.vmware.vise.data.query;

import java.util.Map;

/**
 * Values of the source properties of derived properties, by object and property name.
 */
public interface DerivedPropertyData {
   Map<Object, Map<String, Object>> getSourcePropertyValuesByObject();
}

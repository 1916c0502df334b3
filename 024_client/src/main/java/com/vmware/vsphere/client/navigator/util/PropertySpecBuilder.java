/*
 * Builds a PropertySpec from a type, an optional relation path and property names, with from(type)
 * starting the chain and build copying the fields into a new spec. Fields that are never set stay
 * null.
 */
package com.vmware.vsphere.client.navigator.util;

import com.vmware.vise.data.PropertySpec;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Smoothens the creation of PropertySpec using a Builder pattern.
 *
 */
public final class PropertySpecBuilder {
   private static final String RELATION_HOP_SEPARATOR = ";";

   private final String _type;
   private String _relation;
   private String[] _propertyNames;

   private PropertySpecBuilder(String type) {
      _type = type;
   }

   public static PropertySpecBuilder from(String type) {
      return new PropertySpecBuilder(type);
   }

   public PropertySpecBuilder relation(String... relations) {
      // Several hops become one path string, so relation("a", "b") stores "a;b".
      _relation = StringUtils.join(relations, RELATION_HOP_SEPARATOR);
      return this;
   }

   public PropertySpecBuilder properties(String... propertyNames) {
      _propertyNames = propertyNames;
      return this;
   }

   public PropertySpecBuilder properties(List<String> propertyNames) {
      // The assert only runs with assertions enabled; a null list otherwise fails at toArray.
      assert (propertyNames != null);
      return properties(propertyNames.toArray(new String[0]));
   }

   public PropertySpec build() {
      PropertySpec result = new PropertySpec();
      result.type = _type;
      result.relation = _relation;
      result.propertyNames = _propertyNames;
      return result;
   }
}

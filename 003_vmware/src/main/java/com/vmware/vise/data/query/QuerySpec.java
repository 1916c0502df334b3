package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * One query: the objects and properties to read (resourceSpec), the shape of the result
 * (resultSpec), a name that ties the result to the query and free-form options.
 */
public class QuerySpec implements Cloneable {
   public String name;
   public ResourceSpec resourceSpec;
   public ResultSpec resultSpec;
   public Map<String, Object> options;

   public QuerySpec() {
   }

   /**
    * Copies the fields of the given query (the nested specs are shared).
    */
   public QuerySpec(QuerySpec other) {
      name = other.name;
      resourceSpec = other.resourceSpec;
      resultSpec = other.resultSpec;
      options = other.options;
   }

   /**
    * Returns a copy whose resource spec and property spec array may be replaced or changed
    * without touching this query.
    */
   @Override
   public QuerySpec clone() throws CloneNotSupportedException {
      QuerySpec copy = (QuerySpec) super.clone();
      if (resourceSpec != null) {
         copy.resourceSpec = new ResourceSpec();
         copy.resourceSpec.constraint = resourceSpec.constraint;
         if (resourceSpec.propertySpecs != null) {
            copy.resourceSpec.propertySpecs = resourceSpec.propertySpecs.clone();
            for (int i = 0; i < copy.resourceSpec.propertySpecs.length; i++) {
               PropertySpec ps = copy.resourceSpec.propertySpecs[i];
               copy.resourceSpec.propertySpecs[i] = (ps == null) ? null : ps.clone();
            }
         }
      }
      if (options != null) {
         copy.options = new HashMap<String, Object>(options);
      }
      return copy;
   }
}

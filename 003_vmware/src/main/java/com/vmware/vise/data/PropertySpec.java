package com.vmware.vise.data;

import java.util.Arrays;
import java.util.Objects;

/**
 * Names properties of objects of one type, optionally of objects reached through a relation,
 * and the parameters of parameterized properties.
 */
public class PropertySpec implements Cloneable {
   /** Type of the objects whose properties are requested. */
   public String type;
   /** Names of the requested properties. */
   public String[] propertyNames;
   /** Relation leading to the objects whose properties are requested, may be null. */
   public String relation;
   /** Parameters of parameterized properties, may be null. */
   public ParameterSpec[] parameters;

   @Override
   public PropertySpec clone() {
      try {
         return (PropertySpec) super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null || obj.getClass() != getClass()) {
         return false;
      }
      PropertySpec other = (PropertySpec) obj;
      return Objects.equals(type, other.type) && Arrays.equals(propertyNames, other.propertyNames)
            && Objects.equals(relation, other.relation)
            && Arrays.equals(parameters, other.parameters);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, Arrays.hashCode(propertyNames), relation,
            Arrays.hashCode(parameters));
   }
}

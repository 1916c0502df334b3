package com.vmware.vise.data;

import java.util.Objects;

/**
 * A parameter handed to the provider of a parameterized property.
 */
public class ParameterSpec {
   /** Name of the property the parameter is meant for. */
   public String propertyName;
   /** The parameter value. */
   public Object parameter;

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ParameterSpec)) {
         return false;
      }
      ParameterSpec other = (ParameterSpec) obj;
      return Objects.equals(propertyName, other.propertyName)
            && Objects.equals(parameter, other.parameter);
   }

   @Override
   public int hashCode() {
      return Objects.hash(propertyName, parameter);
   }
}

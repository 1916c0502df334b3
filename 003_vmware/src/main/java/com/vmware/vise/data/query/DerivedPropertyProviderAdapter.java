package com.vmware.vise.data.query;

/**
 * A property provider that serves derived properties (declared in the
 * {@link TypeInfo#derivedProperties} it registers), computed from the source property values
 * handed in {@link PropertyRequestSpec#derivedPropertyData}.
 */
public interface DerivedPropertyProviderAdapter
      extends com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter {
}

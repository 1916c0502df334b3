package com.vmware.vise.data.query.derivedproperty;

import com.vmware.vise.data.query.PropertyProviderAdapter;

/**
 * A property provider that serves derived properties (declared in the
 * {@link com.vmware.vise.data.query.TypeInfo#derivedProperties} it registers), computed from the
 * source property values handed in the request's derivedPropertyData.
 */
public interface DerivedPropertyProviderAdapter extends PropertyProviderAdapter {
}

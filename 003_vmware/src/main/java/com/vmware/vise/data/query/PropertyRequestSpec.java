package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

/**
 * The objects and properties a {@link PropertyProviderAdapter} is asked for.
 */
public class PropertyRequestSpec {
   public Object[] objects;
   public PropertySpec[] properties;
   /** Source property values, for the providers of derived properties; may be null. */
   public DerivedPropertyData derivedPropertyData;
}

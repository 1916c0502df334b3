package com.vmware.vise.metadata;

import com.vmware.vise.data.common.XSFacet;

import java.util.Map;

/**
 * Metadata of a property of the type named by providerName.
 */
public class PropertyDescriptor extends Descriptor {
   /** The type the property belongs to. */
   public String providerName;
   public String valueTypeName;
   /** Other names of the property. */
   public String[] aliases;
   public boolean immutable;
   public boolean isOptional;
   public Object defaultValue;
   /** The unit of the value, and the unit to display it in. */
   public Units unit;
   public Units displayForm;
   /** The restrictions of the value space, such as the enumerated values. */
   public XSFacet[] staticValueSpace;
   public Map<String, String> tags;
}

package com.vmware.vise.data.common;

/**
 * A restriction of the value space of a property (an XML schema facet): an enumerated value
 * (its value a {@link NameValuePair} of label and value) or a bound.
 */
public class XSFacet {
   public XSFacetType type;
   public Object value;
}

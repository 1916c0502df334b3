package com.vmware.vise.data.common;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A restriction of the value space of a property (an XML schema facet): an enumerated value
 * (its value a {@link NameValuePair} of label and value) or a bound. In bundle metadata an
 * enumerated value is written {@code <value xsi:type="nameValuePair">}.
 */
@XmlSeeAlso(NameValuePair.class)
public class XSFacet {
   public XSFacetType type;
   public Object value;
}

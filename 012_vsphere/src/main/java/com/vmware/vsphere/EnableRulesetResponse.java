/*
 * Empty JAXB root element for the EnableRulesetResponse message; it has no fields, so the
 * unmarshalled object carries no data.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnableRulesetResponse")
public class EnableRulesetResponse {


}

/*
 * Empty JAXB root element for CancelStorageDrsRecommendationResponse; it has no fields, so
 * unmarshalling fills nothing.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CancelStorageDrsRecommendationResponse")
public class CancelStorageDrsRecommendationResponse {


}

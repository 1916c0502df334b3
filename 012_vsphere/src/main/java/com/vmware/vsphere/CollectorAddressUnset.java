package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             A collector address was needed but has not been set.
 *          
 * 
 * <p>Java class for CollectorAddressUnset complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CollectorAddressUnset">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DvsFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollectorAddressUnset")
public class CollectorAddressUnset
    extends DvsFault
{


}

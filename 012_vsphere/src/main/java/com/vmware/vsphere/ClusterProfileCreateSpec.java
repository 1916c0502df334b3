package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Create spec for a cluster profile.
 *          
 * 
 * <p>Java class for ClusterProfileCreateSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterProfileCreateSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ProfileCreateSpec">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterProfileCreateSpec")
@XmlSeeAlso({
    // Naming the subclass lets JAXB accept ClusterProfileConfigSpec content, marked by xsi:type,
    // wherever a ClusterProfileCreateSpec is expected.
    ClusterProfileConfigSpec.class
})
public class ClusterProfileCreateSpec
    extends ProfileCreateSpec
{


}

package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that a VIB package is not allowed for installation
 *  and needs to be installed manually instead because it has special
 *  installation notices (e.g. post-boot messages to be logged or displayed).
 * 
 * <p>Java class for VibRequiresManualInstallation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibRequiresManualInstallation">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}VibIssue">
 *       &lt;sequence>
 *         &lt;element name="bulletin" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VibRequiresManualInstallation", namespace = "urn:eam", propOrder = {
    "bulletin"
})
public class VibRequiresManualInstallation
    extends VibIssue
{

    // The schema requires at least one bulletin, since maxOccurs is unbounded and minOccurs is not
    // 0. The list starts null, so callers must add an entry before sending. An empty list writes
    // no bulletin elements.
    @XmlElement(required = true)
    protected List<String> bulletin;

    /**
     * Gets the value of the bulletin property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bulletin property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBulletin().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getBulletin() {
        // Created on first read so callers can add entries through the returned list; the getter
        // never returns null.
        if (bulletin == null) {
            bulletin = new ArrayList<String>();
        }
        return this.bulletin;
    }

}

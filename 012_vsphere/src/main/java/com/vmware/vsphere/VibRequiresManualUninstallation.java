package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that a VIB package to be uninstalled is not
 *  allowed for uninstallation to be done by vSphere upgrade manager
 *  and needs to be uninstalled manually instead.
 * 
 * <p>Java class for VibRequiresManualUninstallation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibRequiresManualUninstallation">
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
@XmlType(name = "VibRequiresManualUninstallation", namespace = "urn:eam", propOrder = {
    "bulletin"
})
public class VibRequiresManualUninstallation
    extends VibIssue
{

    // At least one bulletin is required by the schema, but the list starts null and no minimum is
    // checked here. Callers add entries before marshalling, because an empty list produces no
    // bulletin elements.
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
        // Lazily created on first access; it is always non-null once returned, and it is the same
        // list on every call.
        if (bulletin == null) {
            bulletin = new ArrayList<String>();
        }
        return this.bulletin;
    }

}

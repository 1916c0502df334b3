package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AgencyComputeResourceScope complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AgencyComputeResourceScope"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:eam}AgencyScope"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="computeResource" type="{urn:vim25}ManagedObjectReference" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgencyComputeResourceScope", namespace = "urn:eam", propOrder = {
    "computeResource"
})
public class AgencyComputeResourceScope
    extends AgencyScope
{

    // Stays null until the getter first runs. An empty list and a null field both marshal to no
    // computeResource elements, matching minOccurs 0.
    protected List<ManagedObjectReference> computeResource;

    /**
     * Gets the value of the computeResource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the computeResource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getComputeResource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getComputeResource() {
        // Creating the list lazily means callers never receive null and can add to it directly.
        if (computeResource == null) {
            computeResource = new ArrayList<ManagedObjectReference>();
        }
        // Returns the live list, not a copy. With no setter, contents are replaced through clear
        // and addAll.
        return this.computeResource;
    }

}

package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault in the urn:eam namespace carrying zero or more compute resource references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidAgencyScope", namespace = "urn:eam", propOrder = {
    "unknownComputeResource"
})
public class InvalidAgencyScope
    extends EamFault
{

    protected List<ManagedObjectReference> unknownComputeResource;

    /**
     * Gets the value of the unknownComputeResource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the unknownComputeResource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUnknownComputeResource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getUnknownComputeResource() {
        // Creates the list lazily, so the getter never returns null. An empty list marshals as no
        // elements, the same as a field that was never set.
        if (unknownComputeResource == null) {
            unknownComputeResource = new ArrayList<ManagedObjectReference>();
        }
        return this.unknownComputeResource;
    }

}

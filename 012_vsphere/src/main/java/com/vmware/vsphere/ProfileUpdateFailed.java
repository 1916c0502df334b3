package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A fault that carries a list of failures, written after the fields of VimFault.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileUpdateFailed", propOrder = {
    "failure"
})
public class ProfileUpdateFailed
    extends VimFault
{

    // Stays null until it is unmarshalled or first read through getFailure, because JAXB fills the
    // field directly.
    @XmlElement(required = true)
    protected List<ProfileUpdateFailedUpdateFailure> failure;

    /**
     * Gets the value of the failure property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the failure property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFailure().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileUpdateFailedUpdateFailure }
     * 
     * 
     */
    public List<ProfileUpdateFailedUpdateFailure> getFailure() {
        // Created on first access, so callers never get null; an absent list and an empty one look
        // the same.
        if (failure == null) {
            failure = new ArrayList<ProfileUpdateFailedUpdateFailure>();
        }
        return this.failure;
    }

}

package com.vmware.vslm;

import com.vmware.vim25.VslmTagEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The whole response body is the list of tag entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "VslmListTagsAttachedToVStorageObjectResponse")
public class VslmListTagsAttachedToVStorageObjectResponse {

    // The list is optional and repeated. An empty result and a missing list look the same to
    // callers.
    protected List<VslmTagEntry> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnval property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturnval().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmTagEntry }
     * 
     * 
     */
    public List<VslmTagEntry> getReturnval() {
        // Lazy creation means getReturnval never returns null, and the list is changed in place.
        if (returnval == null) {
            returnval = new ArrayList<VslmTagEntry>();
        }
        return this.returnval;
    }

}

package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             ClusterVmGroup is used to group a set of virtual machines together in a
 * ClusterGroupInfo.
 *         
 * 
 * <p>Java class for ClusterVmGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterVmGroup">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ClusterGroupInfo">
 *       &lt;sequence>
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterVmGroup", propOrder = {
    "vm"
})
public class ClusterVmGroup
    extends ClusterGroupInfo
{

    // Each entry becomes one repeated vm element, in list order. The field is null until first
    // access. Null and empty both produce no vm elements.
    protected List<ManagedObjectReference> vm;

    /**
     * Gets the value of the vm property.
     * 
     * 
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the vm property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVm().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getVm() {
        // Returns the stored list, not a copy, and there is no setter. To replace the contents,
        // call clear() and then addAll() on this list. Duplicate references are kept.
        if (vm == null) {
            vm = new ArrayList<ManagedObjectReference>();
        }
        return this.vm;
    }

}

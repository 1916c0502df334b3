package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Composite policy. A policy can contain multiple policy options.
 *          
 * 
 * <p>Java class for CompositePolicyOption complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CompositePolicyOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}PolicyOption">
 *       &lt;sequence>
 *         &lt;element name="option" type="{urn:vim25}PolicyOption" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompositePolicyOption", propOrder = {
    "option"
})
public class CompositePolicyOption
    extends PolicyOption
{

    // Entries are PolicyOption themselves, so a composite may nest further composites. Each entry
    // is written as its own option element in list order. The field is null until first access.
    protected List<PolicyOption> option;

    /**
     * Gets the value of the option property.
     * 
     * 
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the option property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOption().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PolicyOption }
     * 
     * 
     */
    public List<PolicyOption> getOption() {
        // Creating the list here guarantees a non-null result. Changes made to the returned list
        // alter this object directly, and null or empty both marshal to nothing.
        if (option == null) {
            option = new ArrayList<PolicyOption>();
        }
        return this.option;
    }

}

package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AnswerFileOptionsCreateSpec complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AnswerFileOptionsCreateSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}AnswerFileCreateSpec">
 *       &lt;sequence>
 *         &lt;element name="userInput" type="{urn:vim25}ProfileDeferredPolicyOptionParameter" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnswerFileOptionsCreateSpec", propOrder = {
	"userInput"
})
public class AnswerFileOptionsCreateSpec
	extends AnswerFileCreateSpec
{

	// This stays null until getUserInput is first called or the input holds userInput elements.
	// There is no setter, so callers edit the returned list.
	protected List<ProfileDeferredPolicyOptionParameter> userInput;

	/**
	 * Gets the value of the userInput property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the userInput property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getUserInput().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProfileDeferredPolicyOptionParameter }
	 * 
	 * 
	 */
	public List<ProfileDeferredPolicyOptionParameter> getUserInput() {
		// The list is created on demand, so callers never see null. An empty list marshals as no
		// userInput elements, the same as a null field.
		if (userInput == null) {
			userInput = new ArrayList<ProfileDeferredPolicyOptionParameter>();
		}
		return this.userInput;
	}

}

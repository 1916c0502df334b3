package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AnswerFileCreateSpec complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AnswerFileCreateSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnswerFileCreateSpec")
@XmlSeeAlso({
	// Registering both subclasses lets xsi:type in the input select them when the declared type is
	// AnswerFileCreateSpec. The base type adds no elements of its own.
	AnswerFileOptionsCreateSpec.class,
	AnswerFileSerializedCreateSpec.class
})
public class AnswerFileCreateSpec
	extends DynamicData
{


}

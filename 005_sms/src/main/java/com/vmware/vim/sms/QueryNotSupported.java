package com.vmware.vim.sms;

import com.vmware.vim25.InvalidArgument;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * The fault is used to communicate failure due to an unsupported query relation
 * between two entities.
 * 
 * <p>
 * Java class for QueryNotSupported complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="QueryNotSupported">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}InvalidArgument">
 *       &lt;sequence>
 *         &lt;element name="entityType" type="{urn:sms}EntityReferenceEntityType" minOccurs="0"/>
 *         &lt;element name="relatedEntityType" type="{urn:sms}EntityReferenceEntityType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryNotSupported", propOrder = { "entityType", "relatedEntityType" })
public class QueryNotSupported
        extends InvalidArgument {

    // Optional, while relatedEntityType is required. XML order follows propOrder, entityType
    // first, so reordering propOrder changes the element order on the wire.
    @XmlSchemaType(name = "string")
    protected EntityReferenceEntityType entityType;
    // Required in the schema, yet the setter still accepts null. Both fields reuse
    // EntityReferenceEntityType and are written as its string value.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected EntityReferenceEntityType relatedEntityType;

    /**
     * Gets the value of the entityType property.
     * 
     * @return possible object is {@link EntityReferenceEntityType }
     * 
     */
    public EntityReferenceEntityType getEntityType() {
        return entityType;
    }

    /**
     * Sets the value of the entityType property.
     * 
     * @param value allowed object is {@link EntityReferenceEntityType }
     * 
     */
    public void setEntityType(EntityReferenceEntityType value) {
        this.entityType = value;
    }

    /**
     * Gets the value of the relatedEntityType property.
     * 
     * @return possible object is {@link EntityReferenceEntityType }
     * 
     */
    public EntityReferenceEntityType getRelatedEntityType() {
        return relatedEntityType;
    }

    /**
     * Sets the value of the relatedEntityType property.
     * 
     * @param value allowed object is {@link EntityReferenceEntityType }
     * 
     */
    public void setRelatedEntityType(EntityReferenceEntityType value) {
        this.relatedEntityType = value;
    }

}

package com.vmware.vim.sms;

import com.vmware.vim25.LocalizedMethodFault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Version specific information about a VASA provider.
 * 
 * Version specific information about a VASA provider.
 * 
 * <p>
 * Java class for VasaProviderInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="VasaProviderInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}SmsProviderInfo">
 *       &lt;sequence>
 *         &lt;element name="url" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="certificate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="status" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="statusFault" type="{urn:vim25}LocalizedMethodFault" minOccurs="0"/>
 *         &lt;element name="vasaVersion" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="namespace" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="lastSyncTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="supportedVendorModelMapping" type="{urn:sms}SupportedVendorModelMapping" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="supportedProfile" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="supportedProviderProfile" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="relatedStorageArray" type="{urn:sms}RelatedStorageArray" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="providerId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="certificateExpiryDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="certificateStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="serviceLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="needsExplicitActivation" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="maxBatchSize" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="retainVasaProviderCertificate" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="arrayIndependentProvider" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="priority" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="failoverGroupId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VasaProviderInfo", propOrder = { "url", "certificate", "status", "statusFault", "vasaVersion",
        "namespace", "lastSyncTime", "supportedVendorModelMapping", "supportedProfile", "supportedProviderProfile",
        "relatedStorageArray", "providerId", "certificateExpiryDate", "certificateStatus", "serviceLocation",
        "needsExplicitActivation", "maxBatchSize", "retainVasaProviderCertificate", "arrayIndependentProvider",
        "type", "category", "priority", "failoverGroupId" })
public class VasaProviderInfo
        extends SmsProviderInfo {

    // The only element this type requires, though the setter does not check for null. Elements
    // from SmsProviderInfo come before these in the XML, and these follow propOrder.
    @XmlElement(required = true)
    protected String url;
    // Held as text; nothing here parses or checks it.
    protected String certificate;
    // Free text. statusFault, next to it, carries a fault object when set.
    protected String status;
    // Optional fault detail; null when omitted.
    protected LocalizedMethodFault statusFault;
    // Version text kept exactly as received, so comparing versions needs parsing elsewhere.
    protected String vasaVersion;
    protected String namespace;
    // A String, not a date type, so the value is kept as received and never parsed.
    protected String lastSyncTime;
    // The four list fields have no setters. Each stays null until it is unmarshalled into or first
    // read through its getter.
    protected List<SupportedVendorModelMapping> supportedVendorModelMapping;
    protected List<String> supportedProfile;
    protected List<String> supportedProviderProfile;
    protected List<RelatedStorageArray> relatedStorageArray;
    // Optional: unlike url, the schema allows this to be null.
    protected String providerId;
    // Text like lastSyncTime, so any expiry comparison needs parsing elsewhere.
    protected String certificateExpiryDate;
    protected String certificateStatus;
    protected String serviceLocation;
    // A Boolean wrapper: null means the element was absent, which is distinct from false. The
    // other two Boolean fields follow the same rule.
    protected Boolean needsExplicitActivation;
    // Maps xs:long and is null when absent. Unboxing it without a check throws
    // NullPointerException.
    protected Long maxBatchSize;
    protected Boolean retainVasaProviderCertificate;
    protected Boolean arrayIndependentProvider;
    // Free text, not an enum.
    protected String type;
    // Any text is accepted, and no enum conversion happens on unmarshal.
    protected String category;
    // Maps xs:int and is null when absent.
    protected Integer priority;
    // Optional text, kept as received.
    protected String failoverGroupId;

    /**
     * Gets the value of the url property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getUrl() {
        // May return null if the value was never set or the input lacked it, because "required" is
        // not checked here.
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the certificate property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCertificate() {
        return certificate;
    }

    /**
     * Sets the value of the certificate property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCertificate(String value) {
        this.certificate = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the statusFault property.
     * 
     * @return possible object is {@link LocalizedMethodFault }
     * 
     */
    public LocalizedMethodFault getStatusFault() {
        return statusFault;
    }

    /**
     * Sets the value of the statusFault property.
     * 
     * @param value allowed object is {@link LocalizedMethodFault }
     * 
     */
    public void setStatusFault(LocalizedMethodFault value) {
        this.statusFault = value;
    }

    /**
     * Gets the value of the vasaVersion property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVasaVersion() {
        return vasaVersion;
    }

    /**
     * Sets the value of the vasaVersion property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setVasaVersion(String value) {
        this.vasaVersion = value;
    }

    /**
     * Gets the value of the namespace property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the value of the namespace property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNamespace(String value) {
        this.namespace = value;
    }

    /**
     * Gets the value of the lastSyncTime property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Sets the value of the lastSyncTime property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setLastSyncTime(String value) {
        this.lastSyncTime = value;
    }

    /**
     * Gets the value of the supportedVendorModelMapping property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the supportedVendorModelMapping property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSupportedVendorModelMapping().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SupportedVendorModelMapping }
     * 
     * 
     */
    public List<SupportedVendorModelMapping> getSupportedVendorModelMapping() {
        // Created on first access so callers can add without a null check. An untouched list stays
        // null and, with field access, produces no elements.
        if (supportedVendorModelMapping == null) {
            supportedVendorModelMapping = new ArrayList<SupportedVendorModelMapping>();
        }
        return this.supportedVendorModelMapping;
    }

    /**
     * Gets the value of the supportedProfile property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the supportedProfile property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSupportedProfile().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getSupportedProfile() {
        // Same lazy pattern. supportedProfile and supportedProviderProfile are separate lists, and
        // adding to one never affects the other.
        if (supportedProfile == null) {
            supportedProfile = new ArrayList<String>();
        }
        return this.supportedProfile;
    }

    /**
     * Gets the value of the supportedProviderProfile property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the supportedProviderProfile property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSupportedProviderProfile().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getSupportedProviderProfile() {
        if (supportedProviderProfile == null) {
            supportedProviderProfile = new ArrayList<String>();
        }
        return this.supportedProviderProfile;
    }

    /**
     * Gets the value of the relatedStorageArray property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the relatedStorageArray property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRelatedStorageArray().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RelatedStorageArray }
     * 
     * 
     */
    public List<RelatedStorageArray> getRelatedStorageArray() {
        // Same lazy pattern: an untouched list stays null and is omitted from the XML.
        if (relatedStorageArray == null) {
            relatedStorageArray = new ArrayList<RelatedStorageArray>();
        }
        return this.relatedStorageArray;
    }

    /**
     * Gets the value of the providerId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProviderId() {
        return providerId;
    }

    /**
     * Sets the value of the providerId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setProviderId(String value) {
        this.providerId = value;
    }

    /**
     * Gets the value of the certificateExpiryDate property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCertificateExpiryDate() {
        return certificateExpiryDate;
    }

    /**
     * Sets the value of the certificateExpiryDate property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCertificateExpiryDate(String value) {
        this.certificateExpiryDate = value;
    }

    /**
     * Gets the value of the certificateStatus property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCertificateStatus() {
        return certificateStatus;
    }

    /**
     * Sets the value of the certificateStatus property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCertificateStatus(String value) {
        this.certificateStatus = value;
    }

    /**
     * Gets the value of the serviceLocation property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getServiceLocation() {
        return serviceLocation;
    }

    /**
     * Sets the value of the serviceLocation property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setServiceLocation(String value) {
        this.serviceLocation = value;
    }

    /**
     * Gets the value of the needsExplicitActivation property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isNeedsExplicitActivation() {
        // Returns a wrapper that may be null. Using it directly as an if condition throws
        // NullPointerException when the element was absent.
        return needsExplicitActivation;
    }

    /**
     * Sets the value of the needsExplicitActivation property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setNeedsExplicitActivation(Boolean value) {
        this.needsExplicitActivation = value;
    }

    /**
     * Gets the value of the maxBatchSize property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getMaxBatchSize() {
        // May be null, so check it before unboxing to long.
        return maxBatchSize;
    }

    /**
     * Sets the value of the maxBatchSize property.
     * 
     * @param value allowed object is {@link Long }
     * 
     */
    public void setMaxBatchSize(Long value) {
        this.maxBatchSize = value;
    }

    /**
     * Gets the value of the retainVasaProviderCertificate property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isRetainVasaProviderCertificate() {
        // Null when absent. Boolean.TRUE.equals(...) treats an absent value as false.
        return retainVasaProviderCertificate;
    }

    /**
     * Sets the value of the retainVasaProviderCertificate property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setRetainVasaProviderCertificate(Boolean value) {
        this.retainVasaProviderCertificate = value;
    }

    /**
     * Gets the value of the arrayIndependentProvider property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isArrayIndependentProvider() {
        // Same three states (true, false, null) as the other Boolean getters.
        return arrayIndependentProvider;
    }

    /**
     * Sets the value of the arrayIndependentProvider property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setArrayIndependentProvider(Boolean value) {
        this.arrayIndependentProvider = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Gets the value of the priority property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getPriority() {
        // May be null. Unboxing to int without a check throws NullPointerException.
        return priority;
    }

    /**
     * Sets the value of the priority property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setPriority(Integer value) {
        this.priority = value;
    }

    /**
     * Gets the value of the failoverGroupId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFailoverGroupId() {
        return failoverGroupId;
    }

    /**
     * Sets the value of the failoverGroupId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setFailoverGroupId(String value) {
        this.failoverGroupId = value;
    }

}

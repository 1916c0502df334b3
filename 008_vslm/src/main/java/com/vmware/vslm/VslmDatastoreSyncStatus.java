package com.vmware.vslm;

import com.vmware.vim25.DynamicData;
import com.vmware.vim25.LocalizedMethodFault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The inherited DynamicData elements are written before the six listed here. propOrder covers only
 * this class's own fields, and each new field must be added to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmDatastoreSyncStatus", propOrder = {
    "datastoreURL",
    "objectVClock",
    "syncVClock",
    "syncTime",
    "numberOfRetries",
    "error"
})
public class VslmDatastoreSyncStatus
    extends DynamicData
{

    // This is the only element the schema requires in this type.
    @XmlElement(required = true)
    protected String datastoreURL;
    // Primitive longs are always written. An unset clock goes out as 0, and absence cannot be
    // expressed.
    protected long objectVClock;
    protected long syncVClock;
    // Bound as xs:dateTime. The calendar has its own time zone field, which may be left undefined.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar syncTime;
    // Boxed so it can be left out. Null omits the element, unlike the two clocks above.
    protected Integer numberOfRetries;
    // Null by default. A null fault omits the element entirely.
    protected LocalizedMethodFault error;

    /**
     * Gets the value of the datastoreURL property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatastoreURL() {
        return datastoreURL;
    }

    /**
     * Sets the value of the datastoreURL property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatastoreURL(String value) {
        this.datastoreURL = value;
    }

    /**
     * Gets the value of the objectVClock property.
     * 
     */
    public long getObjectVClock() {
        return objectVClock;
    }

    /**
     * Sets the value of the objectVClock property.
     * 
     */
    public void setObjectVClock(long value) {
        this.objectVClock = value;
    }

    /**
     * Gets the value of the syncVClock property.
     * 
     */
    public long getSyncVClock() {
        return syncVClock;
    }

    /**
     * Sets the value of the syncVClock property.
     * 
     */
    public void setSyncVClock(long value) {
        this.syncVClock = value;
    }

    /**
     * Gets the value of the syncTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getSyncTime() {
        return syncTime;
    }

    /**
     * Sets the value of the syncTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setSyncTime(XMLGregorianCalendar value) {
        this.syncTime = value;
    }

    /**
     * Gets the value of the numberOfRetries property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumberOfRetries() {
        return numberOfRetries;
    }

    /**
     * Sets the value of the numberOfRetries property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumberOfRetries(Integer value) {
        this.numberOfRetries = value;
    }

    /**
     * Gets the value of the error property.
     * 
     * @return
     *     possible object is
     *     {@link LocalizedMethodFault }
     *     
     */
    public LocalizedMethodFault getError() {
        return error;
    }

    /**
     * Sets the value of the error property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocalizedMethodFault }
     *     
     */
    public void setError(LocalizedMethodFault value) {
        this.error = value;
    }

}

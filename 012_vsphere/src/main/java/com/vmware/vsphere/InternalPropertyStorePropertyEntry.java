package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One property entry. The propOrder sequence is the order the elements must appear in on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InternalPropertyStorePropertyEntry", propOrder = {
    "path",
    "accessCount",
    "lastAccessTime",
    "entryTime",
    "size",
    "val"
})
public class InternalPropertyStorePropertyEntry
    extends DynamicData
{

    @XmlElement(required = true)
    protected String path;
    // Primitive, so an absent element unmarshals as 0 and cannot be told apart from a real count
    // of zero.
    protected int accessCount;
    // Written as xs:dateTime. Whether a time zone appears depends on whether one is set on the
    // calendar.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastAccessTime;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar entryTime;
    // Also primitive, so a missing size reads as 0.
    protected long size;
    // Bound as xs:anyType. The value's runtime class must be known to the JAXB context, or
    // marshalling fails, and it is written with an xsi:type so the reader can rebuild it.
    protected Object val;

    /**
     * 获取path属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPath() {
        return path;
    }

    /**
     * 设置path属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * 获取accessCount属性的值。
     * 
     */
    public int getAccessCount() {
        return accessCount;
    }

    /**
     * 设置accessCount属性的值。
     * 
     */
    public void setAccessCount(int value) {
        this.accessCount = value;
    }

    /**
     * 获取lastAccessTime属性的值。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * 设置lastAccessTime属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastAccessTime(XMLGregorianCalendar value) {
        this.lastAccessTime = value;
    }

    /**
     * 获取entryTime属性的值。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEntryTime() {
        return entryTime;
    }

    /**
     * 设置entryTime属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEntryTime(XMLGregorianCalendar value) {
        this.entryTime = value;
    }

    /**
     * 获取size属性的值。
     * 
     */
    public long getSize() {
        return size;
    }

    /**
     * 设置size属性的值。
     * 
     */
    public void setSize(long value) {
        this.size = value;
    }

    /**
     * 获取val属性的值。
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getVal() {
        return val;
    }

    /**
     * 设置val属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setVal(Object value) {
        this.val = value;
    }

}

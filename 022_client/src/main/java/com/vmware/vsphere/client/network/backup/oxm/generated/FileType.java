package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for File_Type complex type: one archived entry of the backup, named by its
 * href (the zip entry name) and referenced from the switch and port group nodes by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "File_Type")
public class FileType {

    @XmlAttribute(name = "id", namespace = "http://vmware.com/vds/envelope/1", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "href", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected String href;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

}

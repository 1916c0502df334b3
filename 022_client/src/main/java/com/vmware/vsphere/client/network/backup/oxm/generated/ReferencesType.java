package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for References_Type complex type: the list of the archived files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "References_Type", propOrder = {"file"})
public class ReferencesType {

    @XmlElement(name = "File")
    protected List<FileType> file;

    /**
     * Gets the value of the file property: the live list, created on first access.
     */
    public List<FileType> getFile() {
        if (file == null) {
            file = new ArrayList<FileType>();
        }
        return this.file;
    }

}

package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ReplicationGroupId;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the base result type for a group operation.
 * 
 * <p>
 * Java class for GroupOperationResult complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="GroupOperationResult">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="groupId" type="{urn:vim25}ReplicationGroupId"/>
 *         &lt;element name="warning" type="{urn:vim25}LocalizedMethodFault" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupOperationResult", propOrder = { "groupId", "warning" })
@XmlSeeAlso( { FailoverSuccessResult.class, GroupErrorResult.class, QueryPointInTimeReplicaSuccessResult.class,
        QueryPointInTimeReplicaSummaryResult.class, QueryReplicationGroupSuccessResult.class,
        ReverseReplicationSuccessResult.class, SyncReplicationGroupSuccessResult.class })
public class GroupOperationResult
        extends DynamicData {

    // Required in the schema, but nothing here rejects null, so callers must set it before the
    // result is sent.
    @XmlElement(required = true)
    protected ReplicationGroupId groupId;
    // There is no setter. With field access JAXB fills this field directly, and code adds items
    // through getWarning(). It stays null until one of those happens.
    protected List<LocalizedMethodFault> warning;

    /**
     * Gets the value of the groupId property.
     * 
     * @return possible object is {@link ReplicationGroupId }
     * 
     */
    public ReplicationGroupId getGroupId() {
        return groupId;
    }

    /**
     * Sets the value of the groupId property.
     * 
     * @param value allowed object is {@link ReplicationGroupId }
     * 
     */
    public void setGroupId(ReplicationGroupId value) {
        this.groupId = value;
    }

    /**
     * Gets the value of the warning property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the warning property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getWarning().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocalizedMethodFault }
     * 
     * 
     */
    public List<LocalizedMethodFault> getWarning() {
        // Created on first call so callers never see null. An empty list and a null field both
        // produce no warning elements.
        if (warning == null) {
            warning = new ArrayList<LocalizedMethodFault>();
        }
        return this.warning;
    }

}

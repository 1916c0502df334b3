package com.vmware.vim.sms;

import com.vmware.vim25.MethodFault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base fault type returned for all replication management API
 * 
 * <p>
 * Java class for SmsReplicationFault complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="SmsReplicationFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}MethodFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmsReplicationFault")
@XmlSeeAlso( { AlreadyDone.class, InvalidFunctionTarget.class, InvalidReplicationState.class,
        NoReplicationTarget.class, NoValidReplica.class, PeerNotReachable.class, SyncOngoing.class })
public class SmsReplicationFault
        extends MethodFault {

}

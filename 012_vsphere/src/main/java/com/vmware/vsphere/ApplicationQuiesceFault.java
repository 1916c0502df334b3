package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * We weren't able to quiesce the guest. Application quiescing was requested but
 * not able to be completed.
 * 
 * 
 * <p>
 * Java class for ApplicationQuiesceFault complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ApplicationQuiesceFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}SnapshotFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationQuiesceFault")
public class ApplicationQuiesceFault
	extends SnapshotFault
{


}

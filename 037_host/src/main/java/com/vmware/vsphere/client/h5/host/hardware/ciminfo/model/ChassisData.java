/*
 * Chassis model, serial number, tag and other info, held as plain fields.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

public class ChassisData {
    public String model;
    public String serialNumber;
    public String tag;
    public String otherInfo;
}

/*
 * BIOS manufacturer and version, held as plain public fields.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

public class BiosData {
    public String manufacturer;
    public String version;
}

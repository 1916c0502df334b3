/*
 * Holds one on-or-off flag together with an array of disk UUIDs.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class LightDiskLedSpec {
   public boolean turnOn;
   public String [] diskUUID;
}

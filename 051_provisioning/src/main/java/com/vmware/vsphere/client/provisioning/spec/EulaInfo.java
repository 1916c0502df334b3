/*
 * Holds license texts and a checksum; eula starts as an empty array.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class EulaInfo {
   public String[] eula = new String[0];
   public String checkSum;
}

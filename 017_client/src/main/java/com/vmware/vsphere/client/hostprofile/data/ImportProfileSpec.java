/*
 * Import request carrying a name, compressed profile configuration bytes, an enabled flag and an
 * annotation.
 */
package com.vmware.vsphere.client.hostprofile.data;

public class ImportProfileSpec {
   public String name;
   public byte[] compressedProfileConfig;
   public boolean enabled;
   public String annotation;
}

/*
 * Holds name, annotation, enabled flag and compressed configuration bytes for importing a profile.
 */
package com.vmware.vsphere.client.hostprofile.data;

public class ImportProfileSpec {
   private static final long serialVersionUID = 1L;
   public String name;
   public String annotation;
   public boolean enabled;
   public byte[] compressedProfileConfig;
}

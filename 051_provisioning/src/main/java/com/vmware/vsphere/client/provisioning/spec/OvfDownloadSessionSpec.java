/*
 * Optional name, description and export flags for creating an OVF download session.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vise.core.model.annotation.optional;

public class OvfDownloadSessionSpec {
   @optional
   public String name;
   @optional
   public String description;
   @optional
   public String[] exportFlags;
}

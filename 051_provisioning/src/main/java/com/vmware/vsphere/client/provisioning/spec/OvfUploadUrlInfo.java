/*
 * Maps file keys to upload URIs and flags mapped OVA mode.
 */
package com.vmware.vsphere.client.provisioning.spec;

import java.net.URI;
import java.util.Map;

public class OvfUploadUrlInfo {
   public Map<String, URI> fileByUri;
   public Boolean inMappedOvaMode;
}

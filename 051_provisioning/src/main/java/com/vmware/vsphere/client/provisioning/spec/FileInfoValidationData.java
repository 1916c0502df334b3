/*
 * Extends deployment validation data with URIs of the manifest, descriptor and certificate files.
 */
package com.vmware.vsphere.client.provisioning.spec;

import java.net.URI;

public class FileInfoValidationData extends DeployOnResourcePoolValidationData {
   public URI manifestURI;
   public URI descriptorURI;
   public URI certificateURI;
}

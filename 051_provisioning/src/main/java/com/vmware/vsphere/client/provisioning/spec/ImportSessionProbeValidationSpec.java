package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vise.core.model.annotation.optional;

import java.net.URI;

/**
 *  Spec describing the uri for which probe must be performed.
 */
public class ImportSessionProbeValidationSpec {
   /**
    * The URI that needs to be probed.
    */
   public URI uri;

   /**
    * SSL thumbprint needed by validating the vcenterURI. This parameter is optional.
    */
   @optional
   public String sslThumbprint;

   /**
    * The UUID of the node that should be used for probing. This parameter is optional.
    */
   @optional
   public String nodeUuid;
}

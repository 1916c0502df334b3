package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vise.core.model.annotation.optional;

/**
 *  The result on an HTTP resource probe operation
 */
public class HttpResourceProbeResult {

   /**
    * The status of the probe. See {@link ProbeStatus} for more information
    */
   public ProbeStatus status;

   /**
    * In case of reportable error, this property will represent the HTTP
    * response code from the server
    */
   @optional
   public Integer responseCode;

   /**
    * When probing a source with HTTP API access, this is the authentication
    * requirements for the service. You must initialise the credentials on the
    * client side HttpClient to support the proper requirements
    */
   public AuthenticationRequirement authenticationRequirement;
}

package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vise.core.model.annotation.optional;

import java.net.URI;

/**
 *  The result of a transfer source probe operation
 */
public class TransferSourceProbeResult {

   public Boolean probePerformed;

   @optional
   public URI source;

   /**
    * The source where the credentials are expected to be found
    */
   @optional
   public CredentialsSource credentialsSource;

   /**
    * The probe status of the source. The errorMessage property is set in case of
    * reportable error
    */
   @optional
   public TransferSourceStatus status;

   /**
    * In case of reportable error, this property will contain the error message for
    * the probed source
    */
   @optional
   public String errorMessage;

   /**
    * The authentication requiremens for the service. It could
    * either be a BASIC or custom. In case of custom authentication scheme, the
    * transfer node will not be able to show a login dialog
    */
   @optional
   public AuthenticationRequirement authenticationRequirement;
}

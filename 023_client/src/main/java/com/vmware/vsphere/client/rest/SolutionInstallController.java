package com.vmware.vsphere.client.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vise.plugin.extension.install.SolutionInstallTokenService;
import com.vmware.vise.plugin.extension.install.model.SolutionInstallContext;
import com.vmware.vise.plugin.registration.VcExtension;
import com.vmware.vise.plugin.registration.VcExtensionRegistrar;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller is responsible for exposing public REST API endpoint used to
 * notify vSphere that new v-center extension should be registered. The REST API
 * call is used during the solution installation process.
 *
 * Endpoint maps to POST /api/ui/solutioninstall
 */
@RestController
@RequestMapping("/solutioninstall")
public class SolutionInstallController {

   private final Log _log = LogFactory.getLog(SolutionInstallController.class);

   /**
    * These immutable responses are shared and reused across all requests.
    */
   private static final ResponseEntity<String> UNAUTHORIZED_RESPONSE =
         ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(
               "Cannot authorize the operation.");

   private static final ResponseEntity<String> EMPTY_CONTENT_RESPONSE =
         ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
               "Empty content. The request contains no extension payload.");

   private static final ResponseEntity<String> INTERNAL_SERVER_ERROR_RESPONSE =
         ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
               "Internal error. Check server logs for details.");

   private static final ResponseEntity<String> INCOMPLETE_PAYLOAD_RESPONSE =
         ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
               "Incomplete payload. One or more vCenter Server extensions contain wrong "
                     + "data. Each extension needs to have at least valid key, version, company "
                     + "and server properties.");

   private static final ResponseEntity<String> UNSUPPORTED_CERT_REGISTRATION_RESPONSE =
         ResponseEntity
               .status(HttpStatus.BAD_REQUEST)
               .body(
                     "Certificate registration not supported. Registering an extension with a certificate is not allowed.");

   private final VcExtensionRegistrar _vcExtensionRegistrar;

   private final SolutionInstallTokenService _tokenService;

   private final boolean _isRunningOnVmc;

   /**
    * Builds an instance using the vCenter Extension registrar that will be used
    * to register extensions.
    *
    * @param vcExtensionRegistrar
    *           service used to register vCenter extensions
    * @param tokenService
    *           service used to look up solution installation tokens
    * @param configService
    *           configuration used to detect whether running in VMC mode
    */
   public SolutionInstallController(final VcExtensionRegistrar vcExtensionRegistrar,
         final SolutionInstallTokenService tokenService,
         final ConfigurationService configService) {
      _vcExtensionRegistrar = vcExtensionRegistrar;
      _tokenService = tokenService;
      // Read once at construction. It defaults to false when the property is absent, which keeps
      // the NSX certificate exemption in effect.
      _isRunningOnVmc = PropertyUtil.getBooleanProperty(configService, "vmc.mode", false);
   }

   /**
    * Endpoint for REST API called by solutions during their deployment to
    * register the vCenter extensions in vSphere.
    *
    * The request needs to contain valid solution installation token (using the
    * SolutionInstallTokenService) and well-formed payload. On successful
    * registration HTTP code 200 will be returned, otherwise an error status
    * will be returned and/or error message will be logged.
    *
    * @param simpleToken
    *           request authentication token
    * @param payload
    *           vCenter extensions to deploy
    * @return HTTP response with a status OK if the extensions get registered
    */
   @RequestMapping(path = "", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> onPostSolutionDeployment(
         @RequestHeader(RestEndpointsConstants.SOLUTION_INSTALL_TOKEN_HEADER) final String simpleToken,
         @RequestBody final SolutionInstallPayload payload) {

      // Checked before the token, so an empty or missing list gets 400 even when no token is sent.
      if (payload == null || payload.vcenterExtensions == null
            || payload.vcenterExtensions.isEmpty()) {
         _log.warn("Empty request body for solution.");
         return EMPTY_CONTENT_RESPONSE;
      }

      // The filter already checked this header. It is looked up again here to get the solution
      // context.
      if (simpleToken == null) {
         _log.warn("No simple token is provided with the request.");
         return UNAUTHORIZED_RESPONSE;
      }

      // Null means the token is unknown. A found context supplies the solution id for logging and
      // the target vCenter GUIDs.
      SolutionInstallContext solutionContext = _tokenService.findToken(simpleToken);
      if (solutionContext == null) {
         _log.warn("Token was not found in the token service registry.");
         return UNAUTHORIZED_RESPONSE;
      }

      // Every extension is validated before any is registered, so one bad entry rejects the whole
      // request.
      for (VcExtension vcExtension : payload.vcenterExtensions) {
         _log.info("Received extension to register for solution "
               + solutionContext.solutionId + ": " + vcExtension);
         if (!vcExtension.isValid()) {
            _log.error("Provided information for extension "
                  + (vcExtension.extension == null ? null : vcExtension.extension.key)
                  + " is incomplete. No extensions have been registered.");
            return INCOMPLETE_PAYLOAD_RESPONSE;
         }
      }

      // validate that no certificates are provided in the payload, except for
      // NSX when not running on VMC
      for (VcExtension vcExtension : payload.vcenterExtensions) {
         // The key is compared exactly. Only this NSX extension may carry a certificate, and only
         // outside VMC mode.
         boolean isNsx = "com.vmware.nsx.management.nsxt"
               .equals(vcExtension.extension.key);
         // Entries without a certificate always pass this check.
         if (vcExtension.certificate == null || (isNsx && !_isRunningOnVmc)) {
            continue;
         }
         _log.error("Registering extension "
               + (vcExtension.extension == null ? null : vcExtension.extension.key)
               + "with a certificate is not supported. No extensions have been registered.");
         return UNSUPPORTED_CERT_REGISTRATION_RESPONSE;
      }

      try {
         // Reached only after every check passed. Any runtime failure from the registrar is logged
         // here and becomes a 500 response.
         _vcExtensionRegistrar.registerExtensions(solutionContext.targetVcGuids,
               payload.vcenterExtensions);
      } catch (RuntimeException e) {
         _log.error("Failed to register extensions for solution "
               + solutionContext.solutionId + ".", e);
         return INTERNAL_SERVER_ERROR_RESPONSE;
      }

      return ResponseEntity.ok().build();
   }

   /**
    * The JSON body is an object holding a single vcenterExtensions array.
    */
   static class SolutionInstallPayload {

      @JsonProperty(required = true)
      public List<VcExtension> vcenterExtensions;
   }
}

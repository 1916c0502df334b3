/*
 * Serves a single POST endpoint that gives a plugin a vCenter SOAP session clone ticket in
 * exchange for its plugin session token. The token from the header is resolved to a plugin
 * session, then to the registered plugin instance. The GUID from the JSON body must be a vCenter
 * that this instance is registered with. That vCenter's service is then found through the linked
 * group that belongs to the session's parent session, and its ticket is returned as JSON.
 * Authorization failures answer 401 with one shared body, a missing GUID answers 400, and any
 * runtime exception answers 500.
 */
package com.vmware.vsphere.client.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vise.extensionfw.RemotePluginRegistry;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginInstance;
import com.vmware.vise.plugin.session.PluginSessionToken;
import com.vmware.vise.plugin.session.RemotePluginSession;
import com.vmware.vise.plugin.session.RemotePluginSessionManager;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.lang.Validate;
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
 * This class contains REST endpoints in support of the vSphere Integration REST
 * API. Use plugin session token to get SOAP clone ticket for a user of the
 * plugin.
 */
@RestController
@RequestMapping(path = "/vcenter/session")
public class VcSessionShimController {
   private final Log _log = LogFactory.getLog(VcSessionShimController.class);

   /**
    * Maps the token from the request header back to the plugin session that issued it.
    */
   private final RemotePluginSessionManager _pluginSessionManager;
   /**
    * Used twice per request: to resolve the session's plugin instance, and to check that this
    * instance is registered with the requested vCenter.
    */
   private final RemotePluginRegistry _pluginRegistry;

   /**
    * JSON body of a successful reply; the ticket is serialized under the key
    * "session_clone_ticket".
    */
   public static class SessionCloneTicketResponse {
      @JsonProperty("session_clone_ticket")
      public String sessionCloneTicket;
   }

   /**
    * Validate.notNull throws IllegalArgumentException, so wiring a null collaborator fails at
    * construction rather than on the first request.
    */
   public VcSessionShimController(
         final RemotePluginSessionManager pluginSessionManager,
         final RemotePluginRegistry pluginRegistry) {
      Validate.notNull(pluginSessionManager);
      Validate.notNull(pluginRegistry);

      _pluginSessionManager = pluginSessionManager;
      _pluginRegistry = pluginRegistry;
   }

   /*
    * Generate clone ticket for a user session specified in request header.
    */
   @RequestMapping(path = "/clone-ticket", method = RequestMethod.POST,
                   consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> acquireSessionCloneTicket(
         @RequestHeader(name = "vmware-api-session-id") final PluginSessionToken sessionToken,
         @RequestBody final VcenterInfo targetVcenter) {
      // The outer catch covers failures in the session, registry and permission checks, before a
      // plugin instance is known.
      try {
         // Check the plugin session token and see if it is a valid token
         RemotePluginSession session = _pluginSessionManager.getSessionByToken(sessionToken);
         // An unknown token gives the same 401 body as an unknown instance or a refused vCenter,
         // so the caller cannot tell which check failed.
         if (session == null) {
            _log.warn("Invalid plugin session token.");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Cannot authorize the operation.");
         }

         RemotePluginInstance instance = _pluginRegistry.getRemotePluginInstanceByRef(session.getPluginInstanceId());
         if (instance == null) {
            _log.warn(String.format("Unrecognized plugin instance %s.", session.getPluginInstanceId()));
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Cannot authorize the operation.");
         }

         // Authentication runs before body validation, so a caller with a bad token gets 401 even
         // when the body is empty.
         if (targetVcenter == null || targetVcenter.vcenterGuid == null) {
            _log.warn(String.format("Incoming request without a vCenter ID specified by plugin %s.", instance));
            return ResponseEntity.badRequest().body("Missing vCenter ID.");
         }

         // A valid session alone is not enough; the plugin instance must be registered with this
         // exact vCenter GUID.
         if (!_pluginRegistry.checkVcRegistration(session.getPluginInstanceId(), targetVcenter.vcenterGuid)) {
            _log.warn(String.format("Plugin %s requested access to vCenter with GUID %s which is not permitted.",
                                    instance, targetVcenter.vcenterGuid));
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Cannot authorize the operation.");
         }

         // The inner try exists so its error log can also name the plugin instance, which the
         // outer handler cannot do.
         try {
            // The linked-group registry is chosen by the session's parent ID, and the group is the
            // one containing the requested GUID.
            LinkedVcGroup linkedVcGroup = VimSessionUtil.getLinkedVcGroupRegistryByClientId(session.getParentId())
                  .getLinkedGroupByServiceUuid(targetVcenter.vcenterGuid);

            // Throwing here leads to the inner catch and a 500, not a 401, because the GUID
            // already passed the registration check.
            if (linkedVcGroup == null) {
               throw new IllegalStateException(
                     String.format("Cannot find linked vCenter group with GUID %s for plugin %s.",
                                   targetVcenter.vcenterGuid, instance));
            }

            VcService vcService = linkedVcGroup.getVcService(targetVcenter.vcenterGuid);

            if (vcService == null) {
               throw new IllegalStateException(
                     String.format("Cannot find vCenter with GUID %s for plugin %s.",
                                   targetVcenter.vcenterGuid, instance));
            }

            SessionCloneTicketResponse resp = new SessionCloneTicketResponse();
            resp.sessionCloneTicket = vcService.acquireSessionCloneTicket();

            return ResponseEntity.ok(resp);
         } catch (RuntimeException ex) {
            _log.error(String.format(
                  "Unexpected error while acquiring a SOAP session clone ticket for vCenter with GUID %s requested by plugin %s.",
                  targetVcenter.vcenterGuid,
                  instance),
                  ex);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                  .body("Internal error. Check server logs for details.");
         }
      } catch (RuntimeException ex) {
         // targetVcenter may still be null here, since an exception can arise before the null
         // check runs.
         _log.error(String.format(
               "Unexpected error while acquiring a SOAP session clone ticket for vCenter with GUID %s.",
               targetVcenter == null ? null : targetVcenter.vcenterGuid),
               ex);

         return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
               .body("Internal error. Check server logs for details.");
      }
   }

   /**
    * Request body; for example {"vc_guid":"abc"} sets vcenterGuid to "abc", while a body without
    * that key leaves it null and yields 400.
    */
   static class VcenterInfo {
      @JsonProperty("vc_guid")
      public String vcenterGuid;

      /**
       * Jackson needs this no-argument constructor to create the object before it fills the
       * annotated field.
       */
      public VcenterInfo() {
      }

      public VcenterInfo(final String vcGuid) {
         vcenterGuid = vcGuid;
      }
   }
}

/*
 * Delivers a user's stored SAML holder-of-key token to a remote plugin's web hook when the plugin
 * asks for it with its session token. The two public handlers choose the SSO domain and call the
 * outer pushSamlToken. That method resolves the session and plugin instance, and buildHookEndpoint
 * then picks the hook URL, thumbprint and certificate, either from registered plugin servers or
 * from the plugin manifest. The inner pushSamlToken fetches the token, builds a signed JSON
 * request through createPushRequest and encodeToken, and posts it. If the TLS handshake fails, the
 * endpoint is rebuilt with refreshCertificate set, which drops any cached supervisor cluster
 * certificate, and the post is tried exactly once more.
 */
package com.vmware.vsphere.client.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;
import com.vmware.vise.extensionfw.RemotePluginRegistry;
import com.vmware.vise.extensionfw.impl.plugin.PluginManifestConfigurationManager;
import com.vmware.vise.extensionfw.impl.remote.MalformedRemotePluginServerUrlException;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginInstance;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginServerInfo;
import com.vmware.vise.extensionfw.impl.remote.RemotePluginServerUrl;
import com.vmware.vise.extensionfw.plugins.VcInfo;
import com.vmware.vise.extensionfw.plugins.VcObjectInfo;
import com.vmware.vise.plugin.authn.SamlHokRestSignatureCalculator;
import com.vmware.vise.plugin.session.PluginSessionToken;
import com.vmware.vise.plugin.session.RemotePluginSession;
import com.vmware.vise.plugin.session.RemotePluginSessionManager;
import com.vmware.vise.plugin.util.PluginServiceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vsphere.client.rest.internal.PluginRestTemplateProvider;
import com.vmware.vsphere.client.rest.internal.SupervisorClusterCertificateLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Request handler for SSO stuff.
 * The handler responds to REST calls on /session/sso.
 * It requires a valid plugin session.
 */
@RestController
@RequestMapping("/session")
public class SsoTokenController {
   /**
    * Handles POST /session/sso/local-domain/saml-token. Any exception that escapes the push,
    * including the IOException that pushSamlToken declares, becomes a 401 with the same generic
    * body, so the caller cannot tell the failure causes apart.
    */
   @RequestMapping(path = "/sso/local-domain/saml-token", method = RequestMethod.POST)
   public ResponseEntity<?> pushLocalDomainSamlToken(
      @RequestHeader("vmware-api-session-id") final PluginSessionToken sessionToken,
      @RequestHeader(name="vmware-api-auth-request-id", required = false) final String requestId,
      @RequestHeader(name="vmware-api-web-hook-url", required = false) final String headerSelectedHook) {
      try {
         // The request-id and web-hook headers are optional, and each is passed on as null when
         // absent.
         return pushSamlToken(sessionToken, requestId, SsoDomainHelper.getLocal(), headerSelectedHook);
      } catch(Exception ex) {
         _log.error("SAML token push for local SSO domain was requested but could not be performed.", ex);
         return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Cannot authorize the operation.");
      }
   }

   /**
    * Handles POST /session/sso/domain/{domain}/saml-token for a domain named by id in the path.
    */
   @RequestMapping(path = "/sso/domain/{domain}/saml-token", method = RequestMethod.POST)
   public ResponseEntity<?> pushNamedDomainSamlToken(
      @RequestHeader("vmware-api-session-id") final PluginSessionToken sessionToken,
      @RequestHeader(name="vmware-api-auth-request-id", required = false) final String requestId,
      @RequestHeader(name="vmware-api-web-hook-url", required = false) final String headerSelectedHook,
      @PathVariable("domain") final String domainId) {
      try {
         // Domains are matched by exact, case-sensitive equality of their id against the keys of
         // the SSO configuration map. If two keys share an id, the first one in iteration order is
         // used.
         for (SsoDomain domain : _ssoServiceLocator.getSsoConfiguration().keySet()) {
            if (domain.getId().equals(domainId)) {
               return pushSamlToken(sessionToken, requestId, domain, headerSelectedHook);
            }
         }
         // An unknown domain gets the same 401 and body as a failed authorization.
         _log.error("SAML token push for an unrecognized SSO domain " + domainId + " was requested.");
         return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                  .body("Cannot authorize the operation.");
      } catch (Exception ex) {
         _log.error("SAML token push for SSO domain " + domainId +
            " was requested but could not be performed.", ex);
         return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Cannot authorize the operation.");
      }
   }

   /**
    * Maps each outcome to a status. An unknown session gives 401. A malformed hook header or no
    * usable endpoint gives 400. Transport and URI errors, and runtime errors once the instance is
    * known, give 502. Runtime errors during session or instance lookup give 500.
    */
   private ResponseEntity<?> pushSamlToken(final PluginSessionToken sessionToken,
                                           final String requestId,
                                           final SsoDomain domain,
                                           final String headerSelectedHook)
      throws IOException {
      try {
         // A token with no matching session stops here with 401, before any plugin lookup.
         RemotePluginSession session = _sessionRegistry.getSessionByToken(sessionToken);
         if (session == null) {
            _log.warn("Invalid session token passed.");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                     .body("Cannot authorize the operation.");
         }

         // Only a hash of the parent client id is logged, never the raw id.
         _log.info(String.format("Plugin %s requested a SAML HoK token for client ID %s.",
            session.getPluginInstanceId(),
            SessionUtil.getHashedClientId(session.getParentId())));
         RemotePluginInstance instance =
            _pluginRegistry.getRemotePluginInstanceByRef(session.getPluginInstanceId());

         // The IllegalStateException thrown here is caught by the outermost catch and becomes a
         // 500.
         if (instance == null) {
            throw new IllegalStateException("Unrecognized plugin instance " + session.getPluginInstanceId());
         }

         try {
            // Null means the caller chose no hook, and buildHookEndpoint then applies its fallback
            // rules.
            RemotePluginServerUrl selectedHookUrl = null;
            if (headerSelectedHook != null) {
               try {
                  selectedHookUrl = new RemotePluginServerUrl(headerSelectedHook);
               } catch (MalformedRemotePluginServerUrlException ex) {
                  _log.error("Cannot build a remote plugin server URL from " + headerSelectedHook, ex);
                  // A header that cannot be parsed gives a 400 with INVALID_HOOK_HEADER_MSG before
                  // any registry lookup.
                  return ResponseEntity.badRequest().body(INVALID_HOOK_HEADER_MSG);
               }
            }

            // The first attempt passes false, so any cached supervisor cluster certificate is
            // reused.
            SsoHookEndpoint hookEndpoint = buildHookEndpoint(instance, selectedHookUrl, false);

            if (hookEndpoint == null) {
               // the buildHookEndpoint logs the error
               return ResponseEntity.badRequest().body("Cannot authorize the operation.");
            }

            _log.info(String.format("Pushing SAML token for %s to %s.", session.getPluginInstanceId(), hookEndpoint));

            try {
               return pushSamlToken(domain, session, hookEndpoint, sessionToken, requestId);
            } catch (RestClientException | URISyntaxException ex) {
               // Only a RestClientException whose cause is an SSL handshake failure leads to a
               // retry. A URISyntaxException never does, because isSslHandshakeException checks
               // the exception type first.
               if (isSslHandshakeException(ex)) {
                  _log.warn("Invalid SSL certificate detected. Will invalidate" +
                     "the cached certificate record and try again.", ex);

                  // Rebuilding with true invalidates the cached certificate before looking it up
                  // again, but only for a supervisor-cluster hook that has no registered
                  // certificate. For other hooks the same endpoint data comes back. A failure
                  // during the retry is not retried again; it reaches the catch below and becomes
                  // a 502.
                  SsoHookEndpoint hookEndpointToRetryWith = buildHookEndpoint(instance, selectedHookUrl, true);

                  if (hookEndpointToRetryWith == null) {
                     // the buildHookEndpoint logs the error
                     return ResponseEntity.badRequest().body("Cannot authorize the operation.");
                  }

                  _log.info(String.format("Pushing SAML token for %s to %s.", session.getPluginInstanceId(), hookEndpoint));

                  return pushSamlToken(domain, session, hookEndpointToRetryWith, sessionToken, requestId);
               } else {
                  _log.warn(
                     String.format(
                        "Error pushing SAML token to web hook %s of plugin %s.",
                        hookEndpoint,
                        session.getPluginInstanceId()
                     ),
                     ex
                  );
                  // The remote error detail stays in the log, and the caller only receives a
                  // generic 502 body.
                  return ResponseEntity.status(HttpStatus.BAD_GATEWAY).
                     body(
                        "Could not complete operation to the remote destination. Check server logs for details."
                     );
               }
            }
         } catch (RuntimeException | URISyntaxException ex) {
            // Reached for runtime errors while parsing or choosing the endpoint, and for any
            // failure of the single retry, including a second RestClientException.
            _log.warn(
               String.format(
                  "Error pushing SAML token to web hook of plugin %s.",
                  session.getPluginInstanceId()
               ),
               ex
            );
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).
               body(
                  "Could not complete operation to the remote destination. Check server logs for details."
               );
         }
      } catch (RuntimeException ex) {
         // Reached for failures in session or instance lookup, including the unknown-instance
         // IllegalStateException.
         _log.error("Unexpected exception.", ex);

         return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .body("Internal error. Check server logs for details.");
      }
   }

   /**
    * Only the immediate cause of the exception is handed to PluginServiceUtil for the SSL check.
    */
   private boolean isSslHandshakeException(final Exception ex) {
      return ex instanceof RestClientException && PluginServiceUtil.isSslHandshakeException(ex.getCause());
   }

   /**
    * Returns 401 when no token is stored for the session's client, 204 when the hook answers with
    * any 2xx status, and 502 for any other status the RestTemplate returns.
    */
   private ResponseEntity<String> pushSamlToken(final SsoDomain domain,
                                                final RemotePluginSession session,
                                                final SsoHookEndpoint hookEndpoint,
                                                final PluginSessionToken sessionToken,
                                                final String requestId)
      throws IOException, URISyntaxException {
      // Retrieve the stored SAML token for the sessions client ID
      // Invoke the endpoint to which the token needs to be sent passing the token
      // Report the outcome of the call

      SamlTokenEx ssoTokenEx = _authSessionHelper.getSsoTokenEx(domain, session.getParentId());
      // Tokens are looked up per SSO domain and per parent client id, so a session from another
      // client cannot reach this token.
      if (ssoTokenEx == null) {
         _log.warn("No SAML token stored for user with clientId " + SessionUtil.getHashedClientId(session.getParentId()));
         return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
            .body("Cannot authorize the operation.");
      }

      // A new RestTemplate is built for every push from the endpoint's thumbprint and certificate,
      // and either of these may be null.
      RestTemplate rest = _pluginRestTemplateProvider.create(
         hookEndpoint.thumbprint(),
         hookEndpoint.certificate()
      );


      // The serialized plugin session token is sent in the body next to the encoded SAML token and
      // the optional request id.
      HttpEntity<String> request = createPushRequest(
         sessionToken.serialize(),
         ssoTokenEx,
         hookEndpoint.url(),
         requestId
      );

      // The same URL string is used to sign the request (parsed into a URI in createPushRequest)
      // and to post it, so the signature covers the address actually called.
      ResponseEntity<String> response = rest.postForEntity(
         hookEndpoint.url(),
         request,
         String.class
      );

      // Any 2xx from the hook becomes 204 No Content, and the hook's response body is discarded.
      if (response.getStatusCode().is2xxSuccessful()) {
         _log.info("SAML token pushed successfully.");
         return ResponseEntity.noContent().build();
      } else {
         // The hook's status and body appear only in the log, not in the response to the caller.
         String message =
            String.format(
               "Could not push SAML token for plugin %s. " +
                  "The server responded with non-2xx code: \"%d %s\".",
               session.getPluginInstanceId(),
               response.getStatusCode().value(),
               response.getBody());
         _log.warn(message);
         return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
            .body("Received a non-2xx response from the web hook.");
      }
   }

   /**
    * Public constructor for the framework. It uses the AuthSessionHelper singleton, while the
    * package-private overload below accepts an explicit helper.
    */
   public SsoTokenController(final RemotePluginSessionManager sessionRegistry,
                             final RemotePluginRegistry pluginRegistry,
                             final PluginRestTemplateProvider pluginRestTemplateProvider,
                             final PluginManifestConfigurationManager pluginManifestConfigurationManager,
                             final SsoServiceLocator ssoServiceLocator,
                             final SamlHokRestSignatureCalculator signatureCalculator,
                             final SupervisorClusterCertificateLookup svClusterCertLookup) {
      this(
         sessionRegistry,
         pluginRegistry,
         pluginRestTemplateProvider,
         pluginManifestConfigurationManager,
         ssoServiceLocator,
         signatureCalculator,
         svClusterCertLookup,
         AuthSessionHelper.getInstance()
         );
   }

   /**
    * Every dependency must be non-null, and Validate.notNull throws IllegalArgumentException
    * otherwise.
    */
   SsoTokenController(final RemotePluginSessionManager sessionRegistry,
                      final RemotePluginRegistry pluginRegistry,
                      final PluginRestTemplateProvider pluginRestTemplateProvider,
                      final PluginManifestConfigurationManager pluginManifestConfigurationManager,
                      final SsoServiceLocator ssoServiceLocator,
                      final SamlHokRestSignatureCalculator signatureCalculator,
                      final SupervisorClusterCertificateLookup svClusterCertLookup,
                      final AuthSessionHelper authSessionHelper) {
      Validate.notNull(sessionRegistry);
      Validate.notNull(pluginRegistry);
      Validate.notNull(pluginRestTemplateProvider);
      Validate.notNull(pluginManifestConfigurationManager);
      Validate.notNull(ssoServiceLocator);
      Validate.notNull(signatureCalculator);
      Validate.notNull(svClusterCertLookup);
      Validate.notNull(authSessionHelper);

      _sessionRegistry = sessionRegistry;
      _pluginRegistry = pluginRegistry;
      _pluginRestTemplateProvider = pluginRestTemplateProvider;
      _pluginManifestConfigurationManager = pluginManifestConfigurationManager;
      _ssoServiceLocator = ssoServiceLocator;
      _signatureCalculator = signatureCalculator;
      _svClusterCertLookup = svClusterCertLookup;
      _authSessionHelper = authSessionHelper;
   }

   /**
    * Representation of the input of the POST request that will be issued to the remote
    * plugin server web hook to deliver the SAML HoK token. Note that the token in this
    * DTO is a base64-encoded gzip-ed SAML token XML
    */
   static class SamlHokTokenPushRequest {
      /**
       * Base64 of the gzip-compressed token XML, serialized under the default JSON name token.
       */
      public String token;

      @JsonProperty("vmware_api_session_id")
      public String sessionToken;

      /**
       * With NON_NULL, the request_id key is left out of the JSON entirely when the caller sent no
       * request-id header.
       */
      @JsonProperty("request_id")
      @JsonInclude(JsonInclude.Include.NON_NULL)
      public String requestId;

      /**
       * No-argument constructor, which Jackson needs to instantiate the class when reading JSON.
       */
      public SamlHokTokenPushRequest() {
      }

      public SamlHokTokenPushRequest(
         final String token,
         final String sessionToken,
         final String requestId) {
         this.token = token;
         this.sessionToken = sessionToken;
         this.requestId = requestId;
      }
   }

   /**
    * Immutable push target. The url is required, while the thumbprint and certificate may each be
    * null and are passed as-is to the RestTemplate provider.
    */
   private static class SsoHookEndpoint {
      private final String _url;
      private final String _thumbprint;
      private final String _certificate;

      public String url() {
         return _url;
      }

      public String thumbprint() {
         return _thumbprint;
      }

      public String certificate() {
         return _certificate;
      }

      @Override
      public String toString() {
         // This text is what the push log messages print for an endpoint.
         return _url + "; thumbprint=" + _thumbprint + "; certificate=" + _certificate;
      }

      public SsoHookEndpoint(
         final String url,
         final String thumbprint,
         final String certificate) {

         // Only the url is checked; the thumbprint and certificate are accepted as null.
         Validate.notNull(url);
         _url = url;
         _thumbprint = thumbprint;
         _certificate = certificate;
      }
   }

   // -------------------------------------------------------------------------
   // Implementation
   // -------------------------------------------------------------------------

   private final Log
      _log = LogFactory.getLog(SsoTokenController.class);

   private final RemotePluginSessionManager _sessionRegistry;
   private final RemotePluginRegistry _pluginRegistry;
   private final PluginRestTemplateProvider _pluginRestTemplateProvider;
   private final PluginManifestConfigurationManager _pluginManifestConfigurationManager;
   private final SsoServiceLocator _ssoServiceLocator;
   private final SamlHokRestSignatureCalculator _signatureCalculator;
   private final SupervisorClusterCertificateLookup _svClusterCertLookup;
   private final AuthSessionHelper _authSessionHelper;

   /**
    * Package-level constant holding the 400 body for a malformed web-hook header.
    */
   static final String INVALID_HOOK_HEADER_MSG =
      "The passed vmware-api-web-hook-url is not a valid remote plugin server URL.";

   /**
    * Parses the URI first, so a malformed URL fails with URISyntaxException before any encoding
    * work. The signature is computed over the exact JSON string that is sent, so the body must not
    * be re-serialized or altered after signing.
    */
   private HttpEntity<String> createPushRequest(
      final String sessionId,
      final SamlTokenEx tokenEx,
      final String requestUri,
      final String requestId) throws IOException, URISyntaxException {
      URI uri = new URI(requestUri);
      String
         encodedToken = encodeToken(tokenEx.getToken());
      SamlHokTokenPushRequest body =
         new SamlHokTokenPushRequest(encodedToken, sessionId, requestId);
      // A fresh ObjectMapper with default settings serializes the DTO, applying the JsonProperty
      // and JsonInclude annotations.
      ObjectMapper mapper = new ObjectMapper();
      String jsonBody = mapper.writeValueAsString(body);
      // Signing uses the SAML token and its private key. An absent key is passed to sign as null,
      // and a present key is cast to PrivateKey.
      HttpHeaders headers =
         _signatureCalculator.sign(
            Request.Method.POST,
            uri,
            jsonBody,
            tokenEx.getToken(),
            (PrivateKey) tokenEx.getPrivateKey().orElse(null));
      // The content type is set on the headers that sign returns, after signing has finished.
      headers.setContentType(MediaType.APPLICATION_JSON);
      // only header names are logged, the signed values carry token material
      _log.debug(headers.keySet());
      return new HttpEntity<>(jsonBody, headers);
   }

   private String encodeToken(final SamlToken ssoToken) throws IOException {
      // getBytes uses the platform default charset to turn the XML into bytes.
      byte[] tokenBytes = ssoToken.toXml().getBytes();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(tokenBytes.length);
      // Try-with-resources closes the gzip stream, which writes the gzip trailer. The buffer must
      // be read only after that close, or the compressed data would be incomplete.
      try (GZIPOutputStream compressorStream = new GZIPOutputStream(outputStream)) {
         compressorStream.write(tokenBytes);
      }
      // The single-argument encodeBase64 produces unchunked output without line breaks, so the
      // result is one ASCII string.
      return new String(Base64.encodeBase64(outputStream.toByteArray()));
   }

   private SsoHookEndpoint buildHookEndpoint(
      final RemotePluginInstance pluginInstance,
      final RemotePluginServerUrl headerSelectedHookUrl,
      final boolean refreshCertificate) {
      // The registry groups plugin servers by VC and then by VC object.
      Map<VcInfo, Map<VcObjectInfo, Set<RemotePluginServerInfo>>> serversHierarchy =
         _pluginRegistry.getPluginServersPerVc(pluginInstance);

      // The object level is merged away, leaving one set of servers per VC.
      Map<VcInfo, Set<RemotePluginServerInfo>> serversPerVc =
         flattenVcObjectPluginServers(serversHierarchy);

      // Each server is paired with its VC, because a supervisor certificate lookup needs the VC
      // guid.
      List<Pair<VcInfo, RemotePluginServerInfo>> allServer =
         flattenVcPluginServerPairs(serversPerVc);

      // Keeps only servers whose type marks them as SAML push hooks.
      List<Pair<VcInfo, RemotePluginServerInfo>> hooks =
         extractHookServerEndpoints(allServer);

      if (headerSelectedHookUrl != null) {
         _log.info(
            "SAML web hook '" + headerSelectedHookUrl + "' selected in incoming request to " +
               pluginInstance + ". Testing web hook whitelist configured in ExtensionManager.");

         // A header-selected hook with no registered hooks does not fall back to the manifest URL.
         if (hooks.isEmpty()) {
            _log.error("SAML web hook '" + headerSelectedHookUrl + "' selected in " +
               "incoming request to " + pluginInstance +
               " but no web hook whitelist configured in ExtensionManager.");

            return null;
         }

         for (Pair<VcInfo, RemotePluginServerInfo> hook : hooks) {

            VcInfo vc = hook.getKey();
            RemotePluginServerInfo server = hook.getValue();

            _log.info(
               "Testing SAML push hook " + server.url +
                  "  for plugin " + pluginInstance);

            // Matching uses RemotePluginServerUrl equality, and the first match in list order
            // wins.
            if (headerSelectedHookUrl.equals(server.url)) {
               _log.info(
                  "Found web hook match for request to " + pluginInstance);

               String cert = server.certificate;
               // The supervisor cluster lookup runs only when no certificate is registered and the
               // type carries a qualifier after the colon. For example, a type of prefix:abc
               // yields the qualifier abc, which is used as the cluster id.
               if (cert == null &&
                     server.serverType.
                        startsWith("vsphere-ui-saml-push-hook:")) {

                  String qualifier =
                     server.serverType.substring(
                        "vsphere-ui-saml-push-hook:".length());

                  cert = retrieveCertForSupervisorCluster(vc.guid, qualifier, refreshCertificate);
               }

               return new SsoHookEndpoint(
                  server.url.toString(),
                  server.thumbprint,
                  cert);
            }
         }

         _log.error(
            String.format("SAML web hook selected in incoming request to %s but no " +
               "matching Extension.server entry found in ExtensionManager.", pluginInstance));

         return null;
      } else if (hooks.size() > 1) {
         _log.error("Multiple web-hooks detected in ExtensionManager for " +
            pluginInstance + " but no web-hook selected in the request.");

         return null;
      } else if (hooks.size() == 1) {
         // The single-hook path uses the registered certificate directly and never does the
         // supervisor lookup, so refreshCertificate has no effect here.
         RemotePluginServerInfo server = hooks.get(0).getValue();

         _log.info(
            "No web hook selected in incoming request, " +
               "defaulting to the first discvovered one: " + server.url);

         return new SsoHookEndpoint(
            server.url.toString(),
            server.thumbprint,
            server.certificate
         );
      } else {
         // No hook servers are registered, so the manifest server's base URL and the manifest's
         // hook path are used instead.
         RemotePluginServerInfo manifestServer =
            pluginInstance.getPluginManifestServerInfo();

         String basePluginUrl = manifestServer.url.getBasePluginUrl();
         String hookPath = _pluginManifestConfigurationManager
            .samlHokTokenPushHook(pluginInstance.getPackageRef());

         // A manifest without a SAML push hook path means there is nowhere to push, so the method
         // returns null.
         if (hookPath == null) {
            _log.error("Cannot do a SAML token push for " + pluginInstance +
               ". Plugin server URL hook not configured in plugin manifest.");

            return null;
         }

         // The path is joined to the base URL with a single slash, and neither side is trimmed.
         String ssoHookEndpointUrl = basePluginUrl + '/' + hookPath;

         return new SsoHookEndpoint(
            ssoHookEndpointUrl,
            manifestServer.thumbprint,
            manifestServer.certificate);
      }
   }

   /**
    * Produces, for each VC, the union of the server sets of all its objects. A server listed under
    * several objects of the same VC collapses to one entry by equality, and VC keys stay unique
    * because they come from a map.
    */
   private static Map<VcInfo, Set<RemotePluginServerInfo>>
   flattenVcObjectPluginServers(
      final Map<VcInfo, Map<VcObjectInfo, Set<RemotePluginServerInfo>>> serversPerVc) {
      return
         serversPerVc.entrySet().stream()
            .collect(Collectors.toMap(
               Map.Entry::getKey,
               e -> e
                  .getValue()
                  .values()
                  .stream()
                  .flatMap(Collection::stream)
                  .collect(Collectors.toSet())));
   }

   private static List<Pair<VcInfo, RemotePluginServerInfo>>
   flattenVcPluginServerPairs(
      final Map<VcInfo, Set<RemotePluginServerInfo>> serversPerVc) {

      // The order of the resulting list follows map and HashSet iteration, so it is not fixed.
      // This matters only if two hooks share the same URL.
      return serversPerVc.entrySet().stream()
         .flatMap(e ->
            e.getValue().stream()
               .map(s -> new ImmutablePair<VcInfo, RemotePluginServerInfo>(e.getKey(), s)))
         .collect(Collectors.toList());
   }

   private static List<Pair<VcInfo, RemotePluginServerInfo>>
   extractHookServerEndpoints(
      final List<Pair<VcInfo, RemotePluginServerInfo>> servers) {

      return servers.stream()
         .filter(s -> isSamlHookServer(s.getValue().serverType))
         .collect(Collectors.toList());
   }

   /**
    * Accepts the bare hook type or the type followed by a colon and a qualifier. A null type, or
    * the prefix followed by any other character, is rejected.
    */
   private static boolean isSamlHookServer(final String serverType) {
      return
         serverType != null &&
            ("vsphere-ui-saml-push-hook".equals(serverType) ||
               serverType.startsWith("vsphere-ui-saml-push-hook:"));
   }


   /**
    * When refresh is requested, the cached certificate for this VC and cluster is invalidated
    * before the lookup, so the retry fetches it again.
    */
   private String retrieveCertForSupervisorCluster(
      final String vcGuid,
      final String candidateClusterId,
      final boolean refreshCertificate) {
      if (refreshCertificate) {
         _log.info("Will invalidate the WCP cluster certificate for object " +
            candidateClusterId + ".");

         _svClusterCertLookup.invalidateCachedCertificate(vcGuid, candidateClusterId);
      }

      String cert =
         _svClusterCertLookup.retrieveCertificate(vcGuid, candidateClusterId);

      _log.info("Certificate for object with ID " + candidateClusterId + ": " + cert);

      return cert;
   }
}

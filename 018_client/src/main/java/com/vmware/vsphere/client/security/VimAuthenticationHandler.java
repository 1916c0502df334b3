/*
 * Authenticates a web-client login against one or more vCenter Server instances and keeps the
 * resulting connections in the HTTP session. authenticate builds a LoginSpec from the request's
 * form parameters and SSO state, then either logs in to the single server the form names or runs
 * one task per server from the VcSource on a shared thread pool. Each path goes through
 * connectAndLoginToVcServer, which registers a LinkedVcGroup in the session's registry, runs the
 * optional compatibility checks, logs in and may register a client proxy endpoint. A multi-server
 * failure becomes an error code on a ServerInfoEx in the session's SERVER_INFO list, while a
 * single-server failure is rethrown as a DefaultAuthenticationException; concurrent tasks share
 * the registry, guarded by its monitor, and that list, guarded by this handler's monitor.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.SSPIChallenge;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.security.AuthenticationHandler;
import com.vmware.vise.security.DefaultAuthenticationException;
import com.vmware.vise.security.WebAuthenticationDetails;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.SSPIException;
import com.vmware.vise.vim.commons.vcservice.ServiceDirectory;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.common.util.VcProxyServiceUtil;
import com.vmware.vsphere.client.usersession.ServerInfoEx;

import java.net.URL;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

/**
 * AuthenticationHandler implementation over VIM SDK
 */
public class VimAuthenticationHandler implements AuthenticationHandler {
   /**
    * Request parameter names read by createLoginSpec; a non-empty service URL is what switches a
    * login into single-server mode.
    */
   public static final String SECURITY_FORM_SERVICE_URL_KEY = "j_serviceUrl";
   public static final String SECURITY_FORM_SERVICE_GUID_KEY = "j_serviceGuid";
   public static final String SECURITY_FORM_THUMBPRINT_KEY = "j_thumbprint";
   public static final String SECURITY_FORM_SSPI_TOKEN_KEY = "j_base64SspiToken";
   public static final String SECURITY_FORM_HOST_CLIENT = "j_hostClient";
   /**
    * Error codes placed in the DefaultAuthenticationException by throwAuthException; the ones
    * ending in "=" get a value appended, such as a thumbprint, a base64 challenge token or a
    * localized fault message.
    */
   public static final String CONNECTION_ERROR = "connectionError";
   public static final String PERMISSION_ERROR = "permissionError";
   public static final String CERTIFICATE_ERROR = "certificateError=";
   public static final String SSPI_CHALLENGE_ERROR = "sspiChallenge=";
   public static final String VIM_FAULT = "vimFault=";

   /**
    * Server namespace that getProxyEndpointHostAndPort looks for among the proxy service
    * endpoints.
    */
   private final static String VSPHERE_CLIENT_CONTEXT_PATH = "/vsphere-client";

   /**
    * Marker returned by getProxyEndpointHostAndPort when the matching redirect has an empty host
    * name; updateProxyEndpoint then skips registering a proxy.
    */
   private final static String VCVA_TYPE = "vcva";

   private static final Log _logger = LogFactory
         .getLog(VimAuthenticationHandler.class);

   /**
    * Process-wide count, incremented by every setupSessionData call and decremented by every
    * logout that finds a registry; only used for log messages.
    */
   private final AtomicLong _authenticatedVIMSessions = new AtomicLong(0);

   private final SsoService _ssoService;
   private final ServiceDirectory _serviceDirectory;
   private final VcSource _vcSource;
   /**
    * Shared with VcServiceImpl, so per-server login tasks from all sessions compete for the same
    * pool threads.
    */
   private static final ExecutorService _threadPool = VcServiceImpl.threadPool;

   /**
    * Volatile because the setters may run on another thread than the login tasks;
    * connectAndLoginToVcServer reads each checker once into a local so the null check and the call
    * see the same instance.
    */
   private volatile VcCompatibilityChecker _vcCompatibilityChecker;
   private volatile EsxCompatibilityChecker _esxCompatibilityChecker;

   /**
    * File name handed to the VcDirectory that records servers newer than 5.0.0 after their proxy
    * endpoint step.
    */
   private static final String MN_NEXT_VC_DIRECTORY_FILE_NAME = "MNNextVcDirectory";

   /**
    * MNext vCenter Server directory.
    */
   private final VcDirectory _mnNextVcDirectory =
         new VcDirectory(MN_NEXT_VC_DIRECTORY_FILE_NAME);

   /**
    * Instantiates the VimAuthenticationHandler.
    *
    * @param ssoService
    *           The SSO service.
    * @param vcSource
    *           The source of the vCenter Servers to connect to.
    * @param serviceDirectory
    *           The service directory instance.
    */
   public VimAuthenticationHandler(SsoService ssoService,
         VcSource vcSource, ServiceDirectory serviceDirectory) {
      // No null checks here; _ssoService is dereferenced on every login in createLoginSpec and
      // _vcSource on every multi-server login.
      _ssoService = ssoService;
      _vcSource = vcSource;
      _serviceDirectory = serviceDirectory;
   }

   /**
    * Returns the VC compatibility checker.
    *
    * @return the VC compatibility checker.
    */
   public VcCompatibilityChecker getVcCompatibilityChecker() {
      // May be null, in which case no vCenter Server compatibility check runs.
      return _vcCompatibilityChecker;
   }

   /**
    * Sets the instance of the VC compatibility checker for a version check.
    *
    * @param vcChecker
    *           the compatibility checker.
    */
   public void setVcCompatibilityChecker(VcCompatibilityChecker vcChecker) {
      // Takes effect for logins that start after the write, because each login reads the field
      // once.
      _vcCompatibilityChecker = vcChecker;
   }

   /**
    * Returns the ESX host compatibility checker.
    *
    * @return the host compatibility checker.
    */
   public EsxCompatibilityChecker getEsxCompatibilityChecker() {
      // May be null, in which case no host compatibility check runs.
      return _esxCompatibilityChecker;
   }

   /**
    * Sets the instance of the ESX host compatibility checker for a version
    * check.
    *
    * @param esxChecker
    *           The host compatibility checker.
    */
   public void setEsxCompatibilityChecker(EsxCompatibilityChecker esxChecker) {
      // Only consulted when the per-server spec has isHostClient set.
      _esxCompatibilityChecker = esxChecker;
   }

   @Override
   public void authenticate(final Authentication auth) throws Exception {
      // Assumes the Authentication details are WebAuthenticationDetails; any other type fails with
      // a ClassCastException in getRequest.
      HttpSession session = getSession(auth);
      HttpServletRequest request = getRequest(auth);

      if (_logger.isInfoEnabled()) {
         String hashedSessionId = SessionUtil.getHashedSessionId(session);
         _logger.info("Logging in to LinkedVcGroupRegistry for session " + hashedSessionId);
      }

      // The spec is final so the anonymous tasks below can capture it; they all share this one
      // instance, and connectAndLoginToVcServer builds a per-server copy from it.
      final LoginSpec loginSpec = createLoginSpec(auth);
      final LinkedVcGroupRegistry registry = VimSessionUtil
            .getLinkedVcGroupRegistry(session);

      // Single-server login runs on the calling thread, so a failure propagates out of
      // authenticate as a DefaultAuthenticationException and setupSessionData is not reached.
      if (isSingleServerLogin(loginSpec)) {
         authenticateToSingleServer(loginSpec, request, registry);
         setupSessionData(session, registry);

         return;
      }

      // Multi-server path: every server the VcSource reports gets its own task, and duplicates are
      // filtered inside the tasks by service GUID.
      List <ServerInfoEx>vcServers = _vcSource.getVcs();

      if (_logger.isDebugEnabled()) {
         String hashedSessionId = SessionUtil.getHashedSessionId(session);
         _logger.debug(String.format("Connecting to %s vcs - %s",
               vcServers.size(), hashedSessionId));
      }

      List <Runnable>tasks = new ArrayList<Runnable>(
            vcServers.size());

      // Each task captures its own ServerInfoEx; request and registry are shared by all tasks,
      // which is why registry updates are synchronized.
      for (final ServerInfoEx sInfo : vcServers) {
         tasks.add(new Runnable() {
            public void run() {
               connectAndLoginToVcServer(sInfo, loginSpec, request, registry);
            }
         });
      }

      try {
         // With zero servers no task is submitted, and the session is still set up with whatever
         // the registry holds.
         if (tasks != null && tasks.size() > 0) {
            // Exceptions from individual logins do not reach here in the multi-server case,
            // because connectAndLoginToVcServer catches them and records an error code instead.
            ExecutorUtil.executeTasks(tasks, _threadPool);
            tasks = null;
         }

         if (_logger.isInfoEnabled()) {
            String hashedSessionId = SessionUtil.getHashedSessionId(session);
            _logger.info("LinkedVcGroupRegistry login complete " + hashedSessionId);
         }

         // Only read for the debug count; an InterruptedException from the task run skips this and
         // is logged, after which setupSessionData still runs.
         LinkedVcGroup[] linkedVcGroups
               = registry.getUtils().getStartupLinkedVcGroups();
         if (_logger.isDebugEnabled()) {
            String hashedSessionId = SessionUtil.getHashedSessionId(session);
            _logger.debug(linkedVcGroups.length
                  + " linked vc group(s) found in the session " + hashedSessionId);
         }
      } catch (InterruptedException e) {
         String hashedSessionId = SessionUtil.getHashedSessionId(session);
         _logger.error("Error during LinkedVcGroupRegistry login " + hashedSessionId, e);
      }

      // Reached on success and after an interruption alike, so the authenticated-session counter
      // is bumped in both cases.
      setupSessionData(session, registry);
   }

   @Override
   public void logout(HttpSession session) {

      if (_logger.isInfoEnabled()) {
         String hashedSessionId = SessionUtil.getHashedSessionId(session);
         String hashedClientId = SessionUtil.getHashedClientId(session);

         _logger.info("Logging out for session " + hashedSessionId
               + " (clientId " + hashedClientId + ")");
      }

      // The registry and USER_NAME are removed before the groups are logged out, so the session no
      // longer exposes them even if a group logout fails.
      LinkedVcGroupRegistry registry = VimSessionUtil
            .removeLinkedVcGroupRegistry(session);
      VimSessionUtil.removeData("USER_NAME", session);

      // A session that never completed authentication has no registry; the counter is not
      // decremented in that case.
      if (registry == null) {
         _logger.warn("linked vc group registry is null");
         return;
      }

      LinkedVcGroup[] linkedVcGroups = registry.getLinkedVcGroups();
      if (linkedVcGroups != null) {
         for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
            // Each group is logged out on its own so that one failure does not stop the rest.
            try {
               linkedVcGroup.logout();
            } catch (Exception e) {
               _logger.warn("Ignoring exception upon logout: ", e);
            }
         }
      }

      // Pairs with the increment in setupSessionData.
      _logger.info(_authenticatedVIMSessions.decrementAndGet() +
            " authenticated VIM session(s).");
   }

   @Override
   public void successfulAuthentication(HttpServletRequest request,
         HttpServletResponse response, Authentication auth) {
      // Gives the concrete registry a reference to the session once authentication has succeeded;
      // other registry implementations are left untouched.
      HttpSession session = request.getSession();
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry(session);

      if (registry instanceof LinkedVcGroupRegistryImpl) {
         LinkedVcGroupRegistryImpl registryImpl = (LinkedVcGroupRegistryImpl)registry;
         registryImpl.setHttpSession(session);
      }
   }

   /**
    * Casts the details without a check; getSession and createLoginSpec depend on this.
    */
   private HttpServletRequest getRequest(Authentication auth) {
      WebAuthenticationDetails details
            = (WebAuthenticationDetails) auth.getDetails();

      return details.getRequest();
   }

   private HttpSession getSession(Authentication auth) {
      return getRequest(auth).getSession();
   }

   /**
    * Collects user name, password, SSPI token, clone-session ticket and host-client flag from the
    * form, the locale from the request, the SSO token from the session and the holder-of-key
    * private key from the SSO service.
    */
   private LoginSpec createLoginSpec(Authentication auth) {
      String userName = (String) auth.getPrincipal();
      String password = (String) auth.getCredentials();
      WebAuthenticationDetails webAuthDetails
            = (WebAuthenticationDetails) auth.getDetails();
      HttpServletRequest request = webAuthDetails.getRequest();
      HttpSession session = request.getSession();
      String locale = ResourceUtil.getLocale(request).toString();
      String serviceUrl = webAuthDetails.getParameter(SECURITY_FORM_SERVICE_URL_KEY);
      String base64SspiToken = webAuthDetails.getParameter(SECURITY_FORM_SSPI_TOKEN_KEY);
      String sessionTicket = webAuthDetails.getParameter("sessionTicket");
      // Boolean.parseBoolean treats a missing parameter as false, so the default is a vCenter
      // Server login.
      boolean isHostClient = Boolean.parseBoolean(
            webAuthDetails.getParameter(SECURITY_FORM_HOST_CLIENT));

      // Example: a form with j_serviceUrl set to a server URL gives single-server login; an empty
      // or missing value gives multi-server login over the VcSource list.
      boolean isSingleServerLogin = !StringUtil.isNullOrEmpty(serviceUrl);
      SamlToken ssoToken = VimSessionUtil.getSsoToken(session);
      PrivateKey privateKey = _ssoService.getHokPrivateKey();

      LoginSpec loginSpec = new LoginSpec();
      loginSpec.userName = userName;
      loginSpec.password = password;
      loginSpec.base64SspiToken = base64SspiToken;
      loginSpec.locale = locale;
      loginSpec.privateKey = privateKey;
      loginSpec.token = ssoToken;
      loginSpec.cloneSessionTicket = sessionTicket;
      loginSpec.isSingleServerLogin = isSingleServerLogin;
      loginSpec.isHostClient = isHostClient;

      // Host-client logins are given no service directory.
      if (!isHostClient) {
         loginSpec.serviceDirectory = _serviceDirectory;
      }

      // Service URL, GUID and thumbprint are only copied in single-server mode; in multi-server
      // mode they come from each ServerInfoEx later.
      if (isSingleServerLogin(loginSpec)) {
         loginSpec.serviceUrl = serviceUrl;
         loginSpec.serviceGuid =
               webAuthDetails.getParameter(SECURITY_FORM_SERVICE_GUID_KEY);
         loginSpec.thumbprint =
               webAuthDetails.getParameter(SECURITY_FORM_THUMBPRINT_KEY);
      }

      return loginSpec;
   }

   /**
    * Builds a ServerInfoEx from the spec's own URL and thumbprint so single-server login can reuse
    * the multi-server connect path.
    */
   private void authenticateToSingleServer(LoginSpec loginSpec,
         HttpServletRequest request, LinkedVcGroupRegistry registry) throws Exception {
      ServerInfoEx serverInfo = new ServerInfoEx();
      serverInfo.serviceUrl = loginSpec.serviceUrl;
      serverInfo.thumbprint = loginSpec.thumbprint;

      connectAndLoginToVcServer(serverInfo, loginSpec, request, registry);
   }

   /**
    * In single-server mode the shared spec is returned as is; otherwise a new spec takes the
    * endpoint details (URL, thumbprint, trust anchor, vmodl version) from the server entry and the
    * login material from the shared spec.
    */
   private LoginSpec createLoginSpec(ServerInfoEx serverInfo, LoginSpec loginSpec) {
      if (isSingleServerLogin(loginSpec)) {
         return loginSpec;
      }

      LoginSpec loginSpecInner = new LoginSpec();
      loginSpecInner.serviceUrl = serverInfo.serviceUrl;
      loginSpecInner.thumbprint = serverInfo.thumbprint;
      loginSpecInner.sslTrustAnchor = serverInfo.sslTrustAnchor;
      loginSpecInner.vmodlVersion = serverInfo.vmodlVersion;
      loginSpecInner.userName = loginSpec.userName;
      loginSpecInner.password = loginSpec.password;
      loginSpecInner.base64SspiToken = loginSpec.base64SspiToken;
      loginSpecInner.token = loginSpec.token;
      loginSpecInner.privateKey = loginSpec.privateKey;
      loginSpecInner.locale = loginSpec.locale;
      loginSpecInner.isSingleServerLogin = loginSpec.isSingleServerLogin;
      loginSpecInner.serviceDirectory = loginSpec.serviceDirectory;

      // Only a localhost URL with no thumbprint is marked to skip thumbprint verification; a
      // remote server with no thumbprint keeps the default.
      if (MixedUtil.isLocalhost(loginSpecInner.serviceUrl)
            && StringUtil.isNullOrEmpty(loginSpecInner.thumbprint)) {
         // A local vCenter Server without a known thumbprint is connected
         // without thumbprint verification.
         _logger.info("Ignoring ssl errors for vCenter server - "
               + loginSpecInner.serviceUrl);
         loginSpecInner.ignoreSslThumbprint = true;
      }

      return loginSpecInner;
   }

   private void connectAndLoginToVcServer(ServerInfoEx serverInfo,
         LoginSpec loginSpec, HttpServletRequest request,
         LinkedVcGroupRegistry registry) {
      // The session is taken from the shared request; addServerInfoToSession uses it to record
      // failures.
      HttpSession session = request.getSession();
      LinkedVcGroup linkedVcGroup = null;
      // Separates failures before login() (construction, duplicate check, compatibility checks)
      // from failures during or after it; the catch below uses this to decide whether to record an
      // error entry.
      boolean loginAttempted = false;
      LoginSpec spec = createLoginSpec(serverInfo, loginSpec);

      try {
         // If this constructor throws, linkedVcGroup stays null and the catch falls back to the
         // "connectError" code.
         linkedVcGroup = new LinkedVcGroupImpl(spec);

         // The duplicate check and the startup group registration are done
         // under the registry lock, as servers are processed concurrently.
         synchronized (registry) {
            // On a duplicate the method returns without checks or login and adds nothing to the
            // registry or the session's error list.
            if (isServerAlreadyProcessed(loginSpec, linkedVcGroup, registry)) {
               if (_logger.isDebugEnabled()) {
                  String hashedSessionId = SessionUtil.getHashedSessionId(session);
                  _logger.debug(String.format("VC %s is already processed, "
                        + "so filtering it - %s", spec.serviceUrl,
                        hashedSessionId));
               }

               return;
            }

            // The group is registered before login, so on later failures the catch removes it
            // again for the error kinds it handles that way.
            registry.getUtils().addStartupLinkedVcGroup(linkedVcGroup);
         }

         VcCompatibilityChecker vcChecker = _vcCompatibilityChecker;
         // Verify the compatibility of the target VC.
         if (!spec.isHostClient && vcChecker != null) {
            // A failure here is thrown before loginAttempted is set, so it is always recorded in
            // the session's error list.
            vcChecker.verify(linkedVcGroup);
         }

         EsxCompatibilityChecker esxChecker = _esxCompatibilityChecker;
         // Verify minimal supported ESX version.
         if (spec.isHostClient && esxChecker != null) {
            esxChecker.verify(linkedVcGroup);
         }

         // Set just before login() so an exception from login itself counts as an attempted login.
         loginAttempted = true;
         linkedVcGroup.login();

         // Update the proxy endpoint for vCenter Server MN.next.
         VcService startUpVcService = linkedVcGroup.getStartUpVcService();
         Version vcVersion = new Version(
               startUpVcService.getServiceInstanceContent().getAbout().getVersion());

         // The comparison is strict: a version comparing above 5.0.0 triggers the proxy update,
         // while exactly 5.0.0 or lower only logs.
         if (vcVersion.compareTo(new Version("5.0.0")) > 0) {
            updateProxyEndpoint(serverInfo, request, linkedVcGroup);
         } else {
            _logger.info(
                  "Did not update proxy end point due to non MN.next VC.");
         }
      } catch (Exception ex) {
         Exception exception = ex;
         // Unwraps one level of ExecutionException so the type checks below see the underlying
         // fault.
         if (exception instanceof ExecutionException
               && exception.getCause() instanceof Exception) {
            exception = (Exception) exception.getCause();
         }

         // throwAuthException always throws, so in single-server mode nothing below runs.
         if (isSingleServerLogin(loginSpec)) {
            throwAuthException(exception);
         }

         // A NoPermission failure drops the group and adds no error entry, so the server silently
         // does not appear.
         if (exception instanceof NoPermission) {
            // The failed login to vCenter Server because of user without
            // permissions is ok and is not considered an error.
            _logger.info(String.format(
                  "Login to vCenter Server %s failed with NoPermission error for user - %s",
                  spec.serviceUrl, spec.userName));
            registry.removeLinkedVcGroup(linkedVcGroup);
            return;
         }

         _logger.error("Connection failure to vc " + spec.serviceUrl, exception);

         // Pre-login failures, InvalidLogin and SSPIException are recorded; any other exception
         // thrown during or after login() is only logged above.
         if (!loginAttempted ||
               exception instanceof InvalidLogin ||
               exception instanceof SSPIException) {
            String errorCode = "connectError";

            // Order of checks matters: a certificate failure maps to "sslError" and keeps its
            // group registered, while compatibility, credential and SSPI failures also remove the
            // group.
            if (exception instanceof CertificateValidationException) {
               errorCode = "sslError";
            } else if (exception instanceof VcCompatibilityException) {
               registry.removeLinkedVcGroup(linkedVcGroup);
               errorCode = "compatibilityError";
            } else if (exception instanceof InvalidLogin) {
               registry.removeLinkedVcGroup(linkedVcGroup);
               errorCode = "invalidCredentials";
            } else if (exception instanceof SSPIException) {
               registry.removeLinkedVcGroup(linkedVcGroup);
               errorCode = "sspiError";
            } else if (linkedVcGroup != null) {
               VcService startupVcService = linkedVcGroup.getStartUpVcService();

               if (startupVcService != null) {
                  errorCode = startupVcService.getConnectionInfo().getErrorCode();
               }
            }

            // A clone is stored so the error code does not change the ServerInfoEx the VcSource
            // returned.
            ServerInfoEx clonedServerInfo = serverInfo.clone();
            clonedServerInfo.errorCode = errorCode;
            addServerInfoToSession(clonedServerInfo, session);
         }
      }
   }

   /**
    * Decides from the login request URL whether this server's proxy should point back at the host
    * the client was loaded from; any exception, including NoPermission, is logged at info level
    * and does not fail the login.
    */
   private void updateProxyEndpoint(ServerInfoEx serverInfo,
         HttpServletRequest request, LinkedVcGroup linkedVcGroup) {
      try {
         String currentLoginUrl = new String(request.getRequestURL());
         URL url = new URL(currentLoginUrl);
         String hostname = url.getHost();
         // java.net.URL returns -1 for a URL without an explicit port, giving "host:-1", which
         // will not match a registered "host:port" endpoint.
         String currentLoginIpOrHost = hostname + ":" + url.getPort();

         VcService startUpVcService = linkedVcGroup.getStartUpVcService();
         ProxyService proxyService = VcProxyServiceUtil.getProxyService(linkedVcGroup);

         String proxyEndpointAddress = getProxyEndpointHostAndPort(proxyService);

         // Example: the login request's host:port is compared with the redirect's host:port; equal
         // values, or a localhost request, leave the proxy and the directory untouched.
         if (MixedUtil.isLocalhost(hostname) ||
               currentLoginIpOrHost.equals(proxyEndpointAddress)) {
            // Do not update proxy endpoint in case the user logs in from
            // localhost. Or if the address from which the client was downloaded
            // is the same as address in the proxy endpoint address.
            _logger.info(
                  "Logging in from localhost or same IP. Will not update proxy.");
         } else {
            // An empty-string endpoint (no matching redirect) is not VCVA_TYPE, so it still gets
            // the client proxy registered.
            if (VCVA_TYPE.equals(proxyEndpointAddress)) {
               // No endpoint is registered for a VCVA.
               _logger.info(String.format(
                     "Proxy endpoint for vCenter Server %1s was not updated as it is a VCVA.",
                     serverInfo.serviceUrl));
            } else {
               // Register the current login URL as the client proxy.
               VcProxyServiceUtil.registerClientProxy(proxyService, currentLoginUrl);
               _logger.info("Updated proxy end point to " + currentLoginIpOrHost);
            }

            // Add the VC to the MN.next vCenter Server directory.
            if (!_mnNextVcDirectory.isServerPreRegistered(
                  startUpVcService.getServiceUrl(), startUpVcService.getServiceGuid())) {
               _mnNextVcDirectory.addVc(
                     startUpVcService.getServiceUrl(), startUpVcService.getServiceGuid(),
                     null, null);
            }
         }
      } catch(Exception ex) {
         if (ex instanceof NoPermission) {
            // The failed login to vCenter Server because of user without
            // permissions is ok and is not considered an error.
            _logger.info("Did not update proxy end point due to lack of permission.");
         } else {
            _logger.info(
                  "Did not update proxy end point due to exception - " + ex.getMessage());
         }
      }
   }

   /**
    * Returns "vcva" for a matching redirect with an empty host name, "host:port" for one with a
    * host, and "" when no endpoint under the client context path is a redirect.
    */
   private String getProxyEndpointHostAndPort(ProxyService proxyService) {
      // The first endpoint whose namespace matches and is a RedirectSpec decides the result;
      // matching endpoints of other types are skipped.
      for (ProxyService.EndpointSpec endpoint : proxyService.getEndpointList()) {
         // Search for the RedirectSpec to distinguish whether the VC is a VCVA.
         if (endpoint.serverNamespace.equals(VSPHERE_CLIENT_CONTEXT_PATH)) {
            if (endpoint instanceof ProxyService.RedirectSpec) {
               ProxyService.RedirectSpec redirectSpec = (ProxyService.RedirectSpec) endpoint;
               if (StringUtil.isNullOrEmpty(redirectSpec.hostName)) {
                  // For VCVA the host name is empty.
                  return VCVA_TYPE;
               } else {
                  return redirectSpec.hostName + ":" +  redirectSpec.port;
               }
            }
         }
      }
      // The empty string means no redirect was found; updateProxyEndpoint then compares against it
      // and registers the proxy.
      return "";
   }

   /**
    * Synchronized on the handler so concurrent login tasks do not race when creating or appending
    * to the session's SERVER_INFO list; the lock is shared by all sessions.
    */
   private synchronized void addServerInfoToSession(ServerInfo serverInfo,
         HttpSession session) {
      @SuppressWarnings("unchecked")
      List <ServerInfo>serverInfos = (List<ServerInfo>) SessionUtil.getData(
            "SERVER_INFO", session);

      // The list is created lazily and stored before the first add, so later callers find and
      // append to the same instance.
      if (serverInfos == null) {
         serverInfos = new ArrayList<ServerInfo>();
         SessionUtil.setData("SERVER_INFO", serverInfos, session);
      }

      serverInfos.add(serverInfo);
   }

   /**
    * Counts the session as authenticated, then, only for a session without a stored user name,
    * saves a new client id, the registry and the user name taken from the first linked group's
    * startup service.
    */
   private void setupSessionData(HttpSession session,
         LinkedVcGroupRegistry linkedVcGroupRegistry) {
      String hashedSessionId = SessionUtil.getHashedSessionId(session);
      _logger.info("Authentication successful for session : " +
            hashedSessionId);
      _logger.info(
            _authenticatedVIMSessions.incrementAndGet() +
            " authenticated VIM session(s).");

      String userName = (String) SessionUtil.getData(
            "USER_NAME", session);

      // A session that already has a user name keeps its existing client id and registry entry;
      // only the counter is changed.
      if (!StringUtil.isNullOrEmpty(userName)) {
         // session for once authenticated user,
         // so it has all data associated with it
         return;
      }

      SessionUtil.generateAndSaveClientId(session);
      SessionUtil.setData(
            "LINKED_VC_GROUP_REGISTRY", linkedVcGroupRegistry,
            session);

      LinkedVcGroup[] linkedVcGroups = linkedVcGroupRegistry.getLinkedVcGroups();
      // With no linked groups no user name is stored, so a later call on the same session goes
      // through this setup again.
      if (linkedVcGroups != null && linkedVcGroups.length >= 1) {
         SessionUtil.setData("USER_NAME",
               linkedVcGroups[0].getStartUpVcService()
                     .getConnectionInfo().getUserSession().userName, session);
      }
   }

   /**
    * Maps the failure to a coded message and always throws; only unrecognized exceptions keep the
    * generic connection code, and only those get a stack trace logged.
    */
   private void throwAuthException(Exception exception) {
      Exception e = exception;
      String errorCode = CONNECTION_ERROR;

      // SSPIChallenge and NoPermission are tested before the broad fault branch, so they keep
      // their own codes even if they also match a later type.
      if (e instanceof SSPIChallenge) {
         SSPIChallenge challenge = ((SSPIChallenge) e);
         errorCode = SSPI_CHALLENGE_ERROR + challenge.getBase64Token();
      } else if (e instanceof NoPermission) {
         errorCode = PERMISSION_ERROR;
      } else if (e instanceof VimFault ||
            e instanceof MethodFault ||
            e instanceof IllegalArgumentException ||
            e instanceof RuntimeFault) {
         // Example: a fault whose localized message is "Invalid argument" yields the code
         // "vimFault=Invalid argument".
         errorCode = VIM_FAULT + e.getLocalizedMessage();
      } else if (e instanceof CertificateValidationException) {
         CertificateValidationException ce = (CertificateValidationException) e;
         errorCode = CERTIFICATE_ERROR + ce.getThumbprint();
      } else {
         _logger.error("Error during authentication", exception);
      }

      // Plain connection errors are logged above with their stack trace, so the short summary is
      // skipped for them.
      if (!errorCode.equals(CONNECTION_ERROR)) {
         // Do not log connection errors.
         _logger.error("Authentication failed - " + errorCode);
      }
      throw new DefaultAuthenticationException(errorCode, null);
   }

   /**
    * Returns true when the new group's startup service GUID equals the GUID of any service in any
    * group already in the registry; single-server login never filters.
    */
   private boolean isServerAlreadyProcessed(final LoginSpec loginSpec,
         LinkedVcGroup linkedVcGroup, LinkedVcGroupRegistry registry) {
      if (isSingleServerLogin(loginSpec)) {
         // The check is only for multiple server login.
         return false;
      }
      String serviceGuid = linkedVcGroup.getStartUpVcService().getServiceGuid();

      // Called under the registry lock by connectAndLoginToVcServer, so concurrent tasks for the
      // same server cannot both pass the check.
      for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
         for (VcService vcService : group.getVcServices()) {
            if (vcService.getServiceGuid().equals(serviceGuid)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The flag is set once in createLoginSpec from a non-empty service URL and carried into
    * per-server specs.
    */
   private boolean isSingleServerLogin(LoginSpec loginSpec) {
      return loginSpec.isSingleServerLogin;
   }
}

/*
 * Authenticates a web login against one or many VC servers and stores the resulting linked VC
 * groups in the session's LinkedVcGroupRegistry. authenticate builds a LoginSpec from the posted
 * form. A non-empty service URL logs into that one server on the calling thread, and any failure
 * becomes a DefaultAuthenticationException. Otherwise it runs connectAndLoginToVcServer for every
 * VC the VcSource reports, in parallel on a shared static pool, and records each per-server
 * failure in the "SERVER_INFO" session list instead of throwing. logout removes the registry and
 * logs out its groups; a shared counter tracks sessions across both.
 */
package com.vmware.vsphere.client.security;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.SSPIChallenge;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.security.authentication.SecondaryAuthenticationHandler;
import com.vmware.vise.security.spring.DefaultAuthenticationException;
import com.vmware.vise.security.spring.WebAuthenticationDetails;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.UnsupportedVersionException;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.concurrent.DiagnosticThreadPoolExecutor;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.ThreadPoolManager;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupFactory;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.SSPIException;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vsphere.client.security.impl.VCAuthorizationUtil;
import com.vmware.vsphere.client.security.internal.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

/**
 * It is responsible for authenticating to one or more VI API services using the provided 
 * user name/password.
 */
public class VimAuthenticationHandler implements SecondaryAuthenticationHandler{
   /**
    * Form parameter names read through WebAuthenticationDetails in createLoginSpec; a non-empty
    * j_serviceUrl value is what selects single-server login.
    */
   private static final String SECURITY_FORM_SERVICE_URL_KEY = "j_serviceUrl";
   private static final String SECURITY_FORM_SERVICE_GUID_KEY = "j_serviceGuid";
   private static final String SECURITY_FORM_THUMBPRINT_KEY = "j_thumbprint";
   private static final String SECURITY_FORM_SSPI_TOKEN_KEY = "j_base64SspiToken";
   private static final String IGNORE_SSL_ERROR = "_ignoreSslError";
   
   /**
    * Messages passed to DefaultAuthenticationException by throwAuthException; the ones ending in
    * "=" get a value appended, such as a thumbprint, an SSPI token or a fault message.
    */
   private static final String CONNECTION_ERROR = "connectionError";
   private static final String PERMISSION_ERROR = "permissionError";
   private static final String CERTIFICATE_ERROR = "certificateError=";
   private static final String SSPI_CHALLENGE_ERROR = "sspiChallenge=";
   private static final String VIM_FAULT = "vimFault=";

   private static final Log _logger = LogFactory.getLog(VimAuthenticationHandler.class);
   
   /**
    * Atomic counter for the number of authenticated VIM sessions
    * that need authenticated associations cleared upon logout.
    */
   private final AtomicLong _authenticatedVIMSessions = new AtomicLong(0);

   private final VcSource _vcSource;
   private final ConfigurationService _configService;
   /**
    * Both flags are read once in the constructor and default to false when the property is absent.
    */
   private final boolean _useUnstableVmodl;
   private final boolean _allowUserWithoutPermissionsLogin;
   private final VcServiceCompatibilityChecker _vcCompatibilityChecker;
   private final SSLConfigurationProvider  _sslConfigurationProvider;
   private final VimAggregationInterceptorProvider _vimInterceptorsProvider;
   private final LinkedVcGroupFactory _lvgFactory;
   private final SidecarUrlService _sidecarUrlService;
   private final VcServiceHelper _vcServiceHelper;
   private final VimSessionHelper _vimSessionHelper;
   private final AuthSessionHelper _authSessionHelper;

   // The configService has to be assigned to the static thread pool executor
   // only once.
   private static final AtomicBoolean _alreadyAssignedConfigServiceToExecutor
      = new AtomicBoolean(false);

   private static final String POOL_NAME = "vim-authentication-pool";
   /**
    * Static, so every handler instance and every session shares one pool and its diagnostics.
    */
   private static final DiagnosticThreadPoolExecutor EXECUTOR;
   static {
      ThreadFactory factory = new WorkerThreadFactory(POOL_NAME);
      // A SynchronousQueue holds no tasks, so each submitted task must be handed directly to a
      // worker thread; the true argument makes waiting hand-offs fair (FIFO).
      BlockingQueue<Runnable> queue = new SynchronousQueue<Runnable>(true);
      EXECUTOR = DiagnosticThreadPoolExecutor
         .builder(POOL_NAME, 0, 100, 1, TimeUnit.MINUTES, queue, factory)
         .queueWaitTimeThreshold(
            Config.THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS,
            TimeUnit.NANOSECONDS)
         .delayedTaskStepSizeForLoggingAdditionalDiagnostics(
            Config.THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE)
         .rejectedTaskStepSizeForLoggingAdditionalDiagnostics(
            Config.THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE)
         .executionTimeThreshold(
            Config.THREAD_POOL_WARN_EXECUTION_TIME_THRESHOLD_NANOS,
            TimeUnit.NANOSECONDS)
         .slowTaskStepSizeForLoggingAdditionalDiagnostics(
            Config.THREAD_POOL_WARN_DIAGNOSTICS_SLOW_TASK_STEP_SIZE)
         .minTimeApartForLoggingAdditionalDiagnostics(
             Config.THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS,
             TimeUnit.NANOSECONDS).build();
      // Registered once per class load, in the same static block that builds the pool.
      ThreadPoolManager.getInstance().register(EXECUTOR);
   }
   
   
   /**
    * Production entry point: delegates to the test constructor with the singleton helper
    * instances.
    */
   public VimAuthenticationHandler(
         ConfigurationService configService,
         VcSource vcSource,
         VcServiceCompatibilityChecker compatibilityChecker,
         SSLConfigurationProvider sslConfigurationProvider,
         VimAggregationInterceptorProvider interceptorsProvider,
         LinkedVcGroupFactory lvgFactory,
         final SidecarUrlService sidecarUrlService) {
      this(configService, vcSource, compatibilityChecker,
         sslConfigurationProvider, interceptorsProvider, lvgFactory,
         sidecarUrlService,
         VcServiceHelper.getInstance(), VimSessionHelper.getInstance(),
         AuthSessionHelper.getInstance());
   }

   /**
    * For testing only. Do NOT use in non-test code.
    */
   @VisibleForTesting
   VimAuthenticationHandler(
         ConfigurationService configService,
         VcSource vcSource,
         VcServiceCompatibilityChecker compatibilityChecker,
         SSLConfigurationProvider sslConfigurationProvider,
         VimAggregationInterceptorProvider interceptorsProvider,
         LinkedVcGroupFactory lvgFactory,
         final SidecarUrlService sidecarUrlService,
         final VcServiceHelper vcServiceHelper,
         final VimSessionHelper vimSessionHelper,
         final AuthSessionHelper authSessionHelper
         ) {
      // Validate.notNull throws NullPointerException, so a missing collaborator fails construction
      // instead of failing later during a login.
      Validate.notNull(configService);
      Validate.notNull(vcSource);
      Validate.notNull(compatibilityChecker);
      Validate.notNull(sslConfigurationProvider);
      Validate.notNull(interceptorsProvider);
      Validate.notNull(lvgFactory);
      Validate.notNull(sidecarUrlService);

      _configService = configService;
      _vcSource = vcSource;
      _vcCompatibilityChecker = compatibilityChecker;
      _sslConfigurationProvider = sslConfigurationProvider;
      _vimInterceptorsProvider = interceptorsProvider;
      _lvgFactory = lvgFactory;
      _sidecarUrlService = sidecarUrlService;
      // Validate.notNull returns its argument, so each helper is checked and assigned in one step.
      _vcServiceHelper = Validate.notNull(vcServiceHelper);
      _vimSessionHelper = Validate.notNull(vimSessionHelper);
      _authSessionHelper = Validate.notNull(authSessionHelper);

      _useUnstableVmodl = PropertyUtil.getBooleanProperty(_configService, "use.unstable.vmodl", false);
      _allowUserWithoutPermissionsLogin =  PropertyUtil.getBooleanProperty(_configService, "allow.user.without.permissions.login", false);

      // getAndSet makes only the first handler ever constructed hand its ConfigurationService to
      // the static pool; later instances keep that first configuration even if they are built with
      // a different one.
      if (!_alreadyAssignedConfigServiceToExecutor.getAndSet(true)) {
         EXECUTOR.useConfigurationService(_configService);
      }
   }

   /** {@inheritDoc} */
   @Override
   public void authenticate(Authentication authentication) {
      // The Authentication details must be WebAuthenticationDetails, otherwise the cast in
      // getRequest throws ClassCastException before any login is tried.
      HttpSession session = getSession(authentication);
      HttpServletRequest request = getRequest(authentication);

      if(_logger.isInfoEnabled()) {
         final String hashedId = SessionUtil.getHashedSessionId(session);
         _logger.info("Logging in to LinkedVcGroupRegistry for session " + hashedId);
      }

      LoginSpec spec = createLoginSpec(authentication);
      LinkedVcGroupRegistry registry = _vimSessionHelper.getLinkedVcGroupRegistry(session);
      // Both prefetch tasks are built up front but only submitted after a login path completes
      // without an exception.
      final PrefetchDataConsentTask prefetchDataConsentTask = new PrefetchDataConsentTask(registry);
      final PrefetchVcNames prefetchVcNamesTask = new PrefetchVcNames(registry);
      
      //single server login
      if (isSingleServerLogin(spec)) {
         // On failure this throws through throwAuthException, so the prefetch tasks and the
         // counter increment below run only when the single login succeeded.
         authenticateToSingleServer(spec, request, registry);
         EXECUTOR.execute(prefetchDataConsentTask);
         EXECUTOR.execute(prefetchVcNamesTask);
         
         final String hashedSessionId = SessionUtil.getHashedSessionId(session);
         _logger.info("Authentication successful for session : " + hashedSessionId);
         _logger.info(_authenticatedVIMSessions.incrementAndGet() + " authenticated VIM session(s).");
         return;
      }

      // Only VCs with service endpoints, plus endpoint-less ones that pass isVc55, are attempted.
      List<ServerInfoEx> serverInfos = getVcsWithEndpoints();
      if (_logger.isDebugEnabled()) {
         String hashedId = SessionUtil.getHashedSessionId(session);
         _logger.debug(String.format("Connecting to %s vcs - %s", serverInfos.size(), hashedId));
      }

      List<Runnable> tasks = new ArrayList<Runnable>(serverInfos.size());
      for (ServerInfoEx sInfo : serverInfos) {
         final ServerInfoEx sInfo_ = sInfo;
         // Each task captures the shared spec, request and registry; toString gives the task a
         // readable name containing the VC URL.
         Runnable r = new Runnable() {
            @Override
            public void run() {
               connectAndLoginToVcServer(sInfo_, spec, request, registry);
            }
            @Override
            public String toString() {
               return "connectAndLoginToVcServer:" + sInfo_.serviceUrl;
            }
         };
         
         tasks.add(r);
      }

      try {
         if (tasks.size() > 0) {
            // Runs all per-VC logins on the pool and waits up to three minutes. Individual login
            // failures do not surface here, because connectAndLoginToVcServer catches them and
            // records error codes in the session.
            ExecutorUtil.executeTasks(tasks, EXECUTOR, 3, TimeUnit.MINUTES);
            tasks = null;
         }
         
         if(_logger.isInfoEnabled()) {
            String hashedId = SessionUtil.getHashedSessionId(session);
            _logger.info("LinkedVcGroupRegistry login complete " + hashedId);
         }

         // Holds only groups whose login finished and that were not filtered out as already
         // registered by another task.
         LinkedVcGroup[] groups = registry.getUtils().getStartupLinkedVcGroups();
         if(_logger.isDebugEnabled()) {
            String hashedId = SessionUtil.getHashedSessionId(session);
            _logger.debug(groups.length + " linked vc group(s) found in the session " + hashedId);
         }

         // With the property set to true, a user with no registered groups is still let in.
         if (!_allowUserWithoutPermissionsLogin) {
            // If no VC's passed the permission validation and no VC's is actually registered
            // this practically means that only servers on which the user has no permissions present.
            if (ArrayUtils.isEmpty(groups)) {
               // In case all VC's failed to login with noPermission error
               // we should fail to login to the client
               if (isUserWithoutPermissionsAttemptToLogin(session)) {
                  // Set an attribute which will be picked up and activate the "noPermission" workflow.
                  SessionUtil.setData("userHasNoPermissionsForAllServers", true, session);

                  // Unlike the other failure messages, which are codes, this one is localized
                  // text.
                  throw new DefaultAuthenticationException(Util.getLocalizedString("error.notHavePermissions"), null);
               }
            }
         }

         // Once a user login to a VC Server, the list of roles assigned to
         // the logged in user is cached. We can now invalidate this cache.
         VCAuthorizationUtil.invalidateRolesCache();

      } catch (InterruptedException e) {
         String hashedId = SessionUtil.getHashedSessionId(session);
         _logger.error("Error during LinkedVcGroupRegistry login " + hashedId, e);
         // Restores the interrupt flag cleared by catching InterruptedException before login is
         // refused with a connection error.
         Thread.currentThread().interrupt();
         throw new DefaultAuthenticationException(CONNECTION_ERROR, null);
      } catch (TimeoutException e) {
         String hashedId = SessionUtil.getHashedSessionId(session);
         // A timeout does not fail the login; tasks still running may add groups or session error
         // entries after this method has returned.
         _logger.error("Timed out during LinkedVcGroupRegistry login: " + hashedId + ". Will proceed anyway.", e);
      }
      
      // Reached after a complete or timed-out multi-server login, never when the permission check
      // above has thrown.
      setInstallationId();

      String sessionInfo = SessionUtil.getSessionInfo(session);
      // The same two prefetch tasks as in the single-server path; they run in the background and
      // their errors are only logged.
      EXECUTOR.execute(prefetchDataConsentTask);
      EXECUTOR.execute(prefetchVcNamesTask);
      _logger.info("VIM authentication successful for " + sessionInfo);

      _logger.info(_authenticatedVIMSessions.incrementAndGet() + " authenticated VIM session(s).");
   }

   /**
    * Check whether all logins to all VC Servers failed with error code "noPermission".
    * The "noPermission" error means that the current user doesn't have necessary
    * permissions on the particular VC Server. Such loggedIn attempts should result
    * in failing the main client login process.
    */
   private boolean isUserWithoutPermissionsAttemptToLogin(HttpSession session) {
      // Reads the list written by addServerInfoToSession; the cast is unchecked.
      List<ServerInfoEx> list = (List<ServerInfoEx>)SessionUtil.getData("SERVER_INFO", session);
      // A missing or empty list returns false. For example, when the VcSource returned no VCs,
      // there are no groups and no entries, so the permission refusal in authenticate is not
      // triggered.
      if (list != null && !list.isEmpty()) {
         boolean allLoginFailedWithNoPermissionError = true;
         for (ServerInfoEx sInfo : list) {
            if (sInfo.errorCode != "noPermission") {
               allLoginFailedWithNoPermissionError = false;
               break;
            }
         }
         return allLoginFailedWithNoPermissionError;
      }

      return false;
   }

   /**
    * Keeps an existing non-empty installation.id. Otherwise it derives one from the local VC's
    * service id, for example id "abc" gives "h5c-abc". If there is no local id, nothing is stored
    * and the derivation is retried on the next login.
    */
   private void setInstallationId() {
      String installationIdValue = _configService.getProperty("installation.id");
      if (installationIdValue != null && installationIdValue.length() > 0) {
         return;
      }

      String localVCGuid = _vcSource.getServiceIdOfLocalVc();
      if (localVCGuid != null && localVCGuid.length() > 0) {
         installationIdValue = "h5c-" + localVCGuid;
      }

      if (installationIdValue != null && installationIdValue.length() > 0) {
         _configService.addProperty("installation.id", installationIdValue);
      }
   }

   /**
    * Filters the VcSource list. A VC is dropped when its endpoints array is null or empty, unless
    * isVc55 accepts it; an empty or null source list yields an empty list, so authenticate submits
    * no tasks.
    */
   private List<ServerInfoEx> getVcsWithEndpoints() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("VC source is of type: " + _vcSource.getClass().getSimpleName());
      }
      List<ServerInfoEx> allVcs = _vcSource.getVcs();
      if (CollectionUtils.isEmpty(allVcs)) {
         _logger.warn("VcSource of type: " + _vcSource.getClass().getSimpleName() + ", returned no VCs");
         return Collections.emptyList();
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("VC source returned " + allVcs.size() + " VCs");
      }

      List<ServerInfoEx> result =  new ArrayList<ServerInfoEx>(allVcs.size());
      for(ServerInfoEx vcInfo : allVcs){
         logFoundVc(vcInfo);
         // Peers are only logged; they are not added to the result as separate entries.
         for (ServerInfoEx peer : vcInfo.peers) {
            logFoundVc(peer);
         }

         boolean hasServiceEndpoints = vcInfo.endpoints != null && vcInfo.endpoints.length > 0;
         if (!hasServiceEndpoints && !isVc55(vcInfo)) {
            _logger.warn("Found a VC containing 0 service endpoints: " + vcInfo.serviceUrl + " (guid=" + vcInfo.serviceGuid + ")");
            continue;
         }

         result.add(vcInfo);
      }

      return result;
   }
   
   /**
    * Checks if the passed VC is a vCenter Server 5.5.
    */
   private boolean isVc55(ServerInfoEx vcInfo) {
      // Returns true when either the vmodl version or, failing that, the version string is at or
      // above the OP level but below 6.0. The vmodl check is tried first; a null value or an
      // out-of-range result falls through to the version string. Without a service URL the answer
      // is false.
      if (vcInfo.serviceUrl == null) {
         return false;
      }
      if (vcInfo.vmodlVersion != null && _vcServiceHelper.isOPVcOrLater(vcInfo.vmodlVersion) && 
            !_vcServiceHelper.is60VcOrLater(vcInfo.vmodlVersion)) {
         return true;
      }
      if (vcInfo.version != null && _vcServiceHelper.isOPVcOrLaterByVersion(vcInfo.version) && 
            !_vcServiceHelper.is60VcOrLaterByVersion(vcInfo.version)) {
         return true;
      }
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public void logout(HttpSession session) {
      if(_logger.isInfoEnabled()) {
         final String hashedId = SessionUtil.getHashedSessionId(session);
         final String hashedClientId = SessionUtil.getHashedClientId(session);
         _logger.info("Logging out for session " + hashedId +" (clientId " + hashedClientId + ")");
      }   

      // Can be null in case we encounter an error during the authentication
      LinkedVcGroupRegistry registry = _vimSessionHelper.removeLinkedVcGroupRegistry(session);
      // Cleared before the registry null check, so the user name is removed even when
      // authentication never produced a registry.
      SessionUtil.removeData("USER_NAME", session);

      // The session counter is not decremented on this early return.
      if(registry == null) {
         _logger.warn("linked vc group registry is null");
         return;
      }

      // Each group is logged out on its own; an exception from one is logged and the remaining
      // groups are still logged out.
      LinkedVcGroup[] linkedGroups = registry.getLinkedVcGroups();
      if(linkedGroups != null) {
         for(LinkedVcGroup group : linkedGroups) {
            try {
               group.logout();
            } catch(Exception e) {
               //Do not fail here
               _logger.warn("Ignoring exception upon logout: ", e);
            }
         }
      }

      // Paired with the increments in authenticate; the value is only logged.
      _logger.info(_authenticatedVIMSessions.decrementAndGet() + " authenticated VIM session(s).");
   }

   @Override
   public void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) {
      // Copies the session's client id into the registry, but only when the registry is the
      // LinkedVcGroupRegistryImpl type; other registry types are left unchanged.
      HttpSession session = request.getSession();
      String clientId = SessionUtil.getClientId(session);
      LinkedVcGroupRegistry registry = _vimSessionHelper.getLinkedVcGroupRegistry(session);
      if (registry instanceof LinkedVcGroupRegistryImpl) {
         ((LinkedVcGroupRegistryImpl) registry).setClientId(clientId);
      }
   }

   private HttpServletRequest getRequest(Authentication authentication) {
      WebAuthenticationDetails details = (WebAuthenticationDetails)authentication.getDetails();
      return details.getRequest();
   }

   private HttpSession getSession(Authentication authentication) {
      HttpServletRequest request = getRequest(authentication);
      return request.getSession();
   }

   /**
    * Principal and credentials are cast to String, so a non-String principal throws
    * ClassCastException here.
    */
   private LoginSpec createLoginSpec(Authentication authentication) {
      String userName = (String) authentication.getPrincipal();
      String password = (String) authentication.getCredentials();

      WebAuthenticationDetails details = (WebAuthenticationDetails)authentication.getDetails();

      HttpServletRequest request = details.getRequest();
      String locale = ResourceUtil.getLocale(request).toString();

      String serviceUrl = details.getParameter(SECURITY_FORM_SERVICE_URL_KEY);
      String base64SspiToken = details.getParameter(SECURITY_FORM_SSPI_TOKEN_KEY);
      String sessionTicket = details.getParameter("sessionTicket");

      // Boolean.parseBoolean returns true only for "true" in any letter case; a missing parameter
      // (null) or "yes" gives false.
      boolean ignoreSslThumbprint = Boolean.parseBoolean(details.getParameter(IGNORE_SSL_ERROR));
      
      boolean isSingleServerLogin = StringUtils.isNotEmpty(serviceUrl);
      
      LoginSpec spec = new LoginSpec();
      spec.ssoDomain = SsoDomainHelper.getLocal();
      spec.userName = userName;
      spec.password = password;
      spec.base64SspiToken = base64SspiToken;
      spec.locale = locale;
      spec.cloneSessionTicket = sessionTicket;
      spec.isSingleServerLogin = isSingleServerLogin;
      spec.ignoreSslThumbprint = ignoreSslThumbprint;
      
      // The URL, GUID and thumbprint are copied only for single-server login; in multi-server
      // mode, per-VC specs are built by the overloaded createLoginSpec.
      if (isSingleServerLogin(spec)) {
         spec.serviceUrl = serviceUrl;
         spec.serviceGuid = details.getParameter(SECURITY_FORM_SERVICE_GUID_KEY);
         spec.thumbprint = details.getParameter(SECURITY_FORM_THUMBPRINT_KEY);
      }
      
      return spec;
   }

   /**
    * Logging into a single VC. First we create LinkedVCGroup containing the one VC and then we
    * attempt to login.
    */
   private void authenticateToSingleServer(LoginSpec spec, HttpServletRequest request, LinkedVcGroupRegistry registry) {
      // Fill required fields here. 
      ServerInfoEx sInfo = new ServerInfoEx();
      // Only these four identity fields are filled in; the rest of sInfo stays at its defaults, so
      // peers and versions play no part in single-server error handling.
      sInfo.serviceUrl = spec.serviceUrl;
      sInfo.serviceGuid =  spec.serviceGuid;
      sInfo.thumbprint = spec.thumbprint;
      sInfo.thumbprintDigestAlgorithm = spec.thumbprintDigestAlgorithm;

      // Runs synchronously on the request thread, not on the pool.
      connectAndLoginToVcServer(sInfo, spec, request, registry);
   }

   /**
    * In single-server mode the shared spec is returned as is, with no vmodl version. Otherwise a
    * fresh spec comes from VcServiceHelper for this VC, the user's credentials and locale are
    * copied in, and the session's SSO token provider is attached.
    */
   protected LoginSpec createLoginSpec(ServerInfoEx sInfo, LoginSpec spec, HttpSession session) {
      if (isSingleServerLogin(spec)) {
         return spec;
      }
      
      LoginSpec newSpec = _vcServiceHelper.createVcLoginSpec(
            sInfo, _sidecarUrlService, _sslConfigurationProvider);
      newSpec.userName = spec.userName;
      newSpec.password = spec.password;
      newSpec.base64SspiToken = spec.base64SspiToken;
      newSpec.tokenProvider = _authSessionHelper.getSsoTokenProvider(session);
      newSpec.locale = spec.locale;
      newSpec.isSingleServerLogin = spec.isSingleServerLogin;
      newSpec.ignoreSslThumbprint = spec.ignoreSslThumbprint;

      // We don't specify a version for single server.
      if (_useUnstableVmodl) {
          _logger.warn("Set unstable VMODL version "
                + versions.VIM_VERSION_NEWEST.getCanonicalName()
                + ", as is defined in webclient.properties.");
          // Overrides whatever vmodl version createVcLoginSpec chose for this VC.
          newSpec.vmodlVersion = versions.VIM_VERSION_NEWEST;
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("LoginSpec: serviceUrl=" + newSpec.serviceUrl + ", serviceGuid="
               + newSpec.serviceGuid + ", vmodlVersion="
               + ( (newSpec.vmodlVersion != null) ? newSpec.vmodlVersion.getName() : null) +
               " (ServerInfoEx version=" + sInfo.version + ")");
      }

      return newSpec;
   }

   /**
    * Connects and logs in to one VC and its linked group. On success the group is added to the
    * registry's startup groups unless one of its services is already registered. On failure it
    * either rethrows (single-server) or records an error code in the session.
    */
   private void connectAndLoginToVcServer(ServerInfoEx sInfo, LoginSpec spec, HttpServletRequest request, LinkedVcGroupRegistry registry) {

      if (_logger.isDebugEnabled()) {
         _logger.debug("Commencing connectAndLogin to linked group: " + sInfo.serviceUrl);
      }

      HttpSession session = request.getSession();
      // Masks connection errors on startup vc connection.
      boolean linkedGroupInitialized = false;
      String serviceUrl = sInfo.serviceUrl;
      String userName = spec.userName;

      LoginSpec loginSpec = null;
      LinkedVcGroup linkedVcGroup = null;
      List<ServiceEndpointEx> endpointsToIgnore = null;
      try {
         // Can throw; like every step in this try block, that is handled by the catch below.
         loginSpec = createLoginSpec(sInfo, spec, request.getSession());

         linkedVcGroup = createLinkedVcGroup(loginSpec, endpointsToIgnore);

         // print into server info which component are incompatible
         Collection<VcServiceCompatibilityResult> incompatibles = linkedVcGroup.getIncompatibleVcs();
         // Incompatible VCs are recorded as "compatibilityError" entries even when the login
         // itself goes on to succeed.
         if (incompatibles.size() > 0) {
            for (VcServiceCompatibilityResult incompatible : incompatibles) {
               VcService vcService = incompatible.getVcService();
               ServerInfoEx serverInfoEx = _vcServiceHelper.toServerInfoEx(vcService, null);
               serverInfoEx.errorCode = "compatibilityError";
               addServerInfoToSession(serverInfoEx, session);
            }
         }
         
         // the login spec may carry a different user name than the original one
         userName = loginSpec.userName;

         // Set before login(), so in the catch block true means the group was built and the
         // failure came from login() or the steps after it.
         linkedGroupInitialized = true;
         linkedVcGroup.login();

         // Locking the shared registry makes the duplicate check and the add atomic across the
         // parallel per-VC tasks. Without it, two VCs of the same linked group could both register
         // their group.
         synchronized (registry) {
            if (isServerAlreadyProcessed(spec, linkedVcGroup, registry)) {
               if (_logger.isDebugEnabled()){
                  String hashedId = SessionUtil.getHashedSessionId(session);
                  _logger.debug(String.format("VC %s is already processed, so filtering it - %s", serviceUrl, hashedId));
               }
               // The duplicate group has already been logged in, but it is not added to the
               // registry.
               return;
            }
            registry.getUtils().addStartupLinkedVcGroup(linkedVcGroup);
         }
      } catch (Exception e) {
         Exception ex = e;

         // unwrap the root cause of the ExecutionException
         if (ex instanceof ExecutionException && ex.getCause() instanceof Exception) {
             ex = (Exception)ex.getCause();
         }

         if (isSingleServerLogin(spec)) {
            // throwAuthException always throws, so single-server logins never reach the error-code
            // handling below.
            throwAuthException(ex);
         }

         _logger.error("Connection failure to vc " + serviceUrl, ex);

         LinkedVcGroup[] startupLinkedVcGroups = registry.getUtils().getStartupLinkedVcGroups();
         // Masking rule: if the group was built and some startup groups are already registered, an
         // ordinary connection error is neither recorded nor shown. Credential, SSPI and
         // permission errors are still recorded.
         if (linkedGroupInitialized && !ArrayUtils.isEmpty(startupLinkedVcGroups) &&
             !(ex instanceof InvalidLogin) && !(ex instanceof SSPIException) && !(ex instanceof NoPermission)) {
            return;
         }

         // Default when no branch below matches, for example a plain I/O failure on a VC that is
         // not the first to register.
         String errorCode = "connectError";
         if (ex instanceof CertificateValidationException) {
            errorCode = "sslError";
         } else if ((ex instanceof CompatibilityException) || (ex instanceof UnsupportedVersionException)) {
            if (linkedVcGroup != null) {
               registry.removeLinkedVcGroup(linkedVcGroup);
            }
            errorCode = "compatibilityError";
            if (sInfo.peers != null) {
               addPeersToSession(sInfo.peers, errorCode, session);
            }
         } else if (ex instanceof InvalidLogin) {
            if (linkedVcGroup != null) {
               registry.removeLinkedVcGroup(linkedVcGroup);
            }
            errorCode = "invalidCredentials";
         } else if (ex instanceof SSPIException) {
            if (linkedVcGroup != null) {
               registry.removeLinkedVcGroup(linkedVcGroup);
            }
            errorCode = "sspiError";
         } else if (ex instanceof NoPermission) {
            _logger.warn("Login to vCenter Server " + serviceUrl + " failed with NoPermission error for user - " + userName);
            if (linkedVcGroup != null) {
               registry.removeLinkedVcGroup(linkedVcGroup);
            }
            errorCode = "noPermission";
         } else if (ArrayUtils.isEmpty(startupLinkedVcGroups)) {
            if (linkedVcGroup != null) {
               errorCode = getStartupVcServiceErrorCode(linkedVcGroup);
            }
            if (sInfo.peers != null) {
               addPeersToSession(sInfo.peers, "connectError", session);
            }
         } else if (linkedVcGroup != null) {
            errorCode = getStartupVcServiceErrorCode(linkedVcGroup);
         }

         // The error code is set on a clone rather than on sInfo.
         ServerInfoEx newServerInfo = sInfo.clone();
         newServerInfo.errorCode = errorCode;
         addServerInfoToSession(newServerInfo, session);
      }
   }

   // To make possible testing of the VimAuthenticationHandler with faked LinkedVcGroups.
   protected LinkedVcGroup createLinkedVcGroup(LoginSpec loginSpec, List<ServiceEndpointEx> endpointsToIgnore)
         throws Exception {
      // Only place a LinkedVcGroup is built; it is protected so a subclass can supply its own
      // groups.
      return _lvgFactory.create(loginSpec, _vcCompatibilityChecker, _configService,
            _sslConfigurationProvider, _vimInterceptorsProvider, null, endpointsToIgnore);
   }

   /**
    * Returns null when the group has no startup service.
    */
   private String getStartupVcServiceErrorCode(LinkedVcGroup linkedVcGroup) {
      String errorCode = null;
      VcService startupService = linkedVcGroup.getStartUpVcService();
      if (startupService != null) {
         errorCode = startupService.getConnectionInfo().getErrorCode();
      }

      return errorCode;
   }

   /**
    * Records one session entry per peer, each a clone tagged with the same error code.
    */
   private void addPeersToSession(List<ServerInfoEx> peers, String errorCode, HttpSession session) {
      for (ServerInfoEx peer : peers) {
         ServerInfoEx newServerInfo = peer.clone();
         newServerInfo.errorCode = errorCode;
         addServerInfoToSession(newServerInfo, session);
      }
   }

   /**
    * Synchronized on the handler, so parallel tasks from every session serialize here.
    * setDataIfAbsent covers the case where another writer created the list between the get and the
    * set; its existing list is then used instead of the new one.
    */
   private synchronized void addServerInfoToSession(ServerInfo sInfo, HttpSession session) {
      // Set a separate attribute that stores details about the error.
      // This is used to inform the user of the error.
      List<ServerInfo> serverInfos = (List<ServerInfo>) SessionUtil.getData("SERVER_INFO", session);
      if (serverInfos == null) {
         serverInfos = new ArrayList<ServerInfo>();

         Object currList = SessionUtil.setDataIfAbsent("SERVER_INFO", serverInfos, session);
         if (currList != null) {
            List<ServerInfo> preexistingServerInfos = (List<ServerInfo>) currList;
            serverInfos = preexistingServerInfos;
         }
      }

      serverInfos.add(sInfo);
   }

   /**
    * Maps an exception to a DefaultAuthenticationException message and always throws. Checks run
    * in order and the first match wins: for example, a NoPermission that is also a MethodFault
    * yields "permissionError", not "vimFault=...". Unrecognized exceptions keep the plain
    * "connectionError" code.
    */
   private void throwAuthException(Exception ex) {
      String msg = CONNECTION_ERROR;
      if (ex instanceof SSPIChallenge) {
         SSPIChallenge sspiError = (SSPIChallenge)ex;
         msg = SSPI_CHALLENGE_ERROR + sspiError.getBase64Token();
      } else if (ex instanceof NoPermission) {
         msg = PERMISSION_ERROR;
      } else if ((ex instanceof  MethodFault) || (ex instanceof IllegalArgumentException) || (ex instanceof RuntimeFault)) {
         msg = VIM_FAULT + ex.getLocalizedMessage();
      } else if (ex instanceof CertificateValidationException) {
         CertificateValidationException cve = (CertificateValidationException)ex;
         msg = CERTIFICATE_ERROR + cve.getThumbprint();
      } else {
         _logger.error("Error during authentication", ex);
      }

      // Unrecognized exceptions were already logged with their stack trace above, so only the
      // mapped cases log the message here.
      if(!msg.equals(CONNECTION_ERROR)) {
         _logger.error("Authentication failed - " + msg);
      }
      
      throw new DefaultAuthenticationException(msg, null);
   }

   /**
    * Reports a duplicate when any service in any registered group has the same GUID as the new
    * group's startup service. In single-server mode it always returns false.
    */
   private boolean isServerAlreadyProcessed(LoginSpec spec, LinkedVcGroup newLinkedGroup,
      LinkedVcGroupRegistry registry) {
      
      if (isSingleServerLogin(spec)) {
         return false;
      }

      String newGuid = newLinkedGroup.getStartUpVcService().getServiceGuid();
      for (LinkedVcGroup group : registry.getLinkedVcGroups()) {
         for (VcService service : group.getVcServices()) {
            if(service.getServiceGuid().equals(newGuid)) {
               return true;
            }
         }
      }
      return false;
   }
   
   private static boolean isSingleServerLogin(LoginSpec spec) {
      return spec.isSingleServerLogin;
   }

   private static void logFoundVc(final ServerInfoEx vc) {
      _logger.info(String.format(
            "Found vCenter Server %1s with id %2s. SSO domain: %3s",
            vc.serviceUrl,
            vc.serviceGuid,
            vc.getSsoDomain()));
   }
   
   /**
    * Fetches consent data for the registry in the background; every exception is caught and
    * logged, so a failure never affects the login that submitted it.
    */
   private class PrefetchDataConsentTask implements Runnable {
      private final LinkedVcGroupRegistry _vcGroupRegistry;

      PrefetchDataConsentTask(LinkedVcGroupRegistry vcGroupRegistry) {
         _vcGroupRegistry = vcGroupRegistry;
      }

      @Override
      public void run() {
         try {
            _vcServiceHelper.prefetchConsentData(_vcGroupRegistry);
         } catch (Exception e) {
            _logger.error("Error retrieving VC consent data.", e);
         }
      }
   }

   /**
    * Prefetches service names so that they can be used for showing context names
    * and help debugging.
    */
   private class PrefetchVcNames implements Runnable {
      private final LinkedVcGroupRegistry _vcGroupRegistry;

      PrefetchVcNames(LinkedVcGroupRegistry vcGroupRegistry) {
         _vcGroupRegistry = vcGroupRegistry;
      }

      @Override
      public void run() {
         try {
            _vcServiceHelper.retrieveServiceNames(_vcGroupRegistry);
         } catch (InterruptedException e) {
            _logger.error("Retrieving service names was interrupted", e);
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Shuts down the static pool shared by all instances, so no handler can submit tasks
    * afterwards.
    */
   @VisibleForTesting
   void cleanUp() {
      EXECUTOR.shutdown();
   }
}

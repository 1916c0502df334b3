/*
 * Serves user-session data to the client from the current HTTP session. Each read takes the stored
 * UserSession through Util and SessionUtil. It then adds server lists built from the startup
 * linked VC groups plus any "SERVER_INFO" entries in the session, SSO groups from the local-domain
 * token, and a cached set of system domain names. initSession blocks on the session's latch, turns
 * stored "sessionError" throwables into faults, and then builds the full session through
 * getUserSession. The only state shared across requests is the _systemDomains cache. The ticket
 * methods resolve a VcService by server guid and call that server's session manager or NFC
 * service.
 */
package com.vmware.vsphere.client.usersession.impl;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.sso.admin.Domain;
import com.vmware.vim.binding.sso.admin.IdentitySource;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.NfcService;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.store.PersistenceServerScopeProvider;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.internal.PingService;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.security.util.Util;
import com.vmware.vsphere.client.usersession.CloneSessionInfo;
import com.vmware.vsphere.client.usersession.SessionStartResult;
import com.vmware.vsphere.client.usersession.UserSessionEx;
import com.vmware.vsphere.client.usersession.UserSessionInfo;
import com.vmware.vsphere.client.usersession.UserSessionSSODomainInfo;
import com.vmware.vsphere.client.usersession.UserSessionServerInfo;
import com.vmware.vsphere.client.usersession.UserSessionServiceInternal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSessionServiceImpl implements UserSessionServiceInternal, PersistenceServerScopeProvider {

   private final static Log _logger = LogFactory.getLog(UserSessionServiceImpl.class);

   /**
    * Target type queried by getClientRef; the first row returned supplies clientRef.
    */
   private final static String CLIENT_OBJECT_TYPE = "vsphere:client";

   private final DataService _dataService;

   private final ServiceRegistry _serviceRegistry;

   private final SsoServiceManager _ssoServiceManager;

   /**
    * When true, getUserSession skips the client-table query and leaves clientRef null.
    */
   private final boolean _h5ClientMode;

   /**
    * Shared by every caller of this instance; null means no successful lookup has been stored yet.
    */
   private volatile String[] _systemDomains = null;

   private final VcServiceHelper _vcServiceHelper;

   private final VimSessionHelper _vimSessionHelper;

   private final AuthSessionHelper _authSessionHelper;

   public UserSessionServiceImpl(@Nonnull
   DataService dataService, @Nonnull
   ServiceRegistry serviceRegistry, @Nonnull
   SsoServiceManager ssoServiceManager, boolean h5ClientMode) {
      // Takes the helpers from their getInstance singletons and delegates to the constructor
      // below, which checks every argument.
      this(dataService, serviceRegistry, ssoServiceManager, h5ClientMode,
            VcServiceHelper.getInstance(), VimSessionHelper.getInstance(),
            AuthSessionHelper.getInstance());
   }

   /**
    * Lets tests inject helper doubles; each dependency goes through Validate.notNull, so a null
    * argument fails with NullPointerException at construction rather than on first use.
    */
   @VisibleForTesting
   public UserSessionServiceImpl(@Nonnull
   DataService dataService, @Nonnull
   ServiceRegistry serviceRegistry, @Nonnull
   SsoServiceManager ssoServiceManager, boolean h5ClientMode, VcServiceHelper vcServiceHelper,
         VimSessionHelper vimSessionHelper, AuthSessionHelper authSessionHelper) {
      Validate.notNull(dataService);
      Validate.notNull(serviceRegistry);
      Validate.notNull(ssoServiceManager);
      Validate.notNull(vcServiceHelper);
      Validate.notNull(vimSessionHelper);
      Validate.notNull(authSessionHelper);
      this._dataService = dataService;
      this._serviceRegistry = serviceRegistry;
      this._ssoServiceManager = ssoServiceManager;
      this._h5ClientMode = h5ClientMode;
      this._vcServiceHelper = vcServiceHelper;
      this._vimSessionHelper = vimSessionHelper;
      this._authSessionHelper = authSessionHelper;
   }

   /**
    * Return the user session. Null, if the user is not authenticated
    */
   public UserSession getUserSession() {
      // Any exception in the steps below is logged and turned into null, so a null result covers
      // both "not authenticated" and "building failed".
      try {
         _logger.debug("getUserSession:begin");
         UserSession us = Util.getUserSession();
         if (us == null) {
            return null;
         }

         // Copies the base fields into a UserSessionEx; the extension fields are filled below, and
         // serversInfo is then replaced by a freshly built list.
         UserSessionEx userSession = new UserSessionEx(us);
         HttpSession httpSession = SessionUtil.getHttpSession();
         userSession.hashedClientId = SessionUtil.getHashedClientId(userSession.clientId);
         // Both server lists are rebuilt on each call from the linked VC registry and session data
         // instead of being read from the stored session.
         userSession.linkedServersInfo = getLinkedServerInfos();
         userSession.serversInfo = getServerInfos();
         _logger.debug("getUserSession:getServerInfos");

         // Get clientRef for old UI only
         if (!_h5ClientMode) {
            userSession.clientRef = getClientRef();
         }
         _logger.debug("getUserSession:getClientRef");
         // Only the local SSO domain token is consulted; with no token, groups and systemDomains
         // stay null while the rest of the session is still returned.
         final SamlTokenEx tokenEx =
               _authSessionHelper.getSsoTokenEx(SsoDomainHelper.getLocal(), httpSession);

         if (tokenEx != null) {
            Set<String> groups = SsoUtil.getGroups(tokenEx.getToken());
            // Passing the shared empty array lets toArray allocate a correctly sized String[]; an
            // empty group set returns that same empty array.
            userSession.groups = groups.toArray(org.apache.commons.lang3.ArrayUtils.EMPTY_STRING_ARRAY);
            userSession.systemDomains = getSystemDomains();
         }

         _logger.debug("getUserSession:done");
         return userSession;
      } catch (Exception e) {
         _logger.error("Failed to get the user session", e);
      }
      return null;
   }

   /**
    * Double-checked lazy init. The field must stay volatile so other threads never see a partly
    * built array. The first successful result is kept for the life of this instance; a failed
    * lookup returns an empty list and is tried again on the next call.
    */
   private String[] getSystemDomains() {
      // Reading the volatile field once into a local means the common, already-loaded path costs a
      // single volatile read and no lock.
      String[] systemDomains = this._systemDomains;
      if (systemDomains == null) {
         synchronized (this) {
            systemDomains = this._systemDomains;
            if (systemDomains == null) {
               systemDomains = extractSystemDomains();
               if (systemDomains == null) {
                  return ArrayUtils.EMPTY_STRING_ARRAY;
               }
               this._systemDomains = systemDomains;
            }
         }
      }

      return systemDomains;
   }

   /**
    * Collects both the name and the alias of every domain in the SSO system identity source into a
    * set, so a value seen twice is kept once. Example: domains (name "a", alias "b") and (name
    * "b", empty alias) give {"a", "b"} in unspecified order.
    */
   private String[] extractSystemDomains() {
      Set<String> systemDomainNames = new HashSet<>();

      _logger.debug("Retrieving list of system domains.");

      try {
         @SuppressWarnings("restriction")
         final SsoAdminService adminService =
               this._ssoServiceManager.getSolutionAdminService(null, SsoDomainHelper.getLocal());

         @SuppressWarnings("restriction")
         final IdentitySourceManagementService idsService =
               adminService.getIdentitySourceManagementService();
         // A null identity source or domain array makes the code below throw, which the catch
         // turns into a null result.
         final IdentitySource systemSource = idsService.get().getSystem();
         final Domain[] systemDomains = systemSource.getDomains();

         for (Domain systemDomain : systemDomains) {
            final String systemDomainName = systemDomain.getName();
            final String systemDomainAlias = systemDomain.getAlias();

            // StringUtils.isNotEmpty is false for both null and "", so missing names and aliases
            // are simply skipped.
            if (StringUtils.isNotEmpty(systemDomainName)) {
               _logger.debug("Identified a system domain by the name of '" + systemDomainName + "'");
               systemDomainNames.add(systemDomainName);
            }

            if (StringUtils.isNotEmpty(systemDomainAlias)) {
               _logger.debug("Identified a system domain by the alias of '" + systemDomainAlias + "'");
               systemDomainNames.add(systemDomainAlias);
            }
         }
      } catch (Exception e) {
         // A failure part way through returns null so the result is not kept.
         _logger.error("There was an issue while extracting the list of system domains", e);
         return null;
      }

      // A lookup that finds no domains still returns a non-null empty array, which
      // getSystemDomains caches just like a full result.
      return systemDomainNames.toArray(org.apache.commons.lang3.ArrayUtils.EMPTY_STRING_ARRAY);
   }

   @Override
   public UserSessionInfo getUserSessionInfo() {
      UserSession us = Util.getUserSession();
      if (us == null) {
         return null;
      }

      UserSessionInfo sessionInfo = new UserSessionInfo();
      sessionInfo.userName = us.userName;
      sessionInfo.locale = us.locale;
      sessionInfo.clientId = us.clientId;
      // Uses the same hashing helper as getUserSession, so both views report the same
      // hashedClientId for a session.
      sessionInfo.hashedClientId = SessionUtil.getHashedClientId(us.clientId);
      return sessionInfo;
   }

   @Override
   public UserSessionServerInfo getUserSessionServerInfo() {
      UserSession us = Util.getUserSession();
      if (us == null) {
         return null;
      }

      UserSessionServerInfo info = new UserSessionServerInfo();
      info.linkedServersInfo = getLinkedServerInfos();
      info.serversInfo = getServerInfos();
      return info;
   }

   @Override
   public UserSessionSSODomainInfo getUserSessionSSODomainInfo() {
      HttpSession httpSession = SessionUtil.getHttpSession();
      final SamlTokenEx tokenEx =
         _authSessionHelper.getSsoTokenEx(SsoDomainHelper.getLocal(), httpSession);

      if (tokenEx != null) {
         Set<String> groups = SsoUtil.getGroups(tokenEx.getToken());
         UserSessionSSODomainInfo info = new UserSessionSSODomainInfo();
         info.groups = groups.toArray(org.apache.commons.lang3.ArrayUtils.EMPTY_STRING_ARRAY);
         info.systemDomains = getSystemDomains();
         UserSession us = Util.getUserSession();
         if (us != null) {
            info.userName = us.userName;
         }
         return info;
      }
      return null;
   }

   @Override
   public SessionStartResult initSession() {
      SessionStartResult result = new SessionStartResult();
      HttpSession session = SessionUtil.getHttpSession();
      String hashedId = SessionUtil.getHashedSessionId(session);
      _logger.debug("Initializing user session for: " + hashedId);
      // The latch is per HTTP session; errors and the user session are read only after it opens,
      // so data stored before the countdown is visible here.
      CountDownLatch sessionMonitor = SessionUtil.getSessionMonitor(session);

      // Block until the session initialization has finished
      _logger.debug("Beginning wait for session initialization monitor: " + hashedId);
      BlockingUtil.awaitUninterruptibly(sessionMonitor);
      _logger.debug("Session has been initialized: " + hashedId);
      // Session data under "sessionError" is cast to a List of Throwable without checking. Each
      // entry becomes a MethodFault in list order, and result.errors stays null when nothing was
      // stored.
      List<Throwable> errors =
            (List<Throwable>) SessionUtil.getData("sessionError", session);
      if (errors != null) {
         List<MethodFault> faults = new ArrayList<MethodFault>();
         for (Throwable t : errors) {
            MethodFault f = MixedUtil.getMethodFault(t);
            faults.add(f);
         }
         result.errors = faults.toArray(new MethodFault[0]);
      }

      // The session is built even when errors were found, so a caller can receive both faults and
      // a session, or faults with a null session.
      result.userSession = getUserSession();

      return result;
   }

   @Override
   public CloneSessionInfo acquireCloneTicket(String serverGuid) throws Exception {
      String userName = (String) SessionUtil.getData("USER_NAME");
      if (StringUtils.isEmpty(userName)) {
         // session is inactive => the cloned VIM session would not be authenticated
         _logger.info("acquireCloneTicket called on an inactive session.");
         MixedUtil.throwNotAuthenticatedError(null);
      }

      // Reached only with a non-empty "USER_NAME" in the session data unless the not-authenticated
      // call above returns normally.
      VcService service = _vimSessionHelper.getService(serverGuid);

      ManagedObjectReference sessionManagerMOR =
            service.getServiceInstanceContent().sessionManager;
      SessionManager sessionManager =
            (SessionManager) ManagedObjectUtil.getManagedObject(sessionManagerMOR);

      String sessionTicket = sessionManager.acquireCloneTicket();

      CloneSessionInfo sessionInfo = new CloneSessionInfo();

      ServerInfo serverInfo = _vcServiceHelper.toServerInfoEx(service);
      sessionInfo.setServerInfo(serverInfo);
      sessionInfo.setSessionTicket(sessionTicket);
      sessionInfo.setUserName(userName);

      // The locale field stays null in the result when ResourceUtil reports none.
      Locale locale = ResourceUtil.getLocale();
      if (locale != null) {
         sessionInfo.setLocale(locale.toString());
      }

      return sessionInfo;
   }

   @Override
   public HostServiceTicket acquireNfcSessionTicket(ManagedObjectReference datastoreRef) throws Exception {
      VcService service = _vimSessionHelper.getService(datastoreRef.getServerGuid());

      ServiceInstance serviceInstance = service.getServiceInstance();
      InternalServiceInstanceContent isi = serviceInstance.retrieveInternalContent();

      NfcService nfcService = (NfcService) ManagedObjectUtil.getManagedObject(isi.getNfcService());
      HostServiceTicket serviceTicket = nfcService.fileManagement(datastoreRef, null, null, null);

      return serviceTicket;
   }

   /**
    * Return list of server guids
    */
   public List<String> getServerGuids() {
      ServerInfo[] serverInfos = getServerInfos();
      if (serverInfos == null || serverInfos.length == 0) {
         return null;
      }
      List<String> guids = new ArrayList<String>(serverInfos.length);
      for (ServerInfo serverInfo : serverInfos) {
         String serviceGuid = serverInfo.serviceGuid;
         if (serviceGuid != null) {
            guids.add(serviceGuid);
         }
      }
      return guids;
   }

   @Override
   public void ping() {
      // ping VC services
      try {
         _logger.info("Initiating ping request.");
         LinkedVcGroupRegistry lvcGroupRegistry = _vimSessionHelper.getLinkedVcGroupRegistry();
         for (LinkedVcGroup lvcGroup : lvcGroupRegistry.getLinkedVcGroups()) {
            for (VcService service : lvcGroup.getVcServices()) {
               try {
                  _logger.info("Pinging vc service - " + service.getServiceUrl());
                  service.getServiceInstance().currentTime();
               } catch (Exception e) {
                  _logger.warn("Ping failed on vc service - " + service.getServiceUrl(), e);
               }
            }
         }
      } catch (Exception ex) {
         _logger.debug("Exception thrown on ping", ex);
      }

      // ping all other services
      UserSession userSession = getUserSession();
      // userSession may be null here, either because the user is unauthenticated or because
      // building it failed; it is handed to each ping service unchanged.
      List<PingService> pingServices = _serviceRegistry.getServices(PingService.class.getName());
      for (PingService service : pingServices) {
         String serviceName = service.getClass().getName();
         try {
            _logger.info("Pinging service - " + serviceName);
            service.ping(userSession);
         } catch (Exception e) {
            _logger.error("Ping failed on service - " + serviceName, e);
         }
      }
   }

   @Override
   public void sessionPing() {
      _logger.debug("Session request.");
   }

   /**
    * Builds one inner array per startup linked VC group holding that group's vimApi endpoints,
    * then appends a one-element array for each "SERVER_INFO" entry in the session. Example: groups
    * with endpoints a,b and none, plus an extra server c, give [[a,b],[],[c]].
    */
   private ServerInfo[][] getLinkedServerInfos() {
      // Get the list of linked servers from the service directory
      List<ServerInfo[]> linkedServerInfos = new ArrayList<ServerInfo[]>();
      LinkedVcGroupRegistry registry = _vimSessionHelper.getLinkedVcGroupRegistry();
      for (LinkedVcGroup linkedVcGroup : registry.getUtils().getStartupLinkedVcGroups()) {
         List<ServerInfo> listOfServerInfo = new ArrayList<ServerInfo>();
         for (ServiceEndpointEx seEx : linkedVcGroup.getServiceEndPoints()) {
            // Endpoints of other protocols are left out; a null protocol would throw
            // NullPointerException on this call.
            if (seEx.getProtocol()
                  .equals(ServiceDirectory.ServiceProtocol.vimApi.name())) {
               ServerInfo serverInfo = createServerInfo(seEx);
               listOfServerInfo.add(serverInfo);
            }
         }
         linkedServerInfos.add(listOfServerInfo.toArray(new ServerInfo[listOfServerInfo
            .size()]));
      }

      // The session data is cast to a List of ServerInfo without checking; when absent, only the
      // group rows are returned.
      List<ServerInfo> otherServerInfos =
            (List<ServerInfo>) SessionUtil.getData("SERVER_INFO");
      if (otherServerInfos != null) {
         for (ServerInfo sInfo : otherServerInfos) {
            List<ServerInfo> listOfServerInfo = new ArrayList<ServerInfo>();
            listOfServerInfo.add(sInfo);
            linkedServerInfos.add(listOfServerInfo.toArray(new ServerInfo[listOfServerInfo
               .size()]));

         }
      }

      return linkedServerInfos.toArray(new ServerInfo[0][]);
   }

   /**
    * Flat counterpart of getLinkedServerInfos: the same vimApi endpoints in group order followed
    * by the session's "SERVER_INFO" entries, so the example above yields [a,b,c].
    */
   private ServerInfo[] getServerInfos() {
      // Get the list of linked servers from the service directory
      List<ServerInfo> listOfServerInfo = new ArrayList<ServerInfo>();
      LinkedVcGroupRegistry registry = _vimSessionHelper.getLinkedVcGroupRegistry();
      for (LinkedVcGroup linkedVcGroup : registry.getUtils().getStartupLinkedVcGroups()) {
         for (ServiceEndpointEx seEx : linkedVcGroup.getServiceEndPoints()) {
            if (seEx.getProtocol()
                  .equals(ServiceDirectory.ServiceProtocol.vimApi.name())) {
               ServerInfo serverInfo = createServerInfo(seEx);
               listOfServerInfo.add(serverInfo);
            }
         }
      }

      List<ServerInfo> otherServerInfos =
            (List<ServerInfo>) SessionUtil.getData("SERVER_INFO");
      if (otherServerInfos != null) {
         listOfServerInfo.addAll(otherServerInfos);
      }

      return listOfServerInfo.toArray(new ServerInfo[0]);
   }

   /**
    * When no VC service is registered under the endpoint's instanceUuid, builds a placeholder
    * ServerInfoEx from the endpoint's own fields and marks it with errorCode "connectError".
    * Otherwise the helper converts the live service. Both paths then copy the endpoint's node id.
    */
   private ServerInfo createServerInfo(ServiceEndpointEx se) {
      VcService service = _vimSessionHelper.getService(se.instanceUuid);
      ServerInfoEx serverInfo = null;
      if (service == null) {
         serverInfo = new ServerInfoEx();
         serverInfo.serviceGuid = se.instanceUuid;
         serverInfo.ssoDomain = se.getSsoDomain();
         serverInfo.serviceUrl = se.url;
         serverInfo.thumbprint = se.sslThumbprint;
         serverInfo.thumbprintDigestAlgorithm = se.getSslThumbprintDigestAlgorithm();
         serverInfo.errorCode = "connectError";
      } else {
         serverInfo = _vcServiceHelper.toServerInfoEx(service, se);
      }
      serverInfo.nodeId = se.getNodeId();
      return serverInfo;
   }

   /*
    * Fetches the client reference from the client table. If the client table is empty returns null.
    */
   private Object getClientRef() {
      // Asks only for the "id" property of the client target type and takes the resourceObject of
      // the first item; a query failure is logged and also yields null.
      Constraint constraint = new Constraint();
      constraint.targetType = CLIENT_OBJECT_TYPE;

      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] { "id" });

      try {
         ResultSet resultSet =
               com.vmware.vise.data.query.util.QueryUtil.getData(_dataService, query);
         if (resultSet != null && resultSet.items != null && resultSet.items.length != 0) {
            return resultSet.items[0].resourceObject;
         }
      } catch (Exception ex) {
         _logger.error(ex);
      }

      return null;
   }
}

/*
 * Builds the user-session view for the current HTTP session and coordinates session start-up and
 * pings. initSession waits on the session's CountDownLatch for the login work to finish, turns any
 * errors stored under "sessionError" into method faults, then calls getUserSession. getUserSession
 * returns null for a missing, logging-out or not yet started session and otherwise fills a
 * UserSessionEx from session data, the locale, the SSO token and a data-service lookup of the
 * client object. ping passes that session, possibly null, to each PingService found in the service
 * registry.
 */
package com.vmware.vsphere.client.usersession.impl;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.usersession.PingService;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.usersession.SessionStartResult;
import com.vmware.vsphere.client.usersession.UserSessionEx;
import com.vmware.vsphere.client.usersession.UserSessionServiceInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSessionServiceImpl implements UserSessionServiceInternal {
   private static final Log _logger = LogFactory.getLog(UserSessionServiceImpl.class);
      
   /**
    * Target type of the data-service query in getClientRef; the first matching object becomes the
    * session's clientRef.
    */
   private final static String CLIENT_OBJECT_TYPE = "vsphere:client";

   private final DataService _dataService;
   private final ServiceRegistry _serviceRegistry;
   
   public UserSessionServiceImpl(DataService dataService, ServiceRegistry serviceRegistry) {
      // Only the data service is checked; a null registry is accepted here and only matters once
      // ping calls getServices on it.
      ValidationUtil.paramsNotNull(dataService);
      
      _dataService = dataService;
      _serviceRegistry = serviceRegistry;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vsphere.client.usersession.UserSessionServiceInternal#getUserSession()
    */
   @Override
   public UserSession getUserSession() {
      // Any Throwable is logged and mapped to null, so callers get the same null as for an
      // unstarted session.
      try {
         HttpSession httpSession = SessionUtil.getHttpSession();
         if (!isSessionUsable(httpSession)) {
            return null;
         }
         String userName = (String) SessionUtil.getData(UserSessionEx.USER_NAME, httpSession);
         // The stored user name marks a finished login; a session without it exists but was never
         // started.
         if (StringUtil.isNullOrEmpty(userName)) {
            _logger.info("getUserSession called on an inactive session.");
            return null; // session not started
         }
         
         UserSessionEx us = new UserSessionEx();
         us.userName = userName;
         HttpSession currentSession = SessionUtil.getHttpSession();
         us.clientId = SessionUtil.getClientId(currentSession);
         // The hashed id is derived from the raw client id just set, so the two always describe
         // the same client.
         us.hashedClientId = SessionUtil.getHashedClientId(us.clientId);
         Locale locale = ResourceUtil.getLocale();
         if (locale != null) {
            us.locale = locale.toString();
         }
         us.clientRef = getClientRef();
         SamlToken samlToken = VimSessionUtil.getSsoToken(currentSession);
         // Without an SSO token both the token XML and the groups stay null.
         us.samlTokenXml = samlToken != null ? samlToken.toXml() : null;
         if (samlToken != null) {
            Set<String> grupNames = (Set<String>) SsoUtil.getGroups(samlToken);
            // Copies the token's group names into an array sized to the set, so an empty set gives
            // an empty array.
            us.groups = (String[]) grupNames.toArray(new String[grupNames.size()]);
         }
         return us;

      } catch (Throwable t) {
         _logger.error("Failed to get the user session", t);

         return null;
      }
   }
   
   /**
    * Refuses null sessions and sessions already marked for logout, so no user data is read from a
    * session being torn down.
    */
   private boolean isSessionUsable(HttpSession httpSession) {
      if (httpSession == null) {
         _logger.info("getUserSession called on a missing session.");
         return false;
      }
      
      if (SessionUtil.isLogoutInitiated(httpSession)) {
         _logger.info("getUserSession called on a session that's logging out.");
         return false;
      }
      
      return true;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vsphere.client.usersession.UserSessionServiceInternal#initSession()
    */
   @SuppressWarnings("unchecked")
   @Override
   public SessionStartResult initSession() {
      
      SessionStartResult ssResult = new SessionStartResult();
      HttpSession httpSession = SessionUtil.getHttpSession();

      String sessionId = SessionUtil.getHashedSessionId(httpSession);
      _logger.debug("Initializing user session for: " + sessionId);
      
      CountDownLatch sessionMonitor = SessionUtil
            .getSessionMonitor(httpSession);
      
      _logger.debug("Beginning wait for session initialization monitor: "
            + sessionId);
      
      // Waits on the session monitor latch, which the login flow is expected to count down, before
      // any session errors or data are read.
      BlockingUtil.awaitUninterruptibly(sessionMonitor);
      
      _logger.debug("Session has been initialized: " + sessionId);

      // Handle session errors:
      List<Throwable> errors = (List<Throwable>) SessionUtil.getData(
            "sessionError", httpSession);
      // A null list means no errors were recorded and ssResult.errors keeps its default; each
      // stored Throwable becomes one MethodFault in the same order, so two errors give a
      // two-element array.
      if (errors != null) {
         List<MethodFault> methodFaults = new ArrayList<MethodFault>();
         for (Throwable t : errors) {
            methodFaults.add(MixedUtil.getMethodFault(t));
         }
         ssResult.errors = methodFaults.toArray(new MethodFault[0]);
      } 
      
      // Filled even when errors were found, and null if the session never received a user name.
      ssResult.userSession = getUserSession();
      
      return ssResult;
   }


   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.usersession.UserSessionServiceInternal#ping()
    */
   @SuppressWarnings("unchecked")
   @Override
   /**
    * Ping implementation for the application
    */
   public void ping() {
      // May be null, for example on a session that is logging out; each PingService receives it
      // unchanged.
      UserSession session = getUserSession();
      List<PingService> pingServices = (List<PingService>)_serviceRegistry.getServices(PingService.class.getName());
      // No registered ping services means there is nothing to do.
      if (pingServices == null) {
         return;
      }
      for (PingService pingService : pingServices) {
         String pingServiceName = pingService.getClass().getName();
         // A failing service is logged and skipped so the remaining services are still pinged.
         try {
            _logger.info("Pinging service - " + pingServiceName );
            pingService.ping(session);
         } catch (Exception e) {
            _logger.error("Ping failed on service - " + pingServiceName, e);
         }
      }
   }

   @Override
   /**
    * Session ping only to intimate the server of client's presence and won't result in any action
    */
   public void sessionPing() {
      _logger.debug("Session request.");
   }

   private Object getClientRef() {
      Constraint constraint = new Constraint();
      constraint.targetType = CLIENT_OBJECT_TYPE;
                               
      // Requests only the id property of every object of the client type.
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            new String[] { "id" });
      
      Object retVal = null;
      try {
         ResultSet rs = QueryUtil.getData(_dataService, query);
         // A null result set, zero items or a query exception all give a null clientRef; with
         // several items only the first item's resourceObject is used.
         if (rs != null 
               && rs.items != null 
               && rs.items.length > 0) {
            retVal = rs.items[0].resourceObject;
         } 
      } catch (Exception e) {
         _logger.error(e);
      }
      
      return retVal;
   }
   
}

package com.vmware.vise.vim.commons;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import javax.servlet.http.HttpSession;

/**
 * The manager-server side of the current user session: the linked groups of
 * servers it is connected to (kept in the session data), the connection to each
 * server by its guid, and the user's SSO token. The session is the current
 * thread's (see {@link SessionUtil}) unless one is given.
 */
public class VimSessionUtil extends SessionUtil {
   protected VimSessionUtil() {
   }

   /**
    * @return the registry of the current session, created when it has none; null
    *       outside a session
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      LinkedVcGroupRegistry registry =
            (LinkedVcGroupRegistry) getData(LinkedVcGroupRegistryImpl.SESSION_KEY);
      if (registry != null) {
         return registry;
      }
      try {
         return (LinkedVcGroupRegistry) setDataIfAbsent(LinkedVcGroupRegistryImpl.SESSION_KEY,
               new LinkedVcGroupRegistryImpl());
      } catch (SessionDataContainerMissingException e) {
         return null;
      }
   }

   /**
    * @return the registry of the session, created when it has none
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry(HttpSession session) {
      LinkedVcGroupRegistry registry =
            (LinkedVcGroupRegistry) getData(LinkedVcGroupRegistryImpl.SESSION_KEY, session);
      if (registry != null) {
         return registry;
      }
      return (LinkedVcGroupRegistry) setDataIfAbsent(LinkedVcGroupRegistryImpl.SESSION_KEY,
            new LinkedVcGroupRegistryImpl(), session);
   }

   /**
    * @return the registry of the client, null when it has none
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistryByClientId(String clientId) {
      return (LinkedVcGroupRegistry) getData(LinkedVcGroupRegistryImpl.SESSION_KEY, clientId);
   }

   /**
    * @param serviceGuid the server's guid; null for the start-up server of the
    *       session's first group
    * @return the connection of the current session to the server, null when the
    *       session has none
    */
   public static VcService getService(String serviceGuid) {
      return findService(getLinkedVcGroupRegistry(), serviceGuid);
   }

   public static VcService getService(String serviceGuid, HttpSession session) {
      return findService(session != null ? getLinkedVcGroupRegistry(session)
            : getLinkedVcGroupRegistry(), serviceGuid);
   }

   public static VcService getServiceByClientId(String serviceGuid, String clientId) {
      return findService(getLinkedVcGroupRegistryByClientId(clientId), serviceGuid);
   }

   private static VcService findService(LinkedVcGroupRegistry registry, String serviceGuid) {
      if (registry == null) {
         return null;
      }
      LinkedVcGroup[] groups = registry.getLinkedVcGroups();
      if (serviceGuid == null) {
         return groups.length > 0 ? groups[0].getStartUpVcService() : null;
      }
      for (LinkedVcGroup group : groups) {
         VcService service = group.getVcService(serviceGuid);
         if (service != null) {
            return service;
         }
      }
      return null;
   }

   /**
    * @return the SSO domain of the server, null when the session has no
    *       connection to it
    */
   public static SsoDomain getSsoDomain(String serviceGuid) {
      VcService service = getService(serviceGuid);
      return service != null ? service.getSsoDomain() : null;
   }

   /**
    * @return the current user's SSO token, null when there is none
    */
   public static SamlToken getSsoToken() {
      return AuthSessionUtil.getSsoToken(getHttpSession());
   }

   public static SamlToken getSsoToken(HttpSession session) {
      return AuthSessionUtil.getSsoToken(session);
   }

   /**
    * @return whether the session is connected to a host rather than to VCs
    */
   public static boolean isHostClient() {
      LinkedVcGroupRegistry registry = getLinkedVcGroupRegistry();
      if (registry == null) {
         return false;
      }
      LinkedVcGroup[] groups = registry.getLinkedVcGroups();
      return groups.length > 0 && groups[0].isHostClient();
   }
}

package com.vmware.vsphere.client.pbm.util;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.pbm.LocationLookupException;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Session-scoped registry of {@link PbmService} instances.
 */
public class PbmSessionUtil {
   /**
    * Session attribute key for the map of services, keyed by cookie.
    */
   private static final String PBM_SERVICE_MAP = "com.vmware.vsphere.client.pbm.util.PBM_SERVICE_MAP";

   /**
    * Key of the per-session object that guards access to that map.
    */
   private static final String PBM_SYNC_OBJ_KEY = "com.vmware.vsphere.client.pbm.util.PBM_SYNC_OBJ_KEY";

   /**
    * Get the PBM service of the vCenter the user is currently logged in
    *
    * @param cookie
    * @param pbmServiceFactory
    * @return
    * @throws LocationLookupException
    * @see getService(String cookie, HttpSession httpSession, PbmServiceFactory pbmServiceFactory)
    */
   public static PbmService getService(String cookie, PbmServiceFactory pbmServiceFactory)
         throws LocationLookupException {
      // Delegates with no HttpSession.
      return getService(cookie, /* httpSession */null, pbmServiceFactory);
   }

   /**
    * Retrieves the registered {@link PbmService} if the service exists. If not, it is created
    * through the {@link PbmServiceFactory} and registered.
    *
    * @param cookie to find the corresponding VcService
    * @param httpSession the current HTTP session
    * @param pbmServiceFactory creates the {@link PbmService} if it is not registered yet
    * @return the PbmService registered or created
    * @throws LocationLookupException
    */
   public static PbmService getService(String cookie, HttpSession httpSession,
         PbmServiceFactory pbmServiceFactory) throws LocationLookupException {
      PbmService pbmService = null;

      Object pbmServiceMapSyncObj = SessionUtil.getSyncObject(PBM_SYNC_OBJ_KEY, httpSession);
      Map<String, PbmService> pbmServiceMap;
      // Lookup here and registration below share one per-session lock, so concurrent requests
      // never touch the HashMap at the same time.
      synchronized (pbmServiceMapSyncObj) {
         pbmServiceMap = getPbmServiceMap(httpSession);
         
         if (pbmServiceMap.containsKey(cookie)) {
           return  pbmServiceMap.get(cookie);
         }
      }
      
      // The service is created outside the synchronized block
      VcService vcService = VimSessionUtil.getService(cookie, httpSession);
      pbmService = pbmServiceFactory.getService(vcService);
      
      // Register the service
      synchronized (pbmServiceMapSyncObj) {
         if (pbmServiceMap.containsKey(cookie)) {
            PbmService registered = pbmServiceMap.get(cookie);
            pbmService.logout();
            return registered;
         }
         pbmServiceMap.put(cookie, pbmService);
      }
      
      return pbmService;
   }

   /**
    * Logout of all registered PBM services for this user only
    *
    * @param user
    */
   @SuppressWarnings("unchecked")
   public static void logoutAllPbmServices(String user) {
      // Reads the map stored for the named user rather than for the current session. Every service
      // is logged out, but the map itself is not cleared.
      Map<String, PbmService> pbmServiceMap = (Map<String, PbmService>) SessionUtil
            .getData(PBM_SERVICE_MAP, user);
      if (pbmServiceMap == null || pbmServiceMap.isEmpty()) {
         return;
      }
      for (PbmService pbmService : pbmServiceMap.values()) {
         pbmService.logout();
      }
   }

   @SuppressWarnings("unchecked")
   private static Map<String, PbmService> getPbmServiceMap(HttpSession httpSession) {
      Map<String, PbmService> pbmServiceMap = (Map<String, PbmService>) (httpSession != null
            ? SessionUtil.getData(PBM_SERVICE_MAP, httpSession)
            : SessionUtil.getData(PBM_SERVICE_MAP));
      // Created and stored on first use, so later calls in the same session share the same map.
      if (pbmServiceMap == null) {
         pbmServiceMap = new HashMap<String, PbmService>();
         if (httpSession != null) {
            SessionUtil.setData(PBM_SERVICE_MAP, pbmServiceMap, httpSession);
         } else {
            SessionUtil.setData(PBM_SERVICE_MAP, pbmServiceMap);
         }
      }
      return pbmServiceMap;
   }
}

package com.vmware.vsphere.client.spbm.util;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vsphere.client.spbm.LocationLookupException;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Caches one PbmService per vCenter and vCenter session in the HTTP session data, so repeated
 * calls reuse the same service instance.
 */
public class PbmSessionUtil {
   /**
    * Session data key for the service map. logoutAllPbmServices reads the same key.
    */
   private static final String PBM_SERVICE_MAP =
         "com.vmware.vsphere.client.spbm.util.PBM_SERVICE_MAP";
   private static final String PBM_SYNC_OBJ_KEY =
         "com.vmware.vsphere.client.spbm.util.PBM_SYNC_OBJ_KEY";

   /**
    * Return the {@link PbmService} for the vCenter with the given GUID, using
    * the current {@link javax.servlet.http.HttpSession}.
    *
    * @see PbmSessionUtil#getService(String, HttpSession, PbmServiceFactory)
    */
   public static PbmService getService(
         String vcGuid,
         PbmServiceFactory pbmServiceFactory) throws LocationLookupException {
      return getService(vcGuid, null, pbmServiceFactory);
   }

   /**
    * Return the PBM service instance for the vCenter with the given GUID within
    * the vCenter session of the caller with the given {@link HttpSession} or,
    * if {@code session} equals {@code null}, for the current vCenter session.
    *
    * @param session
    *           - an HttpSession instance, or {@code null}
    * @return the PBM service, or {@code null} if the vCenter has no connection
    *         info
    */
   public static PbmService getService(
         String vcGuid,
         HttpSession session,
         PbmServiceFactory pbmServiceFactory) throws LocationLookupException {

      VcService vcService = VimSessionUtil.getService(
            vcGuid, session);
      // A null key means there is no service or no connection info. The caller then gets null
      // instead of an exception.
      String pbmServiceKey = getPbmServiceKey(vcService);
      if (pbmServiceKey == null) {
         return null;
      }

      Map<String, PbmService> serviceMap = null;

      // First check if the PbmService instance is already in the pbm service
      // map stored in the HTTP session.
      Object syncObject = SessionUtil.getSyncObject(
            PBM_SYNC_OBJ_KEY, session);
      // The lookup runs under the per-session sync object, because the cached map is a plain
      // HashMap shared by concurrent requests of the session.
      synchronized(syncObject) {
         serviceMap = getPbmServiceMap(session);
         Object pbmService = serviceMap.get(pbmServiceKey);
         if (pbmService instanceof PbmService) {
            return (PbmService) pbmService;
         }
      }

      // If no cached PbmService instance is stored in the HTTP session, create
      // and save one for the current vCenter session.
      PbmService pbmService = pbmServiceFactory.getService(vcService);
      // The factory call above runs outside the lock, so it does not hold up other requests of the
      // same session. A service that another request registered meanwhile is kept, and this one
      // is logged out.
      synchronized(syncObject) {
         Object registered = serviceMap.get(pbmServiceKey);
         if (registered instanceof PbmService) {
            pbmService.logout();
            return (PbmService) registered;
         }
         serviceMap.put(pbmServiceKey, pbmService);
      }

      return pbmService;
   }

   private static String getPbmServiceKey(VcService vcSerice) {
      if (vcSerice == null) {
         return null;
      }

      VcServiceConnectionInfo vcServiceConnectionInfo = vcSerice.getConnectionInfo();
      if (vcServiceConnectionInfo == null) {
         return null;
      }

      // Guid "g1" with cookie "c1" gives the key "g1:c1". A different session cookie for the same
      // vCenter therefore gets its own cached service.
      return vcSerice.getServiceGuid() + ":"
            + vcServiceConnectionInfo.getSessionCookie();
   }

   /**
    * Calls logout on all PbmService instances stored in the session of the
    * given client, if such instances exist.
    *
    * @param clientId
    */
   public static void logoutAllPbmServices(String clientId) {
      Map<String, PbmService> serviceMap =
            (Map<String, PbmService>) SessionUtil.getData(PBM_SERVICE_MAP,
                  clientId);

      // If nothing is cached for the client, there is nothing to log out.
      if (serviceMap == null || serviceMap.isEmpty()) {
         return;
      }

      for (PbmService pbmService: serviceMap.values()) {
         pbmService.logout();
      }
   }

   private static Map<String, PbmService> getPbmServiceMap(HttpSession session) {
      Map<String, PbmService> serviceMap =
            (Map<String, PbmService>) (session != null
                  ? SessionUtil.getData(PBM_SERVICE_MAP, session)
                  : SessionUtil.getData(PBM_SERVICE_MAP));
      // The map is created on first use and stored back, so later calls share the same instance.
      if (serviceMap == null) {
         serviceMap = new HashMap<String, PbmService>();
         if (session != null) {
            SessionUtil.setData(PBM_SERVICE_MAP, serviceMap, session);
         } else {
            SessionUtil.setData(PBM_SERVICE_MAP, serviceMap);
         }
      }

      return serviceMap;
   }
}

package com.vmware.vsphere.client.sms.util;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.impl.LocationLookupException;
import com.vmware.vsphere.client.sms.impl.SmsServiceFactory;
import com.vmware.vsphere.client.sms.SmsServiceUnableToConnectException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Session utility class for managing SMS services associated to a vSphere connection.
 * All SMS services are obtained using the
 * {@linkplain SmsServiceFactory#connectSmsService(VcService)}.
 */
public class SmsSessionUtil extends SessionUtil {

   private static final String SMS_SERVICE_MAP =
      "com.vmware.vsphere.client.sms.util.SMS_SERVICE_MAP";

   // Synchronization object for the operation that gets the SMS service object.
   private static final String SMS_SYNC_OBJ_KEY =
      "com.vmware.vsphere.client.sms.util.SMS_SYNC_OBJ_KEY";

   /**
    * Gets the SMS service for the given service guid without an HTTP session.
    * If a valid SMS service object is already stored, it is returned. Otherwise a new
    * SMS service connection is created from the VIM service connection information,
    * stored and returned to the caller.
    */
   public static SmsService getService(String serviceGuid, SmsServiceFactory serviceFactory)
      throws LocationLookupException, SmsServiceUnableToConnectException {

      return getService(serviceGuid, null, serviceFactory);
   }

   /**
    * Gets the service for the specified service guid and session.
    * See {@link #getService(String, SmsServiceFactory)}
    */
   public static SmsService getService(String serviceGuid, HttpSession session, SmsServiceFactory svcFactory)
      throws LocationLookupException, SmsServiceUnableToConnectException {

      Map<String, SmsService> smsMap = null;

      // This sync object guards every read and write of the SMS service map.
      Object syncObj = getSyncObject(SMS_SYNC_OBJ_KEY, session);
      synchronized (syncObj) {
         // Get the SMS connection associated with the VC connection id.
         smsMap = getSmsServiceMap(session);
         // A stored entry is returned without reconnecting.
         if (smsMap.containsKey(serviceGuid)) {
            return smsMap.get(serviceGuid);
         }
      }

      // Otherwise, we need to create the SMS connection.
      VcService vcService = VimSessionUtil.getService(serviceGuid, session);
      // The connect runs outside the lock, so a slow connection does not hold up other callers. If
      // it throws, nothing is stored. Two callers that miss at once may both connect, and the
      // later put replaces the earlier entry.
      SmsService smsService = svcFactory.connectSmsService(vcService);
      synchronized (syncObj) {
         smsMap.put(serviceGuid, smsService);
      }

      return smsService;
   }

   /**
    * Logs out all SMS services associated to the given client.
    */
   public static void logoutAllSmsServices(String sessionId) {
      // The lookup goes by session id rather than HttpSession, so it works when only the id is
      // known.
      Map<String, SmsService> smsMap =
         (Map<String, SmsService>) SessionUtil.getData(SMS_SERVICE_MAP, sessionId);
      if (smsMap == null || smsMap.isEmpty()) {
         // No SMS services to log out.
         return;
      }

      // Each stored service is logged out. The map itself is left in place.
      for (SmsService smsService : smsMap.values()) {
         smsService.logout();
      }

   }

   /**
    * Gets the SMS services map from the given session (null: the current one). If there isn't one
    * associated - it creates an empty one, stores it and returns it.
    */
   private static Map<String, SmsService> getSmsServiceMap(HttpSession session) {
      // The map is created lazily on first use. getService calls this while holding the sync
      // object, so two callers there cannot both create it.
      Map<String, SmsService> smsMap = (Map<String, SmsService>) (session != null
            ? getData(SMS_SERVICE_MAP, session) : getData(SMS_SERVICE_MAP));
      if (smsMap == null) {
         smsMap = new HashMap<String, SmsService>();
         if (session != null) {
            setData(SMS_SERVICE_MAP, smsMap, session);
         } else {
            setData(SMS_SERVICE_MAP, smsMap);
         }
      }

      return smsMap;
   }

}

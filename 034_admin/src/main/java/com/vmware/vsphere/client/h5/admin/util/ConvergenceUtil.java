/*
 * Helpers that resolve a session's server entries to service names through their service GUIDs,
 * test whether a given endpoint name is among them, and wrap an error message in a JSON-style
 * response body.
 */
package com.vmware.vsphere.client.h5.admin.util;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.vim.commons.VcServiceUtil;

import java.util.Collections;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ConvergenceUtil {
   
   /**
    * Scans the session's servers in order and stops at the first exact, case-sensitive name match;
    * a null session or server list yields false.
    */
   public static boolean checkEndPointExist(UserSession userSession, String endPoint) {
      if(userSession != null) {
         if(userSession.serversInfo != null) {
            for (ServerInfo serverInfo : userSession.serversInfo) {
               String serviceGuid = serverInfo.serviceGuid;
               String vcName = VcServiceUtil.getServiceName(serviceGuid);
               if(vcName.equals(endPoint)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   public static ResponseEntity<?> createErrorResponseEntity(
         String errorMessage, HttpStatus status) {
      // The body is a one-entry map keyed "message".
      return new ResponseEntity<>(Collections.singletonMap(
            "message", errorMessage), status);
   }

   // Given serverinfo object, return the VC server name
   public static String getServerName(ServerInfo sinfo) {
      // Callers get an empty string rather than null when no server info is given.
      String retValue = "";

      if (sinfo != null) {
         retValue = VcServiceUtil.getServiceName(sinfo.serviceGuid);
      }
      return retValue;
   }

}

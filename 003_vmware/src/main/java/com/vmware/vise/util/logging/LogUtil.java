package com.vmware.vise.util.logging;

import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;

/**
 * Logging helpers: the operation id logger and the request and session details
 * that log lines of a thread carry (in the logging context, MDC).
 */
public final class LogUtil {
   /** The log context keys. */
   private static final String OP_ID_KEY = "opId";
   private static final String SESSION_KEY = "sessionId";
   private static final String CLIENT_KEY = "clientId";

   private static final Log OP_ID_LOGGER = LogFactory.getLog("com.vmware.vise.opId");

   private LogUtil() {
   }

   /** How much of something is to be logged. */
   public enum LogLevel {
      OFF, DEBUG, TRACE
   }

   /**
    * @return the logger of the operations (requests, calls to servers) by id
    */
   public static Log getOpIdLogger() {
      return OP_ID_LOGGER;
   }

   /**
    * Puts the request's operation id and hashed session and client ids into the
    * thread's log context.
    */
   public static void putRequestInfoIntoLogContext(HttpServletRequest request) {
      MDC.put(OP_ID_KEY, OpIdUtil.getOrGenerateOpIdPrefix(request));
      putSessionInfoIntoLogContext(SessionUtil.getSessionInfoObject(request.getSession(false)));
   }

   public static void putSessionInfoIntoLogContext(SessionUtil.HashedSessionInfo sessionInfo) {
      if (sessionInfo == null) {
         return;
      }
      putOrRemove(SESSION_KEY, sessionInfo.getHashedSessionId());
      putOrRemove(CLIENT_KEY, sessionInfo.getHashedClientId());
   }

   public static void removeRequestInfoFromLogContext() {
      MDC.remove(OP_ID_KEY);
      MDC.remove(SESSION_KEY);
      MDC.remove(CLIENT_KEY);
   }

   /**
    * @return the text with line breaks and other control characters replaced, so
    *       that it cannot forge log lines
    */
   public static String sanitize(String text) {
      if (text == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(text.length());
      for (char c : text.toCharArray()) {
         sb.append(Character.isISOControl(c) ? '_' : c);
      }
      return sb.toString();
   }

   /**
    * @return the object printed for a log line
    */
   public static String toString(Object object) {
      return com.vmware.vise.util.ObjectUtil.prettyPrint(object);
   }

   private static void putOrRemove(String key, String value) {
      if (value != null) {
         MDC.put(key, value);
      } else {
         MDC.remove(key);
      }
   }
}

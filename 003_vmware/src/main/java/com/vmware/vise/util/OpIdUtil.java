package com.vmware.vise.util;

import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.slf4j.MDC;

/**
 * Operation ids: the prefix that ties the log lines and server calls of one
 * request together, and a custom prefix that narrows it down within the request
 * (e.g. to one data provider call).
 */
public final class OpIdUtil {
   /** The header in which a client may send its own operation id. */
   private static final String OP_ID_HEADER = "X-Request-Id";
   private static final String OP_ID_ATTRIBUTE = OpIdUtil.class.getName() + ".opIdPrefix";
   private static final String CUSTOM_PREFIX_KEY = "customOpIdPrefix";

   private OpIdUtil() {
   }

   /**
    * @return the request's operation id prefix: the one already given to it, the
    *       one its client sent, or a new random one (also on a thread that took the
    *       request on, which reads nothing of it, for it may have ended)
    */
   public static String getOrGenerateOpIdPrefix(HttpServletRequest request) {
      if (SessionUtil.isHttpRequestTakenOn()) {
         return newPrefix();
      }
      String prefix = (String) request.getAttribute(OP_ID_ATTRIBUTE);
      if (prefix == null) {
         prefix = request.getHeader(OP_ID_HEADER);
         if (prefix == null || prefix.trim().isEmpty()) {
            prefix = newPrefix();
         } else {
            prefix = LogUtil.sanitize(prefix.trim());
         }
         request.setAttribute(OP_ID_ATTRIBUTE, prefix);
      }
      return prefix;
   }

   private static String newPrefix() {
      return Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36);
   }

   /**
    * @return the current thread's custom prefix, null when none is set
    */
   public static String getCustomOpIdPrefix() {
      return MDC.get(CUSTOM_PREFIX_KEY);
   }

   /**
    * Sets the current thread's custom prefix; null removes it.
    */
   public static void setCustomOpIdPrefix(String prefix) {
      if (prefix == null) {
         MDC.remove(CUSTOM_PREFIX_KEY);
      } else {
         MDC.put(CUSTOM_PREFIX_KEY, prefix);
      }
   }

   /**
    * @return how a call of the method is logged: reads (get..., is..., retrieve...,
    *       query...) at trace level, other calls at debug level, OFF when the
    *       logger does not log that level
    */
   public static LogUtil.LogLevel determineLogLevelFor(Log logger, Method method) {
      String name = method.getName();
      boolean read = name.startsWith("get") || name.startsWith("is")
            || name.startsWith("retrieve") || name.startsWith("query");
      if (read) {
         return logger.isTraceEnabled() ? LogUtil.LogLevel.TRACE : LogUtil.LogLevel.OFF;
      }
      return logger.isDebugEnabled() ? LogUtil.LogLevel.DEBUG : LogUtil.LogLevel.OFF;
   }
}

package com.vmware.vsphere.vcde.logging;

import java.text.MessageFormat;

import org.slf4j.helpers.MessageFormatter;

/**
 * Logging facade of the vcde libraries over slf4j. Messages take {0}-style arguments
 * (java.text.MessageFormat); an apostrophe in a message is printed as written. The exception is
 * either given first or, as with slf4j, as the last argument. Messages are only formatted when
 * their level is enabled.
 */
public class Logger {

   private final org.slf4j.Logger log;

   public Logger(org.slf4j.Logger log) {
      this.log = log;
   }

   public boolean isTraceEnabled() {
      return log.isTraceEnabled();
   }

   public boolean isDebugEnabled() {
      return log.isDebugEnabled();
   }

   public boolean isErrorEnabled() {
      return log.isErrorEnabled();
   }

   public void trace(String message, Object... args) {
      trace(null, message, args);
   }

   public void trace(Throwable t, String message, Object... args) {
      if (log.isTraceEnabled()) {
         log.trace(format(message, args), cause(t, args));
      }
   }

   public void debug(String message, Object... args) {
      debug(null, message, args);
   }

   public void debug(Throwable t, String message, Object... args) {
      if (log.isDebugEnabled()) {
         log.debug(format(message, args), cause(t, args));
      }
   }

   public void info(String message, Object... args) {
      info(null, message, args);
   }

   public void info(Throwable t, String message, Object... args) {
      if (log.isInfoEnabled()) {
         log.info(format(message, args), cause(t, args));
      }
   }

   public void warn(String message, Object... args) {
      warn(null, message, args);
   }

   public void warn(Throwable t, String message, Object... args) {
      if (log.isWarnEnabled()) {
         log.warn(format(message, args), cause(t, args));
      }
   }

   public void error(String message, Object... args) {
      error(null, message, args);
   }

   public void error(Throwable t, String message, Object... args) {
      if (log.isErrorEnabled()) {
         log.error(format(message, args), cause(t, args));
      }
   }

   private static String format(String message, Object[] args) {
      if (args == null || args.length == 0) {
         return message;
      }
      try {
         return MessageFormat.format(message.replace("'", "''"), args);
      } catch (IllegalArgumentException e) {
         // not a MessageFormat pattern, e.g. slf4j-style {} placeholders
         return MessageFormatter.arrayFormat(message, args).getMessage();
      }
   }

   private static Throwable cause(Throwable t, Object[] args) {
      if (t == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
         return (Throwable) args[args.length - 1];
      }
      return t;
   }
}

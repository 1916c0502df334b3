package com.vmware.vsphere.vcde.logging.helper;

import com.vmware.vsphere.vcde.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * Hands out the vcde logging facade for a logger name.
 */
public class LoggerHelper {

   private LoggerHelper() {
   }

   public static Logger getLogger(String name) {
      return new Logger(LoggerFactory.getLogger(name));
   }

   public static Logger getLogger(Class<?> clazz) {
      return getLogger(clazz.getName());
   }
}

/*
 * One logger per "type" or "type:instance" key is created lazily and kept for the life of the
 * process in a concurrent map. The first request for a key also registers it with
 * DiagnosticsValueCollector, which then reports it under that same key.
 */
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsLoggerImpl;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one DiagnosticsLogger per component (and instance name); each is registered with the
 * DiagnosticsValueCollector when it is first asked for, under the name "type[:instance]".
 */
public class DiagnosticsLoggerFactory {

   /**
    * Created eagerly, so every caller shares one map of loggers.
    */
   private static final DiagnosticsLoggerFactory instance = new DiagnosticsLoggerFactory();

   private final ConcurrentMap<String, DiagnosticsLoggerImpl> loggers =
         new ConcurrentHashMap<String, DiagnosticsLoggerImpl>();

   private DiagnosticsLoggerFactory() {
   }

   public static DiagnosticsLoggerFactory getInstance() {
      return instance;
   }

   public DiagnosticsLogger getLogger(ComponentType componentType) {
      return getLogger(componentType.getMBeanName());
   }

   public DiagnosticsLogger getLogger(ComponentType componentType, String name) {
      // For example, API_CALLS with "Test" gives the key "ApiCalls:Test".
      return getLogger(componentType.getMBeanName() + ":" + name);
   }

   private DiagnosticsLogger getLogger(String key) {
      DiagnosticsLoggerImpl logger = loggers.get(key);
      if (logger == null) {
         DiagnosticsLoggerImpl created = new DiagnosticsLoggerImpl(key);
         // putIfAbsent picks a single winner when threads race on a new key. A losing thread drops
         // its own instance and returns the one already stored.
         logger = loggers.putIfAbsent(key, created);
         if (logger == null) {
            logger = created;
            // Only the instance that was actually stored is registered, so each key is registered
            // once.
            DiagnosticsValueCollector.getInstance().register(created);
         }
      }
      return logger;
   }
}

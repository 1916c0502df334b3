package com.vmware.vise.util.service.impl;

import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service registry held in memory: the start publishes each service under the
 * names of the classes it serves as, and listeners are told of every change.
 */
public class InMemoryServiceRegistry implements ServiceRegistry {
   private static final Log _logger = LogFactory.getLog(InMemoryServiceRegistry.class);

   private final Map<String, List<Object>> _services = new ConcurrentHashMap<>();
   private final Map<String, List<ServiceListener>> _listeners = new ConcurrentHashMap<>();

   /**
    * Publishes a service under a class name and tells the listeners of that name.
    */
   public synchronized void registerService(String className, Object service) {
      List<Object> services = _services.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>());
      if (services.contains(service)) {
         return;
      }
      services.add(service);
      for (ServiceListener listener : listeners(className)) {
         try {
            listener.serviceAdded(service);
         } catch (RuntimeException e) {
            _logger.error("Listener for " + className + " failed on the added service " + service, e);
         }
      }
   }

   /**
    * Withdraws a service published under a class name and tells the listeners.
    */
   public synchronized void unregisterService(String className, Object service) {
      List<Object> services = _services.get(className);
      if (services == null || !services.remove(service)) {
         return;
      }
      for (ServiceListener listener : listeners(className)) {
         try {
            listener.serviceRemoved(service);
         } catch (RuntimeException e) {
            _logger.error("Listener for " + className + " failed on the removed service " + service, e);
         }
      }
   }

   @Override
   public synchronized void registerServiceListener(String className, ServiceListener listener) {
      _listeners.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(listener);
      for (Object service : getServices(className)) {
         listener.serviceAdded(service);
      }
   }

   @Override
   public List<Object> getServices(String className) {
      List<Object> services = _services.get(className);
      return services != null ? new ArrayList<>(services) : new ArrayList<>();
   }

   private List<ServiceListener> listeners(String className) {
      List<ServiceListener> listeners = _listeners.get(className);
      return listeners != null ? listeners : new ArrayList<ServiceListener>();
   }
}

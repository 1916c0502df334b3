/*
 * Keeps string-keyed settings, the listeners interested in them, and named jobs. registerSetting
 * stores an initial value together with the value type's one-String constructor. set and setAll
 * run that constructor to check a value before storing it, then notify setting listeners on a
 * copied list outside the lock. run hands the arguments to the run listeners registered for a key.
 * On the first context refresh with non-empty settings, the settings are copied as defaults, which
 * reset restores. The AsyncContext overloads delegate to the plain methods and complete the
 * context afterwards.
 */
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vsphere.vcde.diagnostics.StressService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class StressServiceImpl implements StressService, ApplicationListener<ContextRefreshedEvent> {

   private static final Logger logger = LoggerHelper.getLogger(StressServiceImpl.class.getName());

   
   /**
    * Empty until onApplicationEvent copies the settings into it.
    */
   private final Map<String, String> defaultSettings = new ConcurrentHashMap<>();
   private final Map<String, String> settings = new ConcurrentHashMap<>();

   // Stores the constructors from string for creating objects of the registered types
   private Map<String, Constructor<?>> converterConstructors = new ConcurrentHashMap<>();
   /**
    * The maps are concurrent but the lists inside them are plain ArrayLists, so every read or
    * change of a list happens under lock.
    */
   private Map<String, Collection<SettingListener>> settingListeners = new ConcurrentHashMap<>();
   private Map<String, Collection<RunListener>> runListeners = new ConcurrentHashMap<>();

   private final Object lock = new Object();

   /**
    * If set throws, the context is never completed and the exception propagates.
    */
   public void set(String key, String value, AsyncContext<Void> asyncContext) {
      set(key, value);
      asyncContext.setResult(null);
   }

   public void set(String key, String value) {
      // Validation comes first, so a rejected value is neither stored nor announced.
      testValue(key, value);
      settings.put(key, value);
      notifyListeners(key, value);
   }

   /**
    * The list is copied under the lock, so callbacks run without holding it and may register
    * listeners themselves. An exception from one listener is logged and the remaining listeners
    * are still called.
    */
   private void notifyListeners(String key, String value) {
      Collection<SettingListener> listeners;
      synchronized (lock) {
         listeners = settingListeners.get(key);
         if (listeners == null) {
            return;
         }
         listeners = new ArrayList<SettingListener>(listeners);
      }
      for (SettingListener listener : listeners) {
         try {
            listener.settingChanged(key, value);
         } catch (Exception t) {
            logger.error(t, "Failed to notify setting listener: key={0}, value={1}",
                  new Object[] {key, value});
         }
      }
   }

   public void setAll(Map<String, String> settings, AsyncContext<Void> asyncContext) {
      // Every value is checked before any is stored, so one bad value rejects the whole map.
      for (Map.Entry<String, String> setting : settings.entrySet()) {
         testValue(setting.getKey(), setting.getValue());
      }
      this.settings.putAll(settings);
      // Notification starts only after all values are stored, so a listener sees the whole batch
      // applied.
      for (Map.Entry<String, String> setting : settings.entrySet()) {
         notifyListeners(setting.getKey(), setting.getValue());
      }
      asyncContext.setResult(null);
   }

   public void get(String key, AsyncContext<String> asyncContext) {
      asyncContext.setResult(settings.get(key).toString());
   }

   public void getAll(AsyncContext<Map<String, String>> asyncContext) {
      // An unmodifiable view of the live map, so it reflects later changes.
      asyncContext.setResult(Collections.unmodifiableMap(settings));
   }

   public void run(String key, Map<String, String> arguments, AsyncContext<Void> asyncContext) {
      logger.debug("Run job {0} with arguments {1}...", new Object[] {key, arguments});
      Collection<RunListener> listenersForKey;
      synchronized (lock) {
         listenersForKey = runListeners.get(key);
         if (listenersForKey != null) {
            listenersForKey = new ArrayList<RunListener>(listenersForKey);
         }
      }
      if (listenersForKey == null || listenersForKey.isEmpty()) {
         logger.warn("No such job {0}", new Object[] {key});
         throw new NotFound();
      }
      // Listeners run in registration order. An exception from one stops the rest, and the context
      // is then not completed.
      for (RunListener runListener : listenersForKey) {
         logger.trace("Invoking listener {0}...", new Object[] {runListener});
         runListener.run(key, arguments);
         logger.trace("Invoked listener {0}", new Object[] {runListener});
      }
      logger.debug("Ran job {0} with arguments {1}", new Object[] {key, arguments});
      asyncContext.setResult(null);
   }

   public void reset(AsyncContext<Void> asyncContext) {
      reset();
      asyncContext.setResult(null);
   }

   public void reset() {
      // Keys that are not in the defaults are removed first, then every default value is restored
      // and its listeners are notified, as set does. Before the context refresh the defaults are
      // empty, so reset clears all settings.
      Set<String> unknownKeys = new HashSet<String>(settings.keySet());
      // Example: defaults {a=1} and settings {a=5, b=2} end as {a=1}; only a's listeners are
      // notified, with 1.
      unknownKeys.removeAll(defaultSettings.keySet());
      settings.keySet().removeAll(unknownKeys);
      settings.putAll(defaultSettings);
      for (Map.Entry<String, String> setting : defaultSettings.entrySet()) {
         notifyListeners(setting.getKey(), setting.getValue());
      }
   }

   // Checks that the value can be converted with the String constructor registered for the key
   private void testValue(String key, String value) {
      Constructor<?> constructor = converterConstructors.get(key);
      // A key without a converter accepts any string.
      if (constructor == null) {
         return;
      }
      try {
         // The instance is discarded; only whether construction succeeds matters. For example, an
         // Integer converter given "abc" throws from its constructor, which surfaces as a
         // RuntimeException.
         constructor.newInstance(value);
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException e) {
         throw new RuntimeException("Value " + value + " cannot be converted to "
               + constructor.getDeclaringClass().getName());
      }
      return;
   }

   @Override
   public <T> void registerSetting(String key, T initialValue, Class<? extends T> valueType) {
      // Sanity check
      Constructor<?> constructor;
      try {
         // A null valueType uses String's own constructor, so any value passes.
         if (valueType == null)
            constructor = String.class.getConstructor(String.class);
         else
            constructor = valueType.getConstructor(String.class);
      } catch (NoSuchMethodException | SecurityException e) {
         throw new RuntimeException("No constructor with one-arg String type: " + valueType);
      }
      converterConstructors.put(key, constructor);
      // Second sanity check
      testValue(key, initialValue.toString());
      // Values are always stored as strings and converted again on each typed read.
      settings.put(key, initialValue.toString());

      synchronized (lock) {
         // Replaces any existing listener list for the key with an empty one, so a setting must be
         // registered before listeners are added for it.
         settingListeners.put(key, new ArrayList<SettingListener>());
      }
   }

   private <T> void registerListener(Map<String, Collection<T>> listenerMap, String key,
         T listener) {
      // Creates the list on first use; the lock keeps the create-and-add step atomic.
      synchronized (lock) {
         Collection<T> listeners = listenerMap.get(key);
         if (listeners == null) {
            listeners = new ArrayList<T>();
            listenerMap.put(key, listeners);
         }
         listeners.add(listener);
      }
   }

   @Override
   public void registerListener(String key, StressService.SettingListener listener) {
      registerListener(settingListeners, key, listener);
   }

   @Override
   public void registerListener(String key, StressService.RunListener listener) {
      registerListener(runListeners, key, listener);
   }

   /**
    * You may ask for any constructor type. We'll construct that and return to you.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T> T get(String key) {
      String value = settings.get(key);
      // Keys without a registered converter return the stored string as is
      Constructor<?> constructor = converterConstructors.get(key);
      if (constructor == null) {
         // The unchecked cast to T is not verified here; a mismatched T fails at the caller's use
         // of the value.
         return (T) value;
      }
      try {
         // For example, with an Integer converter the stored "42" yields a new Integer 42.
         return (T) constructor.newInstance(value);
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
            | InvocationTargetException e) {
         // We shouldn't be able to get here ... values are checked before they are stored
         assert false : "Could not create value from string";
         // With assertions disabled, the caller receives null.
         return null;
      }
   }

   @Override
   public boolean isRegistered(String key) {
      // Any key stored through set also counts, even without registerSetting.
      return settings.containsKey(key);
   }

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      // At this point, everyone who wants to register has done so
      if (!defaultSettings.isEmpty()) {
         // The snapshot is taken only once; a refresh while the defaults are still empty takes it
         // again.
         return;
      }
      // Includes any values changed by set before the refresh, not only initial values.
      defaultSettings.putAll(settings);

   }
}

package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;

/**
 * Settings and jobs that tests change and run at run time. A setting is registered with its
 * initial value and type; listeners hear of its changes, and run listeners are the jobs.
 */
public interface StressService {

   /** Told when a setting changes. */
   interface SettingListener {
      void settingChanged(String key, String value);
   }

   /** A job, run by its key. */
   interface RunListener {
      void run(String key, Map<String, String> arguments);
   }

   /**
    * Registers a setting; its type needs a constructor taking one String (null: String).
    */
   <T> void registerSetting(String key, T initialValue, Class<? extends T> valueType);

   void registerListener(String key, SettingListener listener);

   void registerListener(String key, RunListener listener);

   /** @return the setting, made from its string by the registered type */
   <T> T get(String key);

   boolean isRegistered(String key);
}

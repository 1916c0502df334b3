/*
 * Defines the fixed grouping of vCenter Server option keys into named settings sections, each with
 * its own type UID, and builds three lookups from those groups when the class is initialized. The
 * per-section key arrays are the single source. BASIC_SETTINGS joins them in section order,
 * SETTINGS_BY_SECTIONS maps each section key to its array, and TYPE_UID_BY_SECTIONS maps each
 * section key to its type UID. Both maps keep insertion order and hold nine sections. The advanced
 * section has a key and a type UID but no entry in either map, so it is left to whatever option
 * keys none of the arrays list.
 */
package com.vmware.vsphere.client.folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * vCenter server settings related constants and metadata definitions.
 */
public class VcServerSettingsInfo {

   /**
    * Type UID of the whole settings object; each section UID below extends it with one more path
    * segment.
    */
   public static final String TYPE_UID =
         "type://vcServer/settings";

   // Section sub-types
   public static final String RUNTIME_SETTINGS_TYPE_UID =
         "type://vcServer/settings/runtime";

   public static final String ACTIVE_DIRECTORY_SETTINGS_TYPE_UID =
         "type://vcServer/settings/activeDirectory";

   public static final String MAIL_SETTINGS_TYPE_UID =
         "type://vcServer/settings/mail";

   public static final String SNMP_SETTINGS_TYPE_UID =
         "type://vcServer/settings/snmp";

   public static final String PORTS_SETTINGS_TYPE_UID =
         "type://vcServer/settings/ports";

   public static final String TIMEOUT_SETTINGS_TYPE_UID =
         "type://vcServer/settings/timeout";

   public static final String LOG_SETTINGS_TYPE_UID =
         "type://vcServer/settings/log";

   public static final String DATABASE_SETTINGS_TYPE_UID =
         "type://vcServer/settings/database";

   public static final String SSL_SETTINGS_TYPE_UID =
         "type://vcServer/settings/ssl";

   public static final String ADVANCED_SETTINGS_TYPE_UID =
         "type://vcServer/settings/advanced";

   // Logical sections groups
   public static final String RUNTIME_SETTINGS_KEY = "runtimeSettings";
   public static final String ACTIVE_DIRECTORY_SETTINGS_KEY =
         "activeDirectorySettings";
   public static final String MAIL_SETTINGS_KEY = "mailSettings";
   public static final String SNMP_SETTINGS_KEY = "snmpSettings";
   public static final String PORTS_SETTINGS_KEY = "portsSettings";
   public static final String TIMEOUT_SETTINGS_KEY =
         "timeoutSettings";
   public static final String LOG_SETTINGS_KEY = "logSettings";
   public static final String DATABASE_SETTINGS_KEY = "databaseSettings";
   public static final String SSL_SETTINGS_KEY = "sslSettings";
   public static final String ADVANCED_SETTINGS_KEY = "advancedSettings";

   // Runtime settings
   public static final String[] RUNTIME_SETTINGS = new String[] {
         "instance.id",
         "VirtualCenter.ManagedIP",
         "VirtualCenter.InstanceName" };

   // Active directory
   public static final String[] ACTIVE_DIRECTORY_SETTINGS = new String[] {
         "ads.timeout",
         "ads.maxFetchEnabled",
         "ads.maxFetch",
         "ads.checkIntervalEnabled",
         "ads.checkInterval" };

   // Mail
   public static final String[] MAIL_SETTINGS = new String[] {
         "mail.smtp.server",
         "mail.sender" };

   // SNMP
   public static final String[] SNMP_SETTINGS = new String[] {
         "snmp.receiver.1.name",
         "snmp.receiver.1.enabled",
         "snmp.receiver.1.port",
         "snmp.receiver.1.community",
         "snmp.receiver.2.name",
         "snmp.receiver.2.enabled",
         "snmp.receiver.2.port",
         "snmp.receiver.2.community",
         "snmp.receiver.3.name",
         "snmp.receiver.3.enabled",
         "snmp.receiver.3.port",
         "snmp.receiver.3.community",
         "snmp.receiver.4.name",
         "snmp.receiver.4.enabled",
         "snmp.receiver.4.port",
         "snmp.receiver.4.community" };

   // Ports
   public static final String[] PORTS_SETTINGS = new String[] {
         "WebService.Ports.http",
         "WebService.Ports.https" };

   /**
    * Keys of the timeout section, stored under TIMEOUT_SETTINGS_KEY in SETTINGS_BY_SECTIONS and
    * joined into BASIC_SETTINGS after the ports keys.
    */
   public static final String[] TIMEOUT_SETTINGS = new String[] {
         "client.timeout.normal",
         "client.timeout.long" };

   // Logging options
   public static final String[] LOG_SETTINGS = new String[] {
         "log.level" };

   // Database settings
   public static final String[] DATABASE_SETTINGS = new String[] {
         "VirtualCenter.MaxDBConnection",
         "task.maxAgeEnabled",
         "task.maxAge",
         "event.maxAgeEnabled",
         "event.maxAge" };

   // SSL
   public static final String[] SSL_SETTINGS = new String[] {
         "client.VerifySSLCertificates" };

   // Basic settings
   public static final String[] BASIC_SETTINGS = createBasicSettings();

   /**
    * Joins the nine section arrays in the same order as the maps below. With 3+5+2+16+2+2+1+5+1
    * keys, the result holds 37 entries, and a key listed in two sections would appear twice
    * because a list, not a set, collects them. This runs during static initialization and reads
    * the arrays declared above it, which Java has already assigned because static fields
    * initialize in textual order. If this were moved above them, it would see null arrays and
    * Collections.addAll would throw a NullPointerException.
    */
   private static String[] createBasicSettings() {
      List<String> basicSettings = new ArrayList<String>();
      Collections.addAll(basicSettings, RUNTIME_SETTINGS);
      Collections.addAll(basicSettings, ACTIVE_DIRECTORY_SETTINGS);
      Collections.addAll(basicSettings, MAIL_SETTINGS);
      Collections.addAll(basicSettings, SNMP_SETTINGS);
      Collections.addAll(basicSettings, PORTS_SETTINGS);
      Collections.addAll(basicSettings, TIMEOUT_SETTINGS);
      Collections.addAll(basicSettings, LOG_SETTINGS);
      Collections.addAll(basicSettings, DATABASE_SETTINGS);
      Collections.addAll(basicSettings, SSL_SETTINGS);

      int size = basicSettings.size();
      // Passing an array of the exact size lets toArray fill that array directly instead of
      // allocating a second one.
      String[] settings = basicSettings.toArray(new String[size]);
      return settings;
   }

   /**
    * Like BASIC_SETTINGS, this must stay declared after the arrays it stores, or the map would be
    * built with null values.
    */
   public static final Map<String, String[]> SETTINGS_BY_SECTIONS =
         createSettingsMap();

   private static Map<String, String[]> createSettingsMap() {
      // LinkedHashMap keeps insertion order, so walking the keys yields the sections in the order
      // of the puts below. The unmodifiable wrapper returned at the end throws
      // UnsupportedOperationException on put or remove.
      Map<String, String[]> settingsMap = new LinkedHashMap<String, String[]>();

      settingsMap.put(RUNTIME_SETTINGS_KEY, RUNTIME_SETTINGS);
      settingsMap.put(ACTIVE_DIRECTORY_SETTINGS_KEY, ACTIVE_DIRECTORY_SETTINGS);
      settingsMap.put(MAIL_SETTINGS_KEY, MAIL_SETTINGS);
      settingsMap.put(SNMP_SETTINGS_KEY, SNMP_SETTINGS);
      settingsMap.put(PORTS_SETTINGS_KEY, PORTS_SETTINGS);
      settingsMap.put(TIMEOUT_SETTINGS_KEY, TIMEOUT_SETTINGS);
      settingsMap.put(LOG_SETTINGS_KEY, LOG_SETTINGS);
      settingsMap.put(DATABASE_SETTINGS_KEY, DATABASE_SETTINGS);
      settingsMap.put(SSL_SETTINGS_KEY, SSL_SETTINGS);

      // Advanced settings have no fixed key list; they are made of all
      // remaining options.

      return Collections.unmodifiableMap(settingsMap);
   }

   public static final Map<String, String> TYPE_UID_BY_SECTIONS =
         createTypeUidMap();

   private static Map<String, String> createTypeUidMap() {
      Map<String, String> typeMap = new LinkedHashMap<String, String>();

      // Holds the same nine section keys in the same order as SETTINGS_BY_SECTIONS, so a walk over
      // either map's keys visits the sections identically. A section added to one map has to be
      // added to the other to keep them aligned.
      typeMap.put(RUNTIME_SETTINGS_KEY, RUNTIME_SETTINGS_TYPE_UID);
      typeMap.put(ACTIVE_DIRECTORY_SETTINGS_KEY,
            ACTIVE_DIRECTORY_SETTINGS_TYPE_UID);
      typeMap.put(MAIL_SETTINGS_KEY, MAIL_SETTINGS_TYPE_UID);
      typeMap.put(SNMP_SETTINGS_KEY, SNMP_SETTINGS_TYPE_UID);
      typeMap.put(PORTS_SETTINGS_KEY, PORTS_SETTINGS_TYPE_UID);
      typeMap.put(TIMEOUT_SETTINGS_KEY, TIMEOUT_SETTINGS_TYPE_UID);
      typeMap.put(LOG_SETTINGS_KEY, LOG_SETTINGS_TYPE_UID);
      typeMap.put(DATABASE_SETTINGS_KEY, DATABASE_SETTINGS_TYPE_UID);
      typeMap.put(SSL_SETTINGS_KEY, SSL_SETTINGS_TYPE_UID);

      // Advanced settings are not included here.

      return Collections.unmodifiableMap(typeMap);
   }
}

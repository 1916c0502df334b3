/*
 * Holds the dotted property key names used to read connection URLs, the solution user's owner id
 * and keystore location, type, password and override settings from configuration.
 */
package com.vmware.vsphere.client;

/*
 * All keys used to retrieve configuration from resources
 */
public class ConfigKeyConstants {
   public static final String CM_URL = "cm.url";
   public static final String SCA_URL = "sca.url";
   public static final String SOLUTION_USER_OWNER_ID = "solution_user.owner_id";
   public static final String CERTIFICATE_ALIAS = "certificate.alias";
   public static final String KEYSTORE_PATH = "keystore.path";
   public static final String KEYSTORE_TYPE = "keystore.type";
   public static final String KEYSTORE_PASSWORD = "keystore.password";
   public static final String KEYSTORE_OVERRIDE_KEY = "keystore.override";
}

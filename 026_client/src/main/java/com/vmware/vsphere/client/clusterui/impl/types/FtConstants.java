/*
 * Holds string constants shared by fault tolerance views: values for state, configuration and
 * power, the ftState. and ftStatus. prefixes, which both end in a dot, and protection status
 * values.
 */
package com.vmware.vsphere.client.clusterui.impl.types;

public final class FtConstants {
   public static final String NEED_SECONDARY = "needSecondary";
   public static final String STARTING = "starting";

   public static final String DISABLED = "disabled";
   public static final String ENABLED = "enabled";
   public static final String RUNNING = "running";
   public static final String NOT_CONFIGURED = "notConfigured";

   public static final String POWERED_OFF = "poweredOff";
   public static final String POWERED_ON = "poweredOn";
   public static final String SUSPENDED = "suspended";

   // Fault Tolerance State

   public static final String FT_STATE = "ftState.";
   public static final String FT_STATUS = "ftStatus.";

   public static final String PROTECTED = "protected";
   public static final String NOT_RUNNING = "notRunning";
   public static final String NOT_PROTECTED = "notProtected";
}

package com.vmware.vsphere.client.h5.host.util;

import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.host.DateTimeInfo;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.Ruleset;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vsphere.client.h5.host.config.spec.TimeConfigSpec;

/**
 * This class manages UI tasks related to Time Configuration Tab on the Host
 * Configuration Page
 */
public class TimeConfigUtil {

   private static final String SERVICE_STATUS_NOT_FOUND   = "timeConfig.ntpServiceStatusNotFound";
   private static final String SERVICE_STATUS_STOPPED     = "timeConfig.ntpServiceStatusStopped";
   private static final String SERVICE_STATUS_RUNNING     = "timeConfig.ntpServiceStatusRunning";
   private static final String SERVICE_STATUS_MONITORING  = "timeConfig.ntpServiceStatusMonitoring";
      
   private static final String STATUS_ENABLED = "timeConfig.ntpStatusEnabled";
   private static final String STATUS_DISABLED = "timeConfig.ntpStatusDisabled";

   /** The NTP service key*/
   private static final String NTP_SERVICE_KEY = "ntpd";

   /**
    * Enables/Disables firewall ruleset, depending on the ntp
    * service running status
    *
    * @param enabled
    * @param firewall
    * @param ntpService
    * @throws Exception
    */
   public static void enableService(boolean enabled, 
                                    FirewallSystem firewall, 
                                    Service ntpService, String rulesetKey) 
                                          throws Exception {
      // Starts from the service's running flag, then takes the enabled flag of the first firewall
      // ruleset whose lower-cased key contains rulesetKey. rulesetKey must therefore be lower case
      // to match anything.
      boolean currentlyEnabled = ntpService.running;
      FirewallInfo info = firewall.getFirewallInfo();
      if (info != null) {
         for (int i = 0; i < info.ruleset.length; i++) {
            Ruleset ruleSet = info.ruleset[i];               
            if (ruleSet.key.toLowerCase().contains(rulesetKey)) {
               currentlyEnabled = ruleSet.enabled;
               break;
            }
         }
      }
      // Only an enable request on an already-enabled ruleset is skipped. A disable request always
      // walks every rule of the service.
      if (enabled && currentlyEnabled) {
         return; 
      }
      
      // Toggles the service's own ruleset list, not the matched firewall ruleset. If a call throws
      // midway, the rules before it stay changed.
      for (int i = 0; i < ntpService.ruleset.length; i++) {
         String rule = ntpService.ruleset[i];

         if (enabled) {
            firewall.enableRuleset(rule);
         } else {
            firewall.disableRuleset(rule);
         }
         
      }
   }
   
   /**
    * Returns the service object for given a key
    *
    * @param system
    * @param serviceKey
    * @return
    * @throws Exception
    */
   public static Service getService(ServiceSystem system, String serviceKey) throws Exception {
      Service result = null;
      
      ServiceInfo info = system.getServiceInfo();
      // Matches keys case-insensitively and takes the first hit. Unlike the ServiceInfo overload,
      // a miss throws instead of returning null.
      for (int i = 0; i < info.service.length; i++) {
         Service s = info.service[i];
         if (s.key.equalsIgnoreCase(serviceKey)) {
            result = s;
            break;
         }
      }
      
      if (result == null) {
         String errorMsg = HostStringUtil.getString("error.timeConfigPtpServiceIsNull");
         throw new Exception(errorMsg);
      }
      return result;
   }
   
   /**
    * Get the NTP monitoring service status string
    *
    * @param ntpService
    * @return
    */
   public static String getNtpMonitoringServiceStatus(Service ntpService,
         String systemClockProtocol) {
      if (ntpService == null) {
         return HostStringUtil.getString(SERVICE_STATUS_NOT_FOUND);
      }
      if (ntpService.running) {
         // A null protocol counts as ptp, so a running service reads as monitoring. Any other
         // protocol reads as running. A stopped service reads as stopped whatever the protocol.
         if (systemClockProtocol == null
               || systemClockProtocol.equals(DateTimeInfo.Protocol.ptp.toString())) {
            return HostStringUtil.getString(SERVICE_STATUS_MONITORING);
         } else {
            return HostStringUtil.getString(SERVICE_STATUS_RUNNING);
         }
      }
      return HostStringUtil.getString(SERVICE_STATUS_STOPPED);
   }
   
   /**
    * Returns the service status string for the service with the given key
    * 
    * @param services
    * @param serviceKey
    * @return
    */
   public static String getServiceStatus(ServiceInfo services, String serviceKey) {
      // Uses the null-returning overload, so a missing service gives the not-found string rather
      // than an exception.
      Service service = getService(services, serviceKey);
      if (service == null) {
         return HostStringUtil.getString(SERVICE_STATUS_NOT_FOUND);
      }
      if (service.running) {
         return HostStringUtil.getString(SERVICE_STATUS_RUNNING);
      }
      return HostStringUtil.getString(SERVICE_STATUS_STOPPED);
   }
   
   /**
    * Exact, case-sensitive key match. Null services or a null array give null. serviceKey must be
    * non-null whenever at least one service is present.
    */
   public static Service getService(ServiceInfo services, String serviceKey) {
      if (services == null || services.service == null) {
         return null;
      }
      
      for (Service s : services.service) {
         if (serviceKey.equals(s.key)) {
            return s;
         }
      }
      
      return null; // not found
   }
   
   /**
    * Case-sensitive substring match; the first hit wins. For example, "ab" matches a ruleset keyed
    * "xabc". Rulesets with a null key are skipped.
    */
   public static Ruleset getRuleset(FirewallInfo firewallInfo, String clientKey) {
      if (firewallInfo == null || firewallInfo.ruleset == null) {
         return null;
      }
      
      for (Ruleset rs : firewallInfo.ruleset) {
         if (rs.key != null && rs.key.contains(clientKey)) {
            return rs;
         }
      }
      
      return null; // not found
   }
   
   /**
    * Returns whether a firewall client is enabled
    * 
    * @param firewallInfo
    * @param clientKey the desired client key
    * @return
    */
   public static boolean getClientEnabled(FirewallInfo firewallInfo, String clientKey) {
      Ruleset rs = getRuleset(firewallInfo, clientKey);
      // A missing ruleset counts as disabled.
      return (rs != null && rs.enabled);
   }
   
   /**
    * Returns the status string of a firewall client
    * 
    * @param firewallInfo
    * @param clientKey the desired client key
    * @return
    */
   public static String getClientStatus(FirewallInfo firewallInfo, String clientKey) {
      if (getClientEnabled(firewallInfo, clientKey)) {
         return HostStringUtil.getString(STATUS_ENABLED);
      } else {
         return HostStringUtil.getString(STATUS_DISABLED);  
      }
   }
   
   /**
    * Change the state of a service
    *
    * @param serviceId the service key
    * @param action the desired service state
    * @param system the system that hosts the service
    * @throws InvalidState
    * @throws NotFound
    * @throws HostConfigFault
    */
   public static void changeServiceState(String serviceId, TimeConfigSpec.Action action, ServiceSystem system) throws InvalidState, NotFound, HostConfigFault {
      // Any other action, including null, does nothing.
      if(action == TimeConfigSpec.Action.start) {
         system.start(serviceId);
      } else if(action == TimeConfigSpec.Action.stop) {
         system.stop(serviceId);
      } else if(action == TimeConfigSpec.Action.restart) {
         system.restart(serviceId);
      }
   }
}

/*
 * Reads a host's date/time configuration, service list, firewall info, current host time and PTP
 * capability as query properties, and exposes getters that turn them into display values. Nearly
 * every getter null-checks config or services and falls back to false, an empty string, -1 or null
 * instead of throwing. The service getters find the NTP and PTP services by key through
 * TimeConfigUtil. The PTP NIC getters do not use bound properties: getPtpNetConfig fetches the
 * host's virtual NIC manager live through the provider reference. getAllVnicsData maps that
 * config's candidate NICs, and getPtpVnicData picks one of them or returns a placeholder.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.DateTimeInfo;
import com.vmware.vim.binding.vim.host.DateTimeInfo.Protocol;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NicType;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.host.config.spec.PtpTimeConfigVnicSpec;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.h5.host.util.TimeConfigUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@QueryBinding("HostSystem")
public class TimeKeepingData extends IdentifiableQueryBinding {
   /**
    * Joins the NTP server list into one string, so ["a", "b"] is shown as "a, b".
    */
   private static final String SERVER_LIST_SEPARATOR = ", ";
   /**
    * Service keys used to find the NTP and PTP entries in the bound service list.
    */
   private static final String NTP_SERVICE_KEY = "ntpd";
   private static final String PTP_SERVICE_KEY = "ptpd";

   @Property("HostSystem/config/dateTimeInfo")
   public DateTimeInfo config;

   @Property("HostSystem/config/service")
   public transient ServiceInfo services;

   @Property("HostSystem/config/firewall")
   public transient FirewallInfo firewallInfo;

   @Property("HostSystem/currentTimeOnHost")
   public transient GregorianCalendar currentTime;
   
   @Property("HostSystem/capability/ptpConfigSupported")
   public boolean isPtpConfigSupported;

   /**
    * Inverts disableFallback, so disableFallback=false gives true; a missing config or a null flag
    * gives false.
    */
   public boolean getEnableFallback() {
      return config == null || config.disableFallback == null ? false : !config.disableFallback;
   }

   /**
    * Inverts disableEvents in the same way as getEnableFallback, with false when the value is
    * unknown.
    */
   public boolean getEnableEvents() {
      return config == null || config.disableEvents == null ? false : !config.disableEvents;
   }

   /**
    * A known, true inFallbackState takes priority and yields the localized fallback text. In every
    * other case the NTP monitoring status is computed from the ntpd service and the clock
    * protocol, and the protocol is passed as null when config is missing.
    */
   public String getNtpServiceStatus() {
      Service ntpService = TimeConfigUtil.getService(services, NTP_SERVICE_KEY);
      if (config == null || config.inFallbackState == null) {
         return TimeConfigUtil.getNtpMonitoringServiceStatus(ntpService,
               config == null ? null : config.systemClockProtocol);
      } else {
         boolean isFallBack = config.inFallbackState.booleanValue();
         return isFallBack ? HostStringUtil.getString("timeConfig.ntpServiceStatusFallback")
               : TimeConfigUtil.getNtpMonitoringServiceStatus(ntpService, config.systemClockProtocol);
      }
   }

   /**
    * Reports false both when ntpd is absent from the service list and when it is stopped.
    */
   public boolean getNtpServiceRunning() {
      Service service = TimeConfigUtil.getService(services, NTP_SERVICE_KEY);
      return service == null ? false : service.isRunning();

   }

   public boolean getPtpServiceRunning() {
      Service service = TimeConfigUtil.getService(services, PTP_SERVICE_KEY);
      return service == null ? false : service.isRunning();

   }

   /**
    * Unlike the other service getters, this passes the raw service list and key straight to
    * TimeConfigUtil.
    */
   public String getPtpServiceStatus() {
      return TimeConfigUtil.getServiceStatus(services, PTP_SERVICE_KEY);
   }


   /**
    * Compares the protocol string with the string form of the ptp enum constant. Together with
    * getNtpClientEnabled and getManualTimeSync, at most one of the three returns true; a protocol
    * that is neither ntp nor ptp makes all three false.
    */
   public boolean getPtpClientEnabled() {
      if (config != null && config.systemClockProtocol != null) {
         return config.systemClockProtocol.equals(Protocol.ptp.toString());
      } else {
         return false;
      }
   }

   public boolean getNtpClientEnabled() {
      if (config != null && config.systemClockProtocol != null) {
         return config.systemClockProtocol.equals(Protocol.ntp.toString());
      } else {
         return false;
      }
   }

   /**
    * Method returns true if the Manual time synchronization is selected.
    * If config or its clock protocol is null, the host uses neither NTP nor PTP,
    * so manual time synchronization is the one to select.
    *
    * @return true if Manual Time synchronization should be selected
    */
   public boolean getManualTimeSync() {
      return config == null || config.systemClockProtocol == null;
   }

   /**
    * Returns -1 as a sentinel when no sync time is known; otherwise it returns epoch milliseconds.
    */
   public long getLastSyncTime() {
      if (config != null && config.lastSyncTime != null) {
         return config.lastSyncTime.getTimeInMillis();
      } else {
         return -1;
      }
   }

   /**
    * Unboxes the flag and treats a null value as false.
    */
   public boolean getServiceSync() {
      if (config != null && config.serviceSync != null) {
         return config.serviceSync.booleanValue();
      }
      return false;
   }

   public String getRemoteNtpServer() {
      if (config != null && config.remoteNtpServer != null) {
         return config.remoteNtpServer;
      }
      return null;
   }

   /**
    * An empty server array also joins to "", the same result as a missing ntpConfig.
    */
   public String getNtpServers() {
      if (config != null && config.ntpConfig != null && config.ntpConfig.server != null) {
         return StringUtils.join(config.ntpConfig.server, SERVER_LIST_SEPARATOR);
      }
      return "";
   }

   public String getNtpDuration() {
      if (config != null && config.ntpDuration != null) {
         return config.ntpDuration;
      }
      return "";
   }

   public String getPtpDuration() {
      if (config != null && config.ptpDuration != null) {
         return config.ptpDuration;
      }
      return "";
   }

   /**
    * Returns a boxed Long, so an unread host time comes back as null rather than 0.
    */
   public Long getCurrentTimeInMillis() {
      if (currentTime == null) {
         return null;
      }
      return currentTime.getTimeInMillis();
   }

   /**
    * Returns the service key, or "" when the service list has no ntpd entry.
    */
   public String getNtpServiceId() {
      Service service = TimeConfigUtil.getService(services, NTP_SERVICE_KEY);
      return service == null ? "" : service.getKey();
   }

   public String getPtpServiceId() {
      Service service = TimeConfigUtil.getService(services, PTP_SERVICE_KEY);
      return service == null ? "" : service.getKey();
   }
   
   /**
    * 
    * @return list of vnicsData for ptp
    */
   public List<PtpTimeConfigVnicSpec> getAllVnicsData() {
      // Returns null rather than an empty list when there is no PTP net config. A PTP config with
      // a null candidate array yields an empty list.
      if (getPtpNetConfig() != null) {
         VirtualNic[] ptpVnics = getPtpNetConfig().getCandidateVnic();
         if (ptpVnics == null) {
            ptpVnics = new VirtualNic[0];
         }
         List<PtpTimeConfigVnicSpec> ptpVnicsData = new ArrayList<PtpTimeConfigVnicSpec>(
               ptpVnics.length);
         for (VirtualNic vnic : ptpVnics) {
            PtpTimeConfigVnicSpec ptpVnic = new PtpTimeConfigVnicSpec();
            ptpVnic.vnic = vnic.device;
            // Reads spec.ip directly, so each candidate NIC must carry an IP spec.
            ptpVnic.ipAddress = vnic.spec.ip.ipAddress;
            ptpVnic.subnetMask = vnic.spec.ip.subnetMask;
            // vnicKey is the field that getPtpVnicData matches against the selected NIC keys.
            ptpVnic.vnicKey = vnic.key;
            ptpVnicsData.add(ptpVnic);
         }
         return ptpVnicsData;
      } else {
         return null;
      }
   }
   
   /**
    * 
    * @return vnicData for ptp
    */
   public PtpTimeConfigVnicSpec getPtpVnicData() {
      // This placeholder is returned for every miss: no PTP config, no selection, a null key or no
      // matching candidate.
      PtpTimeConfigVnicSpec empty = emptyData();
      
      NetConfig ptpNetConfig = getPtpNetConfig();
      if (ptpNetConfig == null) {
         return empty;
      }
      
      String[] selectedVnic = ptpNetConfig.getSelectedVnic();
      if (selectedVnic == null || selectedVnic.length == 0) {
         return empty;
      } 
      // only the first selected vnic is looked up
      String ptpVnic = selectedVnic[0];
      if (ptpVnic != null) {
         List<PtpTimeConfigVnicSpec> allVnics = getAllVnicsData();
         for (PtpTimeConfigVnicSpec vnicData : allVnics) {
            // Matches by vnicKey, not by device name; the first candidate with an equal key wins.
            if (ptpVnic.equals(vnicData.vnicKey)) {
               return vnicData;
            }
         }
      }
      return empty;
   }
   
   private PtpTimeConfigVnicSpec emptyData() {
      // All three text fields get the same localized label, and vnicKey is left unset.
      String empty = HostStringUtil.getString("host.hardware.firmware.na.label");
      PtpTimeConfigVnicSpec emptyData = new PtpTimeConfigVnicSpec();
      emptyData.ipAddress = empty;
      emptyData.subnetMask = empty;
      emptyData.vnic = empty;
      return emptyData;
   }
   
   /**
    * Treats provider as the host reference and walks host, config manager, virtual NIC manager,
    * then info, returning the first net config whose NIC type is ptp. Any exception, including a
    * null netConfig array, is turned into null, so a failed lookup looks the same to callers as a
    * host with no PTP config.
    */
   private NetConfig getPtpNetConfig() {
      try {
         ManagedObjectReference hostMor = (ManagedObjectReference) provider;
         HostSystem hostSystem = ManagedObjectUtil.<HostSystem>getManagedObject(hostMor);
         ConfigManager configManager = hostSystem.getConfigManager();
         ManagedObjectReference vnicMgrMor = configManager.getVirtualNicManager();
         VirtualNicManager vNicManager = ManagedObjectUtil
               .<VirtualNicManager>getManagedObject(vnicMgrMor);
         VirtualNicManagerInfo info = vNicManager.getInfo();
         NetConfig[] netConfig = info.netConfig;
         // The loop variable config hides the config field only inside this loop.
         for (NetConfig config : netConfig) {
            if (config.getNicType().equals(NicType.ptp.name())) {
               return config;
            }
         }
         return null;
      } catch (Exception ex) {
         return null;
      }
   }
   
}

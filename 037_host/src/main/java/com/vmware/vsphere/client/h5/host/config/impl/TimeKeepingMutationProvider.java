/*
 * Applies time-keeping changes to a host's date-time system, with one apply overload per spec
 * type: full settings update, refresh, reset of one protocol to factory defaults, or a service
 * test. Each overload finds the host's DateTimeSystem through its ConfigManager, puts the host
 * reference in the returned OperationResult as its entity, and turns exceptions into a method
 * fault on that result instead of throwing. The settings and reset paths call refresh right after
 * updateConfig.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.DateTimeConfig;
import com.vmware.vim.binding.vim.host.DateTimeInfo;
import com.vmware.vim.binding.vim.host.DateTimeSystem;
import com.vmware.vim.binding.vim.host.NtpConfig;
import com.vmware.vim.binding.vim.host.PtpConfig;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.spec.DeleteDateTimeSystemSpec;
import com.vmware.vsphere.client.h5.host.config.spec.RefreshDateTimeSystemSpec;
import com.vmware.vsphere.client.h5.host.config.spec.TestDateTimeSystemSpec;
import com.vmware.vsphere.client.h5.host.config.spec.TimeKeepingSpec;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MutationProvider that modifies time keeping settings with the
 * corresponding managed object.
 *
 */
public class TimeKeepingMutationProvider implements MutationProvider {
    private static final Log _logger = LogFactory.getLog(TimeKeepingMutationProvider.class);

    /**
     * NIC type name passed to selectVnic together with the user's vNIC choice.
     */
    private static final String PTP_NIC_TYPE = "ptp";

   /**
    * Modifies properties of time keeping settings.
    *
    * @param obj
    *           the ManagedObjectReference of the selected object.
    * @param spec
    *           the spec for storing time keeping settings
    * @return OperationResult type object.
    */
   public OperationResult apply(final ManagedObjectReference obj, final TimeKeepingSpec spec) {

      OperationResult result = new OperationResult();
      result.entity = obj;

      // A null spec is rejected before any host lookup, so nothing on the host changes.
      if (spec == null) {
         // No config spec is supplied, report an error
         String nullSpecMsg = HostStringUtil.getString("error.nullTimeConfigSpec");
         result.error = new IllegalArgumentException(nullSpecMsg);
         return result;
      }
      try {
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(obj);
         if (host == null) {
            // A missing host yields null rather than a result object carrying an error.
            return null;
         }
         ConfigManager configManager = host.getConfigManager();
         ManagedObjectReference dateTimeSystemMor = configManager.getDateTimeSystem();
         DateTimeSystem dateTimeSystem = (DateTimeSystem) ManagedObjectUtil
               .getManagedObject(dateTimeSystemMor);
         DateTimeConfig config = new DateTimeConfig();

         // Manual time is pushed at once with its own call, before updateConfig, so it is already
         // set even if a later step throws.
         if (spec.enableManual && spec.targetTime != null) {
            updateDateTime(spec, dateTimeSystem);
         }

         // A null array leaves NTP settings out of the config; an empty array is still sent as the
         // server list.
         if (spec.ntpServers != null) {
            NtpConfig ntpConfig = new NtpConfig();
            ntpConfig.setServer(spec.ntpServers);
            config.setNtpConfig(ntpConfig);
         }

         // "--" means no vNIC was chosen. The selection takes effect immediately and does not
         // depend on the later updateConfig call.
         if (spec.vnic != null && !spec.vnic.equals("--") &&
               configManager.getVirtualNicManager() != null) {
            ManagedObjectReference vnicManagerMor = configManager.getVirtualNicManager();
            VirtualNicManager vNicManager = (VirtualNicManager) ManagedObjectUtil
                  .getManagedObject(vnicManagerMor);
            vNicManager.selectVnic(PTP_NIC_TYPE, spec.vnic);
         }

         // If both enablePtp and enableNtp are true, the NTP block below runs later and overwrites
         // the protocol, so the host ends up with protocol ntp.
         if (spec.enablePtp) {
            config.setProtocol(DateTimeInfo.Protocol.ptp.toString());
            config.setEnabled(true);
         }

         // A null Boolean leaves the field unset. Otherwise the value is inverted because the
         // config holds disable flags, so enableEvents=false gives disableEvents=true.
         if (spec.enableEvents != null) {
            config.setDisableEvents(!spec.enableEvents.booleanValue());
         }

         if (spec.enableFallback != null) {
            config.setDisableFallback(!spec.enableFallback.booleanValue());
         }

         if (spec.enableNtp) {
            config.setProtocol(DateTimeInfo.Protocol.ntp.toString());
            config.setEnabled(true);
         }

         // Only a port of device type pciPassthruNic is copied, as a one-element port array at
         // index 0. Other device types send no PTP config.
         if (spec.ptpConfigPtpPort != null &&
               spec.ptpConfigPtpPort.getDeviceType().equals(PtpConfig.DeviceType.pciPassthruNic.name())) {
            PtpConfig ptpConfig = new PtpConfig();
            PtpConfig.PtpPort port = new PtpConfig.PtpPort();
            PtpConfig.PtpPort[] ports = new PtpConfig.PtpPort[1];
            ports[0] = port;
            port.setIndex(0);
            port.setDevice(spec.ptpConfigPtpPort.device);
            port.setDeviceType(spec.ptpConfigPtpPort.deviceType);
            port.setIpConfig(spec.ptpConfigPtpPort.ipConfig);
            ptpConfig.setPort(ports);
            config.setPtpConfig(ptpConfig);
         }

         // All gathered fields go to the host in one updateConfig call. The refresh that follows
         // makes the host re-read its time state.
         dateTimeSystem.updateConfig(config);
         dateTimeSystem.refresh();

      } catch (Exception ex) {
         _logger.error("Setting Time configuration failed", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult apply(ManagedObjectReference obj, RefreshDateTimeSystemSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = obj;
      try {
         DateTimeSystem dateTimeSystem = getDateTimeSystem(obj);
         dateTimeSystem.refresh();
      } catch (Exception e) {
         _logger.error("Error when calling Refresh DateTimeSystem", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   public OperationResult apply(ManagedObjectReference obj, DeleteDateTimeSystemSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = obj;
      try {
         // Maps the service key to a protocol name: "ntpd" gives ntp and "ptpd" gives ptp. Any
         // other key throws inside the try and comes back as the result's error. A null key throws
         // from the switch itself.
         String protocolToDelete = "";
         switch (spec.serviceKey) {
            case "ntpd":
               protocolToDelete = DateTimeInfo.Protocol.ntp.toString();
               break;
            case "ptpd":
               protocolToDelete = DateTimeInfo.Protocol.ptp.toString();
               break;
            default:
               throw new IllegalArgumentException("Unsupported service: " + spec.serviceKey);
         }
         DateTimeConfig config = new DateTimeConfig();
         // The protocol field selects which protocol's settings the factory reset applies to.
         config.setResetToFactoryDefaults(true);
         config.setProtocol(protocolToDelete);
         DateTimeSystem dateTimeSystem = getDateTimeSystem(obj);
         dateTimeSystem.updateConfig(config);
         dateTimeSystem.refresh();
      } catch (Exception e) {
         _logger.error("Error when reset to factory default", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   public OperationResult apply(ManagedObjectReference obj, TestDateTimeSystemSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = obj;

      try {
         DateTimeSystem dateTimeSystem = getDateTimeSystem(obj);
         DateTimeSystem.ServiceTestResult result = dateTimeSystem.testTimeService();
         // The raw test outcome is returned to the caller as the operation's result object.
         opResult.result = result;
      } catch (Exception e) {
         _logger.error("Error when calling testTimeService", e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Returns null when the host is missing; a failure in any lookup step is logged here and
    * rethrown.
    */
   private static DateTimeSystem getDateTimeSystem(ManagedObjectReference obj) {
      try {
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(obj);
         if (host == null) {
            return null;
         }
         ConfigManager configManager = host.getConfigManager();
         ManagedObjectReference dateTimeSystemMor = configManager.getDateTimeSystem();
         DateTimeSystem dateTimeSystem = (DateTimeSystem) ManagedObjectUtil
               .getManagedObject(dateTimeSystemMor);
         return dateTimeSystem;
      } catch (Exception e) {
         _logger.error("Error when getting DateTimeSystem", e);
         // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so the method
         // needs no throws clause and callers' catch blocks still see the cause.
         if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
         }
         throw new RuntimeException(e);
      }
   }

   private static void updateDateTime(TimeKeepingSpec spec,
         DateTimeSystem dateTimeSystem) throws Exception {

      // Both guards repeat checks the caller already made on targetTime, so this method is safe to
      // call on its own.
      if (spec == null || dateTimeSystem == null) {
         return;
      }
      if (spec.targetTime == null) {
         return;
      }

      // The calendar uses the default time zone, but setTime fixes the same instant as the Date,
      // so the moment sent to the host does not depend on that zone.
      Calendar greg = GregorianCalendar.getInstance();
      // set selected time to greg
      greg.setTime(spec.targetTime);
      dateTimeSystem.updateDateTime(greg);
   }
}

/*
 * Carries a host's date-time info, services, firewall info and current time. Its getters derive
 * NTP status, policy and server text from these, and getDateTimeConfig builds a DateTimeConfig
 * from them. Service getters look up "ntpd" in the services, while firewall getters use the
 * separate "ntpClient" key. Most getters return "", null or false when the underlying value is
 * absent.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.DateTimeConfig;
import com.vmware.vim.binding.vim.host.DateTimeInfo;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vsphere.client.h5.host.util.TimeConfigUtil;

import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;

@QueryBinding("HostSystem")
public class TimeConfigData extends IdentifiableQueryBinding {

   private static final String SERVER_LIST_SEPARATOR = ", ";

   private static final String NTP_SERVICE_KEY = "ntpd";

   private static final String NTP_CLIENT_KEY = "ntpClient";

   @Property("HostSystem/config/dateTimeInfo")
   public DateTimeInfo config;

   @Property("HostSystem/config/service")
   public transient ServiceInfo services;

   @Property("HostSystem/config/firewall")
   public transient FirewallInfo firewallInfo;

   @Property("HostSystem/currentTimeOnHost")
   public transient GregorianCalendar currentTime;

   @Property("HostSystem/capability/precisionTimeProtocolSupported")
   public boolean isPrecisionTimeProtocolSupported;

   public String getNtpServiceStatus() {
      return TimeConfigUtil.getServiceStatus(services, NTP_SERVICE_KEY);
   }

   public String getNtpClientStatus() {
      return TimeConfigUtil.getClientStatus(firewallInfo, NTP_CLIENT_KEY);
   }

   public boolean getNtpClientEnabled() {
      return TimeConfigUtil.getClientEnabled(firewallInfo, NTP_CLIENT_KEY);
   }

   /**
    * Reads config without a null check, so config must be loaded before this is called. A null
    * system clock protocol counts as manual sync.
    */
   public boolean getManualTimeSyncEnabled() {
      return config.getSystemClockProtocol() == null;
   }

   /**
    * Joins the servers with ", ", so ["a", "b"] gives "a, b". A null config, NTP config or server
    * array gives "".
    */
   public String getNtpServers() {
      if (config != null && config.getNtpConfig() != null && config.getNtpConfig()
            .getServer() != null) {
         return StringUtils.join(config.getNtpConfig().getServer(),
               SERVER_LIST_SEPARATOR);
      }
      return "";
   }

   public Long getCurrentTimeInMillis() {
      if (currentTime == null) {
         return null;
      }
      return currentTime.getTimeInMillis();
   }

   /**
    * Returns "" when no ntpd service entry exists. The same applies to the service id getter
    * below.
    */
   public String getNtpServicePolicy() {
      Service ntpService = TimeConfigUtil.getService(services, NTP_SERVICE_KEY);
      return ntpService == null ? "" : ntpService.getPolicy();
   }

   public String getNtpServiceId() {
      Service service = TimeConfigUtil.getService(services, NTP_SERVICE_KEY);
      return service == null ? "" : service.getKey();
   }

   public boolean getNtpServiceState() {
      Service service = TimeConfigUtil.getService(services, NTP_SERVICE_KEY);
      return service == null ? false : service.isRunning();
   }

   /**
    * Returns null without date-time info. Otherwise a new DateTimeConfig is built that carries
    * only the time zone key ("" when no time zone is set) and the existing NTP config. The local
    * variable shadows the field, which is why the field is read through this.
    */
   public DateTimeConfig getDateTimeConfig() {
      if (this.config == null) {
         return null;
      }
      DateTimeConfig config = new DateTimeConfig();
      String timeZone = this.config.getTimeZone() == null ? "" : this.config.getTimeZone().getKey();
      config.setTimeZone(timeZone);

      config.setNtpConfig(this.config.getNtpConfig());

      return config;
   }
}

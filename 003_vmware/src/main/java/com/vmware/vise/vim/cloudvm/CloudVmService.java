/*
 * An abstract base for an appliance's management service. It keeps one piece of shared state, the
 * service URL, which is set once at construction. It declares the access, network, firewall,
 * health, statistics, restart and version operations that each connection kind must implement.
 * Settings move in and out through the plain value classes of this package, such as ShellConfig,
 * IPv4Config and FirewallAddressRule. Every declared operation reports failure through the checked
 * CloudVmServiceException, so callers must catch or pass it on.
 */
package com.vmware.vise.vim.cloudvm;

import java.net.URL;

/**
 * The management service of an appliance (a node of the deployment): its
 * access (shells, SSH), network settings, firewall, health and statistics, and
 * its restart. Each kind of connection to the service implements it.
 */
public abstract class CloudVmService {
   /**
    * The field is final and private, and only the constructor assigns it, so a subclass instance
    * keeps the URL it was built with for its whole life. It may be null.
    */
   private final URL _serviceUrl;

   /**
    * @param serviceUrl the URL of the service; null when the connection is not
    *       made by URL
    */
   protected CloudVmService(URL serviceUrl) {
      // The URL is stored exactly as given, with no check, so a null here is what getServiceUrl
      // later returns.
      _serviceUrl = serviceUrl;
   }

   /**
    * @return the URL of the service, null when the connection is not made by URL
    */
   public URL getServiceUrl() {
      return _serviceUrl;
   }

   public abstract boolean isConsoleCliEnabled() throws CloudVmServiceException;

   public abstract void setConsoleCliEnabled(boolean enabled) throws CloudVmServiceException;

   public abstract boolean isDcuiEnabled() throws CloudVmServiceException;

   public abstract ShellConfig getShellConfig() throws CloudVmServiceException;

   /**
    * This is the setter paired with getShellConfig. Both carry a ShellConfig whose timeout is in
    * seconds.
    */
   public abstract void setShellConfig(ShellConfig config) throws CloudVmServiceException;

   public abstract boolean isSshEnabled() throws CloudVmServiceException;

   public abstract void setSshEnabled(boolean enabled) throws CloudVmServiceException;

   public abstract String[] listDnsDomains() throws CloudVmServiceException;

   /**
    * This is the setter paired with listDnsDomains at 207, and it takes the domains as a plain
    * array.
    */
   public abstract void setDnsDomains(String[] domains) throws CloudVmServiceException;

   public abstract String getHostname() throws CloudVmServiceException;

   public abstract void setHostname(String hostname) throws CloudVmServiceException;

   public abstract DnsServerConfig getDnsServersConfig() throws CloudVmServiceException;

   public abstract void setDnsServersConfig(DnsServerConfig servers) throws CloudVmServiceException;

   public abstract NetworkInterfaceInfo[] listNics() throws CloudVmServiceException;

   public abstract IPv4Config[] getIPv4Config(String[] names) throws CloudVmServiceException;

   public abstract IPv4Config[] listIPv4Config() throws CloudVmServiceException;

   public abstract void setIPv4Config(IPv4Config[] configs) throws CloudVmServiceException;

   public abstract IPv6Config[] getIPv6Config(String[] names) throws CloudVmServiceException;

   public abstract void setIPv6Config(IPv6Config[] configs) throws CloudVmServiceException;

   public abstract IPv6Config[] listIPv6Config() throws CloudVmServiceException;

   public abstract FirewallAddressRule[] listFirewallRules() throws CloudVmServiceException;

   public abstract void setFirewallRules(FirewallAddressRule[] rules) throws CloudVmServiceException;

   public abstract NetworkRoute[] listRoutes() throws CloudVmServiceException;

   public abstract String getStorageHealth() throws CloudVmServiceException;

   public abstract String getMemHealth() throws CloudVmServiceException;

   public abstract String getLoadHealth() throws CloudVmServiceException;

   public abstract String getSwapHealth() throws CloudVmServiceException;

   public abstract SystemStats getSystemStats() throws CloudVmServiceException;

   public abstract CpuStats getCpuStats() throws CloudVmServiceException;

   public abstract MemStats getMemStats() throws CloudVmServiceException;

   public abstract NetStats[] listNetStats() throws CloudVmServiceException;

   public abstract StorageStats[] listStorageStats() throws CloudVmServiceException;

   /**
    * The PowerOperationConfig sets both the delay in minutes, where -1 means none is given, and
    * the reason for the restart.
    */
   public abstract void restart(PowerOperationConfig config) throws CloudVmServiceException;

   public abstract String getVersion() throws CloudVmServiceException;
}

/*
 * Adapts the appliance management calls of CloudVmService to vAPI service stubs obtained from a
 * VapiConnectionManager. Each method fetches a stub through getService, makes one or a few remote
 * calls, and uses VapiToXmlRpcConverter to convert between vAPI structures and the CloudVm types.
 * Statistics methods build Monitoring queries over a trailing time window set by
 * setRequestIntervalLastNMinutes. They then fold the returned series into CPU, memory, per-NIC or
 * per-partition results. Apart from the connection manager, the class keeps no state between
 * calls, so its methods need no particular call order.
 */
package com.vmware.vsphere.client.cm.applmgmt;

import com.vmware.appliance.Monitoring;
import com.vmware.appliance.MonitoringTypes;
import com.vmware.appliance.Shutdown;
import com.vmware.appliance.access.Consolecli;
import com.vmware.appliance.access.Dcui;
import com.vmware.appliance.access.Shell;
import com.vmware.appliance.access.Ssh;
import com.vmware.appliance.health.Load;
import com.vmware.appliance.health.Mem;
import com.vmware.appliance.health.Storage;
import com.vmware.appliance.health.Swap;
import com.vmware.appliance.networking.Interfaces;
import com.vmware.appliance.networking.dns.Domains;
import com.vmware.appliance.networking.dns.Hostname;
import com.vmware.appliance.networking.dns.Servers;
import com.vmware.appliance.system.Uptime;
import com.vmware.appliance.system.Version;
import com.vmware.appliance.techpreview.networking.Ipv4;
import com.vmware.appliance.techpreview.networking.Ipv6;
import com.vmware.appliance.techpreview.networking.Routes;
import com.vmware.appliance.techpreview.networking.firewall.addr.Inbound;
import com.vmware.vapi.bindings.Service;
import com.vmware.vise.vim.cloudvm.CloudVmService;
import com.vmware.vise.vim.cloudvm.CloudVmServiceException;
import com.vmware.vise.vim.cloudvm.CpuStats;
import com.vmware.vise.vim.cloudvm.DnsServerConfig;
import com.vmware.vise.vim.cloudvm.FirewallAddressRule;
import com.vmware.vise.vim.cloudvm.IPv4Config;
import com.vmware.vise.vim.cloudvm.IPv6Config;
import com.vmware.vise.vim.cloudvm.MemStats;
import com.vmware.vise.vim.cloudvm.NetStats;
import com.vmware.vise.vim.cloudvm.NetworkInterfaceInfo;
import com.vmware.vise.vim.cloudvm.NetworkRoute;
import com.vmware.vise.vim.cloudvm.PowerOperationConfig;
import com.vmware.vise.vim.cloudvm.ShellConfig;
import com.vmware.vise.vim.cloudvm.StorageStats;
import com.vmware.vise.vim.cloudvm.SystemStats;
import com.vmware.vise.vim.vapi.VapiConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of CloudVmService that interacts with the appliance via VAPIs.
 *
 */
public class VapiBackedCloudVmService extends CloudVmService {

   /**
    * Used only to warn when a monitoring query returns an item that the request did not name.
    */
   private static final Log _logger = LogFactory.getLog(VapiBackedCloudVmService.class);
   /**
    * Source of every service stub in this class; it is set once in the constructor and never
    * replaced.
    */
   private final VapiConnectionManager _applmgmtConnectionManager;

   public VapiBackedCloudVmService(VapiConnectionManager applmgmtManager) {
      // The superclass receives null, and every operation here goes through the connection manager
      // instead.
      super(null);
      _applmgmtConnectionManager = applmgmtManager;
   }

   @Override
   public boolean isConsoleCliEnabled() throws CloudVmServiceException {
      // Boolean toggles like this one map straight onto the stub's get and set, with no
      // conversion.
      return getService(Consolecli.class).get();
   }

   @Override
   public void setConsoleCliEnabled(boolean enabled) throws CloudVmServiceException {
      getService(Consolecli.class).set(enabled);
   }

   @Override
   public boolean isDcuiEnabled() throws CloudVmServiceException {
      return getService(Dcui.class).get();
   }

   public void setDcuiEnabled(boolean enabled) throws CloudVmServiceException {
      getService(Dcui.class).set(enabled);
   }

   @Override
   public ShellConfig getShellConfig() throws CloudVmServiceException {
      // The converter maps the vAPI shell struct to ShellConfig; setShellConfig below does the
      // reverse mapping before sending.
      return VapiToXmlRpcConverter.fromVapiStruct(getService(Shell.class).get());
   }

   @Override
   public void setShellConfig(ShellConfig config) throws CloudVmServiceException {
      getService(Shell.class).set(VapiToXmlRpcConverter.toVapiStruct(config));
   }

   @Override
   public boolean isSshEnabled() throws CloudVmServiceException {
      return getService(Ssh.class).get();
   }

   @Override
   public void setSshEnabled(boolean enabled) throws CloudVmServiceException {
      getService(Ssh.class).set(enabled);
   }

   @Override
   public String[] listDnsDomains() throws CloudVmServiceException {
      // The stub returns a list, which the converter turns into the array the CloudVmService
      // signature needs.
      return VapiToXmlRpcConverter.toStringArray(getService(Domains.class).list());
   }

   @Override
   public void setDnsDomains(String[] domains) throws CloudVmServiceException {
      // Arrays.asList wraps the array as a fixed-size view; a null array throws
      // NullPointerException here, before any remote call is made.
      getService(Domains.class).set(Arrays.asList(domains));
   }

   public void addDnsDomains(String domain) throws CloudVmServiceException {
      // Sends a single domain through add rather than a whole list through set.
      getService(Domains.class).add(domain);
   }

   @Override
   public String getHostname() throws CloudVmServiceException {
      return getService(Hostname.class).get();
   }

   @Override
   public void setHostname(String hostname) throws CloudVmServiceException {
      getService(Hostname.class).set(hostname);
   }

   @Override
   public DnsServerConfig getDnsServersConfig() throws CloudVmServiceException {
      return VapiToXmlRpcConverter.fromVapiStruct(getService(Servers.class).get());
   }

   @Override
   public void setDnsServersConfig(DnsServerConfig servers) throws CloudVmServiceException {
      getService(Servers.class).set(VapiToXmlRpcConverter.toVapiStruct(servers));
   }

   public void addDnsServersConfig(String server) throws CloudVmServiceException {
      getService(Servers.class).add(server);
   }

   public NetworkInterfaceInfo getNic(String name) throws CloudVmServiceException {
      // Looks up one interface by name and converts the returned struct.
      return VapiToXmlRpcConverter.fromVapiStruct(getService(Interfaces.class).get(name));
   }

   @Override
   public NetworkInterfaceInfo[] listNics() throws CloudVmServiceException {
      return VapiToXmlRpcConverter.fromVapiList(getService(Interfaces.class).list());
   }

   @Override
   public IPv4Config[] getIPv4Config(String[] names) throws CloudVmServiceException {
      // The names are converted to a vAPI list for the request, and the returned IPv4 list is
      // converted back into an array.
      return VapiToXmlRpcConverter.fromVapiIpv4List(
            getService(Ipv4.class).get(VapiToXmlRpcConverter.toVapiList(names)));
   }

   @Override
   public IPv4Config[] listIPv4Config() throws CloudVmServiceException {
      return VapiToXmlRpcConverter.fromVapiIpv4List(getService(Ipv4.class).list());
   }

   @Override
   public void setIPv4Config(IPv4Config[] configs) throws CloudVmServiceException {
      getService(Ipv4.class).set(VapiToXmlRpcConverter.toVapiIpv4List(configs));
   }
   
   public void renewIPv4Config(String[] names) throws CloudVmServiceException {
      // Names are converted the same way as in getIPv4Config; nothing is returned.
      getService(Ipv4.class).renew(VapiToXmlRpcConverter.toVapiList(names));
   }

   @Override
   public IPv6Config[] getIPv6Config(String[] names) throws CloudVmServiceException {
      return VapiToXmlRpcConverter.fromVapiIpv6ConfigList(getService(Ipv6.class).get(VapiToXmlRpcConverter.toVapiList(names)));
   }

   @Override
   public void setIPv6Config(IPv6Config[] configs) throws CloudVmServiceException {
      getService(Ipv6.class).set(VapiToXmlRpcConverter.toVapiIpv6List(configs));
   }

   @Override
   public IPv6Config[] listIPv6Config() throws CloudVmServiceException {
      return VapiToXmlRpcConverter.fromVapiIpv6ConfigList(getService(Ipv6.class).list());
   }

   @Override
   public FirewallAddressRule[] listFirewallRules() throws CloudVmServiceException {
      // Inbound address rules are converted as a list in both directions, here and in
      // setFirewallRules.
      return VapiToXmlRpcConverter.fromVapiFirewallRuleList(getService(Inbound.class).list());
   }

   @Override
   public void setFirewallRules(FirewallAddressRule[] rules) throws CloudVmServiceException {
      getService(Inbound.class).set(VapiToXmlRpcConverter.toVapiFirewallRuleList(rules));
   }

   public void addFirewallRule(int position, FirewallAddressRule rule) throws CloudVmServiceException {
      // The position is passed through unchanged, and only the single rule is converted.
      getService(Inbound.class).add(position, VapiToXmlRpcConverter.toVapiStruct(rule));
   }

   @Override
   public NetworkRoute[] listRoutes() throws CloudVmServiceException {
      return VapiToXmlRpcConverter.fromVapiRouteList(getService(Routes.class).list());
   }

   public void setRoutes(NetworkRoute[] routes) throws CloudVmServiceException {
      getService(Routes.class).set(VapiToXmlRpcConverter.toVapiRouteList(routes));
   }

   public String getSystemHealth() throws CloudVmServiceException {
      // Fully qualified because java.lang.System is used unqualified in
      // setRequestIntervalLastNMinutes. The health result is reported by the name() of the
      // returned value, as in the four methods below.
      return getService(com.vmware.appliance.health.System.class).get().name();
   }

   @Override
   public String getStorageHealth() throws CloudVmServiceException {
      return getService(Storage.class).get().name();
   }

   @Override
   public String getMemHealth() throws CloudVmServiceException {
      return getService(Mem.class).get().name();
   }

   @Override
   public String getLoadHealth() throws CloudVmServiceException {
      return getService(Load.class).get().name();
   }

   @Override
   public String getSwapHealth() throws CloudVmServiceException {
      return getService(Swap.class).get().name();
   }

   @Override
   public SystemStats getSystemStats() throws CloudVmServiceException {
      // Only uptime is filled in; any other SystemStats fields are left as constructed.
      SystemStats result = new SystemStats();

      Uptime uptime = getService(Uptime.class);
      result.uptime = uptime.get();

      return result;
   }

   @Override
   public CpuStats getCpuStats() throws CloudVmServiceException {
      // One query fetches both CPU metrics. The series is averaged over 5-minute intervals within
      // a 5-minute window, and only the first point of each series is read.
      Monitoring monSvc = getService(Monitoring.class);

      MonitoringTypes.MonitoredItemDataRequest cpuDataRequest = new MonitoringTypes.MonitoredItemDataRequest();
      cpuDataRequest.setNames(Arrays.asList(new String[] { "cpu.util", "cpu.totalfrequency" }));
      cpuDataRequest.setFunction(MonitoringTypes.FunctionType.AVG);
      cpuDataRequest.setInterval(MonitoringTypes.IntervalType.MINUTES5);
      setRequestIntervalLastNMinutes(cpuDataRequest, 5);
      List<MonitoringTypes.MonitoredItemData> results = monSvc.query(cpuDataRequest);

      CpuStats result = new CpuStats();
      // Matches the 5-minute window set just above, so callers know the span the averages cover.
      result.timeIntervalMins = 5;
      // Results are matched by name. A metric missing from the results leaves its field as
      // constructed, and names that were not asked for are ignored.
      for (MonitoringTypes.MonitoredItemData data : results) {
         if ("cpu.util".equals(data.getName())) {
            // The value arrives as a string and is parsed. An empty data list throws
            // IndexOutOfBoundsException from get(0).
            result.used = Double.parseDouble(data.getData().get(0));
         } else if ("cpu.totalfrequency".equals(data.getName())) {
            result.total = Double.parseDouble(data.getData().get(0));
         }
      }

      return result;
   }

   @Override
   public MemStats getMemStats() throws CloudVmServiceException {
      Monitoring monSvc = getService(Monitoring.class);

      MonitoringTypes.MonitoredItemDataRequest memDataRequest = new MonitoringTypes.MonitoredItemDataRequest();
      memDataRequest.setNames(Arrays.asList(new String[] { "mem.util", "mem.total" }));
      memDataRequest.setFunction(MonitoringTypes.FunctionType.AVG);
      memDataRequest.setInterval(MonitoringTypes.IntervalType.MINUTES5);
      setRequestIntervalLastNMinutes(memDataRequest, 5);
      List<MonitoringTypes.MonitoredItemData> results = monSvc.query(memDataRequest);

      MemStats result = new MemStats();
      // Starts at 0, so if mem.util is absent from the results, free ends up equal to total.
      long memUtil = 0;
      for (MonitoringTypes.MonitoredItemData data : results) {
         if ("mem.util".equals(data.getName())) {
            // The parsed double is truncated toward zero by the cast, as is mem.total below.
            memUtil = (long)Double.parseDouble(data.getData().get(0));
         } else if ("mem.total".equals(data.getName())) {
            result.total = (long)Double.parseDouble(data.getData().get(0));
         }
      }
      // For example, if mem.total is 8192 and mem.util is 3072.7, the cast gives 3072 and free
      // becomes 8192 - 3072 = 5120.
      result.free = result.total - memUtil;

      return result;
   }

   public NetStats getNetStats(String nic) throws CloudVmServiceException {
      throw new NotImplementedException();
   }

   @Override
   public NetStats[] listNetStats() throws CloudVmServiceException {
      Monitoring monSvc = getService(Monitoring.class);

      // Lists every monitored item so that the NIC-specific item ids can be discovered before
      // querying.
      List<MonitoringTypes.MonitoredItem> allMonitoredItems = monSvc.list();
      // statsToGet maps each chosen item id back to its item, which carries the NIC instance name.
      // statsByNic groups the four counters per NIC.
      Map<String, MonitoringTypes.MonitoredItem> statsToGet = new HashMap<String, MonitoringTypes.MonitoredItem>();
      Map<String, NetStats> statsByNic = new HashMap<String, NetStats>();
      // Monitored items are returned as a list of objects, regardless of what actual category
      // these metrics are in. Filter by category and just take network-related metrics
      for (MonitoringTypes.MonitoredItem i : allMonitoredItems) {
         // Prefix matching admits every id that begins with one of the four stems, so each NIC's
         // items are picked up.
         if (i.getCategory().equals("com.vmware.applmgmt.mon.cat.network")
               && (i.getId().startsWith("net.rx.activity") ||
                   i.getId().startsWith("net.tx.activity") ||
                   i.getId().startsWith("net.rx.packetRate") ||
                   i.getId().startsWith("net.tx.packetRate"))) {
            statsToGet.put(i.getId(), i);
         }
      }

      MonitoringTypes.MonitoredItemDataRequest request = new MonitoringTypes.MonitoredItemDataRequest();
      // The HashMap key order is unspecified, which does not matter because results are matched
      // back by name.
      request.setNames(new ArrayList<String>(statsToGet.keySet()));
      request.setInterval(MonitoringTypes.IntervalType.MINUTES5);
      request.setFunction(MonitoringTypes.FunctionType.AVG);
      setRequestIntervalLastNMinutes(request, 5);
      List<MonitoringTypes.MonitoredItemData> results = monSvc.query(request);

      for (MonitoringTypes.MonitoredItemData resultData : results) {
         String itemId = resultData.getName();
         MonitoringTypes.MonitoredItem requestData = statsToGet.get(itemId);

         // Any returned name not in statsToGet has no instance to attribute it to, so it is logged
         // and skipped.
         if (requestData == null) {
            _logger.warn("Received data that wasn't requested: " + itemId);
            continue;
         }

         // The item's instance names the NIC, so all four counters for one NIC land in the same
         // NetStats.
         String nicName = requestData.getInstance();

         NetStats statsForNic;
         if (!statsByNic.containsKey(nicName)) {
            statsForNic = new NetStats();
            statsForNic.nic = nicName;
            // A value of -1 marks a counter with no data. Unlike storage partitions, a NIC is
            // still returned when only some of its counters arrived.
            statsForNic.rxBytes = -1;
            statsForNic.rxPackets = -1;
            statsForNic.txBytes = -1;
            statsForNic.txPackets = -1;
            statsByNic.put(nicName, statsForNic);
         } else {
            statsForNic = statsByNic.get(nicName);
         }

         // Worked example: an average of 0.5 gives 0.5 * 5 * 60 * 1024 * 1024 = 157,286,400 for
         // rxBytes, and txBytes is scaled the same way. Packet rates are multiplied by 300 * 10^6
         // instead, so 0.002 becomes 600,000.
         if (requestData.getId().startsWith("net.rx.activity")) {
            // Scale the 5-minute average rate to a byte total for the interval
            statsForNic.rxBytes = (long)(Double.parseDouble(resultData.getData().get(0)) * 5 * 60 * 1024 * 1024);
         } else if (requestData.getId().startsWith("net.tx.activity")) {
            // Scale the 5-minute average rate to a byte total for the interval
            statsForNic.txBytes = (long)(Double.parseDouble(resultData.getData().get(0)) * 5 * 60 * 1024 * 1024);
         } else if (requestData.getId().startsWith("net.rx.packetRate")) {
            // Scale the 5-minute average rate to a packet total for the interval
            statsForNic.rxPackets = (long)(Double.parseDouble(resultData.getData().get(0)) * 60 * 5 * Math.pow(10, 6));
         } else if (requestData.getId().startsWith("net.tx.packetRate")) {
            // Scale the 5-minute average rate to a packet total for the interval
            statsForNic.txPackets = (long)(Double.parseDouble(resultData.getData().get(0)) * 60 * 5 * Math.pow(10, 6));
         }
      }

      // The array order follows the HashMap, so it is unspecified.
      return statsByNic.values().toArray(new NetStats[0]);
   }

   @Override
   public StorageStats[] listStorageStats() throws CloudVmServiceException {
      Monitoring monSvc = getService(Monitoring.class);

      List<MonitoringTypes.MonitoredItem> allMonitoredItems = monSvc.list();
      Map<String, MonitoringTypes.MonitoredItem> statsToGet = new HashMap<String, MonitoringTypes.MonitoredItem>();
      Map<String, StorageStats> statsByPartition = new HashMap<String, StorageStats>();
      // Monitored items are returned as a list of objects, regardless of what actual category
      // these metrics are in. Filter by category and just take storage-related metrics
      for (MonitoringTypes.MonitoredItem i : allMonitoredItems) {
         // Only totalsize and used items in the storage category are kept, again matched by prefix
         // so each partition's instances are included.
         if (i.getCategory().equals("com.vmware.applmgmt.mon.cat.storage")
               && (i.getId().startsWith("storage.totalsize") ||
                   i.getId().startsWith("storage.used"))) {
            statsToGet.put(i.getId(), i);
         }
      }

      MonitoringTypes.MonitoredItemDataRequest request = new MonitoringTypes.MonitoredItemDataRequest();
      request.setNames(new ArrayList<String>(statsToGet.keySet()));
      // Unlike the other queries, this takes the maximum over a single 30-minute interval within a
      // 30-minute window.
      request.setInterval(MonitoringTypes.IntervalType.MINUTES30);
      request.setFunction(MonitoringTypes.FunctionType.MAX);
      setRequestIntervalLastNMinutes(request, 30);
      List<MonitoringTypes.MonitoredItemData> results = monSvc.query(request);

      for (MonitoringTypes.MonitoredItemData resultData : results) {
         String itemId = resultData.getName();
         MonitoringTypes.MonitoredItem requestData = statsToGet.get(itemId);

         if (requestData == null) {
            _logger.warn("Received data that wasn't requested: " + itemId);
            continue;
         }

         // The item's instance names the partition, pairing each partition's total and used
         // values.
         String partitionName = requestData.getInstance();

         StorageStats statsForPartition;
         if (!statsByPartition.containsKey(partitionName)) {
            statsForPartition = new StorageStats();
            statsForPartition.name = partitionName;
            // A value of -1 marks a value that never arrived; these sentinels drive the filter
            // below.
            statsForPartition.totalKBytes = -1;
            statsForPartition.usedKBytes = -1;
            statsByPartition.put(partitionName, statsForPartition);
         } else {
            statsForPartition = statsByPartition.get(partitionName);
         }

         if (requestData.getId().startsWith("storage.totalsize")) {
            // Parsed and truncated to a whole number without scaling, unlike the network counters.
            statsForPartition.totalKBytes = (long)Double.parseDouble(resultData.getData().get(0));
         } else if (requestData.getId().startsWith("storage.used")) {
            statsForPartition.usedKBytes = (long)Double.parseDouble(resultData.getData().get(0));
         }
      }

      ArrayList<StorageStats> statsToDisplay = new ArrayList<StorageStats>();
      for (StorageStats ss : statsByPartition.values()) {
         // A partition is shown only if both values arrived. For example, a partition with a
         // totalsize result but no used result is dropped.
         if (ss.usedKBytes != -1 && ss.totalKBytes != -1) {
            statsToDisplay.add(ss);
         }
      }

      return statsToDisplay.toArray(new StorageStats[0]);
   }

   /**
    * Both calendars derive from one reading of the clock, so the window is exactly the requested
    * length. For 5 minutes, start is now - 300,000 ms; for 30 minutes, it is now - 1,800,000 ms.
    */
   private void setRequestIntervalLastNMinutes(MonitoringTypes.MonitoredItemDataRequest request, int minutes) {
      long now = System.currentTimeMillis();
      Calendar start = Calendar.getInstance();
      start.setTimeInMillis(now - (minutes * 60 * 1000));
      Calendar end = Calendar.getInstance();
      end.setTimeInMillis(now);

      request.setStartTime(start);
      request.setEndTime(end);
   }

   public String control(String command, String[] arguments, int timeout) throws CloudVmServiceException {
      throw new NotImplementedException();
   }

   @Override
   public void restart(PowerOperationConfig config) throws CloudVmServiceException {
      // The delay is passed as a Long together with the reason; shutdown below does the same with
      // poweroff.
      getService(Shutdown.class).reboot(Long.valueOf(config.delay), config.reason);
   }

   public void shutdown(PowerOperationConfig config) throws CloudVmServiceException {
      getService(Shutdown.class).poweroff(Long.valueOf(config.delay), config.reason);
   }

   @Override
   public String getVersion() throws CloudVmServiceException {
      Version versioninfo = getService(Version.class);
      // The stub returns a struct, and only its version string is passed on.
      return versioninfo.get().getVersion();
   }

   private <C extends Service> C getService(Class<C> type) {
      // The stub is requested on each call; none is cached in this class.
      return (C) _applmgmtConnectionManager.createServiceStub(type);
   }
}

package com.vmware.vsphere.client.host.perfstats;

import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;

public class MemoryAvailableForVmRetriever {
   /**
    * This utility class is used for getting the amount of memory which is available for guests.
    * It is calculated from the host memory size and the latest values of the resourceMemConsumed
    * counter for the host/system and host/vim instances: <br>
    * Available for guest memory = host_memorySize - host/system consumed - host/vim consumed <br>
    */
   private final DataService _dataService;

   /**
    * Interval id 20 is the performance manager's real-time interval of 20-second samples.
    */
   private static final int INSTANCE_INTERVAL = 20;

   public MemoryAvailableForVmRetriever(DataService dataService) {
      ValidationUtil.paramsNotNull(dataService);
      _dataService = dataService;
   }

   /**
    * Get the real time amount of memory available for guests on the host
    * 
    * @param hostRef the ManagedObjectReference of the host on which to get the used available for
    *           guests counter
    * @return a double value representing the amount of memory in MB which is available for guests.<br>
    *         Returns -1 when the host info can't be found.
    * @throws Exception if any error occurs during fetching.
    */
   public double getMemoryAvailableForVm(PerformanceManager perfManager, ManagedObjectReference hostRef)
      throws Exception {
      // check params for null
      ValidationUtil.paramsNotNull(hostRef, perfManager);

      // Stays -1 if the counter is not found, no metrics come back, or either instance is missing.
      double result = -1;

      // get the resourceMemConsumed counter id
      int counterId = getResourceMemConsumedCounterId(perfManager);

      // query perfManager for subSeries of resourceMemConsumed counter for
      // host/system and host/vim instances
      if (counterId != -1) {
         PerformanceManager.EntityMetricBase[] entityMetrics = perfManager
            .queryStats(new PerformanceManager.QuerySpec[] { buildPerfQuerySpec(hostRef, counterId) });

         // get the latest used memory for host/system and host/vim instances
         if (!ArrayUtil.isNullOrEmpty(entityMetrics)) {
            // Expecting only one entity metrics in result array
            long systemConsumedMemKB = -1;
            long vimConsumedMemKB = -1;

            // Only one host is queried, so only the first entity metric is read.
            for (PerformanceManager.MetricSeries s : ((PerformanceManager.EntityMetric) entityMetrics[0])
                  .getValue()) {
               PerformanceManager.IntSeries series = (PerformanceManager.IntSeries) s;
               // The last element is the newest sample. An empty value array throws here, and the
               // exception reaches the caller.
               long latestValue = series.value[series.value.length - 1];
               if (series.getId().getInstance().equals("host/system")) {
                  systemConsumedMemKB = latestValue;
               } else if (series.getId().getInstance().equals("host/vim")) {
                  vimConsumedMemKB = latestValue;
               }
            }

            // Both instances are required. If either is absent, the result stays -1.
            if (systemConsumedMemKB != -1 && vimConsumedMemKB != -1) {
               long totalHostMemoryB = ((Number) QueryUtil.getProperty(_dataService, hostRef,
                  "hardware.memorySize")).longValue();
               // The counters are in KB and memorySize is in bytes. E.g. 17179869184 - (1048576 +
               // 524288) * 1024 = 15569256448 bytes.
               long availableForVmMemB = totalHostMemoryB - ((systemConsumedMemKB + vimConsumedMemKB) * 1024);
               // Integer division truncates to whole MB before widening to double, e.g.
               // 15569256448 / 1048576 = 14848.
               result = availableForVmMemB / (1024 * 1024);
            }
         }
      }
      return result;
   }

   private int getResourceMemConsumedCounterId(PerformanceManager perfManager) {
      // The id is cached per session. A cached -1 is returned too, so a missing counter is not
      // searched for again in that session.
      Integer counterId = (Integer) SessionUtil.getData(
            "com.vmware.vsphere.client.host.util.sessionKey.resourceMemConsumed");
      if (counterId != null) {
         return counterId.intValue();
      }
      int result = -1;
      for (PerformanceManager.CounterInfo counterInfo : perfManager.getPerfCounter()) {
         // The first counter with this name key wins.
         if (counterInfo.getNameInfo().getKey().equals("resourceMemConsumed")) {
            result = counterInfo.getKey();
            break;
         }
      }
      // store resourceMemConsumed counter id in session data for later use to avoid unnecessary
      // service calls
      SessionUtil.setData("com.vmware.vsphere.client.host.util.sessionKey.resourceMemConsumed", result, false);
      return result;
   }

   private PerformanceManager.QuerySpec buildPerfQuerySpec(ManagedObjectReference hostRef, int counterId) {
      PerformanceManager.QuerySpec querySpec = new PerformanceManager.QuerySpec();
      querySpec.setEntity(hostRef);
      // always query with desired interval
      querySpec.setIntervalId(INSTANCE_INTERVAL);
      PerformanceManager.MetricId[] metricIds = new PerformanceManager.MetricId[] {
         new PerformanceManager.MetricId(counterId, "host/system"),
         new PerformanceManager.MetricId(counterId, "host/vim") };
      querySpec.setMetricId(metricIds);
      return querySpec;
   }
}

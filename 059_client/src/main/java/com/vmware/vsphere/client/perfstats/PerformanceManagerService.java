package com.vmware.vsphere.client.perfstats;

import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the latest real-time values of performance metrics from the performance manager of the
 * server an object belongs to.
 */
public class PerformanceManagerService {

   /**
    * Interval id 20 is the performance manager's real-time interval of 20-second samples.
    */
   private static final int REAL_TIME_INTERVAL = 20;

   /**
    * Returns the latest sample of each metric of the entity.
    *
    * @param entity the object whose metrics are read
    * @param metrics the metrics to read
    * @return the latest value by metric; a metric whose counter the server does not have, or
    *         that has no sample, is left out
    * @throws Exception if the performance manager cannot be reached or queried
    */
   public Map<Metric, Long> getLatestValues(ManagedObjectReference entity, List<Metric> metrics)
         throws Exception {
      Map<Metric, Long> result = new HashMap<>();
      PerformanceManager perfManager = getPerformanceManager(entity);
      PerformanceManager.CounterInfo[] counters = perfManager.getPerfCounter();

      List<PerformanceManager.MetricId> metricIds = new ArrayList<>();
      Map<Integer, List<Metric>> metricsByCounterId = new HashMap<>();
      for (Metric metric : metrics) {
         int counterId = findCounterId(counters, metric.getCounterName());
         if (counterId == -1) {
            continue;
         }
         metricIds.add(new PerformanceManager.MetricId(counterId, metric.getInstance()));
         metricsByCounterId.computeIfAbsent(counterId, id -> new ArrayList<>()).add(metric);
      }
      if (metricIds.isEmpty()) {
         return result;
      }

      PerformanceManager.QuerySpec querySpec = new PerformanceManager.QuerySpec();
      querySpec.setEntity(entity);
      querySpec.setIntervalId(REAL_TIME_INTERVAL);
      querySpec.setMetricId(metricIds.toArray(new PerformanceManager.MetricId[metricIds.size()]));
      PerformanceManager.EntityMetricBase[] entityMetrics =
            perfManager.queryStats(new PerformanceManager.QuerySpec[] { querySpec });
      if (entityMetrics == null) {
         return result;
      }

      for (PerformanceManager.EntityMetricBase entityMetric : entityMetrics) {
         if (!(entityMetric instanceof PerformanceManager.EntityMetric)
               || ((PerformanceManager.EntityMetric) entityMetric).getValue() == null) {
            continue;
         }
         for (PerformanceManager.MetricSeries series :
               ((PerformanceManager.EntityMetric) entityMetric).getValue()) {
            if (!(series instanceof PerformanceManager.IntSeries) || series.getId() == null) {
               continue;
            }
            long[] values = ((PerformanceManager.IntSeries) series).value;
            if (values == null || values.length == 0) {
               continue;
            }
            List<Metric> seriesMetrics = metricsByCounterId.get(series.getId().counterId);
            if (seriesMetrics == null) {
               continue;
            }
            for (Metric metric : seriesMetrics) {
               if (sameInstance(metric.getInstance(), series.getId().getInstance())) {
                  // The last element is the newest sample.
                  result.put(metric, values[values.length - 1]);
               }
            }
         }
      }
      return result;
   }

   private static PerformanceManager getPerformanceManager(ManagedObjectReference entity)
         throws Exception {
      ManagedObjectReference perfManagerRef = VimSessionUtil.getService(entity.getServerGuid())
            .getServiceInstanceContent().getPerfManager();
      return (PerformanceManager) ManagedObjectUtil.getManagedObject(perfManagerRef);
   }

   private static int findCounterId(PerformanceManager.CounterInfo[] counters, String name) {
      if (counters == null) {
         return -1;
      }
      for (PerformanceManager.CounterInfo counter : counters) {
         if (counter.getNameInfo() != null && name.equals(counter.getNameInfo().getKey())) {
            return counter.getKey();
         }
      }
      return -1;
   }

   private static boolean sameInstance(String wanted, String got) {
      return (wanted == null ? "" : wanted).equals(got == null ? "" : got);
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface PerformanceManager extends ManagedObject {
   HistoricalInterval[] getHistoricalInterval();
   CounterInfo[] getPerfCounter();
   void updateHistoricalInterval(HistoricalInterval interval);
   EntityMetricBase[] queryStats(QuerySpec[] querySpec);
   public static class CounterInfo extends DataObject {
      public int key;
      public ElementDescription nameInfo;
      public int getKey() {
         return key;
      }
      public ElementDescription getNameInfo() {
         return nameInfo;
      }
   }
   public static class EntityMetric extends EntityMetricBase {
      public MetricSeries[] value;
      public MetricSeries[] getValue() {
         return value;
      }
   }
   public static class EntityMetricBase extends DataObject {
      public ManagedObjectReference entity;
   }
   public static class IntSeries extends MetricSeries {
      public long[] value;
   }
   public static class MetricId extends DataObject {
      public int counterId;
      public String instance;
      public MetricId() {
      }
      public MetricId(int counterId, String instance) {
         this.counterId = counterId;
         this.instance = instance;
      }
      public String getInstance() {
         return instance;
      }
   }
   public static class MetricSeries extends DataObject {
      public MetricId id;
      public MetricId getId() {
         return id;
      }
   }
   public static class QuerySpec extends DataObject {
      public ManagedObjectReference entity;
      public Integer intervalId;
      public MetricId[] metricId;
      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }
      public void setIntervalId(Integer intervalId) {
         this.intervalId = intervalId;
      }
      public void setMetricId(MetricId[] metricId) {
         this.metricId = metricId;
      }
   }
}

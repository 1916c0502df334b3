// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * Value holders for the appliance monitoring calls: plain beans with setters, and fewer
 * enumeration constants than the library's binding has.
 */
public class MonitoringTypes {

   public static final class FunctionType extends ApiEnumeration<FunctionType> {
      private static final long serialVersionUID = 1L;

      /**
       * The library's FunctionType also has MIN and COUNT; in this stub those names come out of
       * valueOf as unknown values instead of constants.
       */
      public static final FunctionType AVG = new FunctionType("AVG");
      public static final FunctionType MAX = new FunctionType("MAX");

      private static final FunctionType[] VALUES = { AVG, MAX };

      private FunctionType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static FunctionType valueOf(String name) {
         for (FunctionType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new FunctionType(name);
      }
   }

   public static final class IntervalType extends ApiEnumeration<IntervalType> {
      private static final long serialVersionUID = 1L;

      /**
       * The library's IntervalType also has HOURS2, HOURS6 and DAY1, which in this stub valueOf
       * turns into unknown values.
       */
      public static final IntervalType MINUTES5 = new IntervalType("MINUTES5");
      public static final IntervalType MINUTES30 = new IntervalType("MINUTES30");

      private static final IntervalType[] VALUES = { MINUTES5, MINUTES30 };

      private IntervalType(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static IntervalType valueOf(String name) {
         for (IntervalType v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new IntervalType(name);
      }
   }

   public static class MonitoredItem implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String id;
      private String category;
      private String instance;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public String getCategory() {
         return category;
      }

      public void setCategory(String category) {
         this.category = category;
      }

      public String getInstance() {
         return instance;
      }

      public void setInstance(String instance) {
         this.instance = instance;
      }
   }

   public static class MonitoredItemData implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String name;
      private List<String> data;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public List<String> getData() {
         return data;
      }

      public void setData(List<String> data) {
         this.data = data;
      }
   }

   public static class MonitoredItemDataRequest implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private List<String> names;
      private FunctionType function;
      private IntervalType interval;
      private Calendar startTime;
      private Calendar endTime;

      public List<String> getNames() {
         return names;
      }

      public void setNames(List<String> names) {
         this.names = names;
      }

      public FunctionType getFunction() {
         return function;
      }

      public void setFunction(FunctionType function) {
         this.function = function;
      }

      public IntervalType getInterval() {
         return interval;
      }

      public void setInterval(IntervalType interval) {
         this.interval = interval;
      }

      public Calendar getStartTime() {
         return startTime;
      }

      public void setStartTime(Calendar startTime) {
         this.startTime = startTime;
      }

      public Calendar getEndTime() {
         return endTime;
      }

      public void setEndTime(Calendar endTime) {
         this.endTime = endTime;
      }
   }
}

/*
 * Sets up the logging context for data service batches, queries and provider calls by changing the
 * query ID in QueryMarker, the custom op ID prefix in OpIdUtil and a provider invocation entry in
 * the SLF4J MDC. Each start method saves the values it is about to replace and returns a closable
 * context whose close puts them back. Contexts therefore have to be closed in the reverse order
 * they were opened, as nested try-with-resources blocks do. Provider invocation strings are built
 * from the query ID, the provider name and a counter shared by the whole process.
 */
package com.vmware.vise.data.query.internal.profiling;

import com.vmware.cis.data.internal.provider.profiler.QueryIdLogConfigurator;
import com.vmware.cis.data.internal.util.QueryMarker;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.util.OpIdUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.MDC;

/**
 * Augments the log configurator for the {@link QuerySpec} queries executed to
 * support the DataService with information related to:
 * <ul>
 * <li>Calling VISE Data Service provider invocation. The provider invocation is
 * a string composed from the <b>query ID</b>, the <b>provider name</b> and a
 * generated invocation number: <pre>
 *    <b>query-ID</b> + ":" + <b>provider-name</b> + ":" + invocation-number
 * </pre>
 * While the provider runs, the provider invocation is also used as the custom
 * op ID prefix.
 * <li>Invocation path information for controlling/tracing batch executions on
 * the data service.
 * </ul>
 * The {@link #getProviderInvocation()} returns the current provider
 * invocation.
 */
public final class ViseDsLogConfigurator {
   /**
    * Joins the query ID, the query name, the provider name and the counter value into one string.
    */
   private static final String SEPARATOR = ":";

   /**
    * MDC key that holds the current provider invocation; setProviderInvocation writes it and
    * getProviderInvocation reads it.
    */
   private static final String PROVIDER_INVOCATION_ID_KEY =
      "viseProvider";
   private static final String VISE_BATCH_INVOCATION_ID_PREFIX =
      "vb-";

   /**
    * Shared by every caller; incrementAndGet on a start of 0 makes the first invocation number 1.
    */
   private static final AtomicLong PROVIDER_INVOCATION_ID_GENERATOR =
      new AtomicLong(0);

   /**
    * Opens a batch-level context through QueryIdLogConfigurator with an empty first argument and
    * the "vb-" prefix. The returned getters read QueryMarker at the moment they are called rather
    * than values captured here, so they report whatever IDs are current at that time.
    */
   public static ViseDsLogContext onBatchStart() {
      final QueryIdLogConfigurator logConfigurator =
         QueryIdLogConfigurator.onQueryStart(
            "",
            VISE_BATCH_INVOCATION_ID_PREFIX);

      return new ViseDsLogContext() {
         @Override
         public void close() {
            logConfigurator.close();
         }

         @Override
         public String getInvocationId() {
            return QueryMarker.getQueryId();
         }

         @Override
         public String getPreviousInvocationId() {
            return QueryMarker.getParentQueryId();
         }
      };
   }

   /**
    * Appends the spec's name to the current query ID, so ID "q1" and name "vms" become "q1:vms". A
    * spec in strict translator mode keeps the ID unchanged. The original ID is captured first so
    * that close can restore it.
    */
   public static ViseDsLogContext onQueryStart(QuerySpec querySpec) {
      final String queryId = QueryMarker.getQueryId();

      String newQueryId;
      if (isQueryFromQueryService(querySpec.options)) {
         newQueryId = queryId;
      } else {
         newQueryId = queryId + SEPARATOR + querySpec.name;
      }
      QueryMarker.setQueryId(newQueryId);

      return new ViseDsLogContext() {
         @Override
         public void close() {
            QueryMarker.setQueryId(queryId);
         }

         @Override
         public String getInvocationId() {
            return QueryMarker.getQueryId();
         }

         @Override
         public String getPreviousInvocationId() {
            return QueryMarker.getParentQueryId();
         }
      };
   }

   /**
    * The query ID stays as it is and the provider name is the adapter's simple class name. A
    * DynamicProviderAdapter keeps the current query control, and every other adapter is marked
    * "external".
    */
   public static ViseDsLogContext onDataAdapterStart(
      DataProviderAdapter adapter)
   {
      assert adapter != null;

      final String queryId = QueryMarker.getQueryId();
      final String adapterName = adapter.getClass().getSimpleName();
      final String queryControl = QueryMarker.getQueryControl();
      final String newQueryControl = adapter instanceof DynamicProviderAdapter
            ? queryControl
            : "external";

      return onProviderInvocation(queryId, adapterName, newQueryControl);
   }

   /**
    * Builds the same name-suffixed query ID as onQueryStart but does not set it here;
    * onProviderInvocation installs it. The query control is always "external".
    */
   public static ViseDsLogContext onPropertyProviderStart(
      QuerySpec querySpec,
      PropertyProviderAdapter propertyProvider)
   {
      assert querySpec != null;
      assert querySpec.name != null;
      assert propertyProvider != null;

      String queryId = QueryMarker.getQueryId();
      final String providerName =
         Utils.renderPropertyProvider(propertyProvider, false);

      final String newQueryId;
      if (isQueryFromQueryService(querySpec.options)) {
         newQueryId = queryId;
      } else {
         newQueryId = queryId + SEPARATOR + querySpec.name;
      }

      return onProviderInvocation(newQueryId, providerName, "external");
   }

   /**
    * Builds the invocation string and installs it. For example, newQueryId "q1:vms", provider
    * "VmAdapter" and counter value 7 give "q1:vms:VmAdapter:7", which becomes both the op ID
    * prefix and the MDC value. close restores the op ID prefix, then the MDC entry, closes the
    * provider configurator and finally restores the query ID.
    */
   private static ViseDsLogContext onProviderInvocation(
      String newQueryId,
      String providerName,
      String newQueryControl)
   {
      final String queryId = QueryMarker.getQueryId();
      final String customOpIdPrefix = OpIdUtil.getCustomOpIdPrefix();
      final String providerInvocation = ViseDsLogConfigurator.getProviderInvocation();

      String invocationPrefix = newQueryId + SEPARATOR + providerName;
      final String newProviderInvocation = nextProviderInvocation(
         invocationPrefix);

      QueryMarker.setQueryId(newQueryId);
      OpIdUtil.setCustomOpIdPrefix(newProviderInvocation);
      setProviderInvocation(newProviderInvocation);

      final QueryIdLogConfigurator logConfigurator =
         QueryIdLogConfigurator.onProviderStart(
            newQueryControl,
            providerName);

      return new ViseDsLogContext() {
         @Override
         public void close() {
            OpIdUtil.setCustomOpIdPrefix(customOpIdPrefix);
            ViseDsLogConfigurator.setProviderInvocation(providerInvocation);
            logConfigurator.close();
            QueryMarker.setQueryId(queryId);
         }

         @Override
         public String getInvocationId() {
            return newProviderInvocation;
         }

         @Override
         public String getPreviousInvocationId() {
            // The invocation that was active before this provider started; it is null when no
            // provider was running (MDC.get returns null for an absent key).
            return providerInvocation;
         }
      };
   }

   private static void setProviderInvocation(String invocation) {
      MDC.put(PROVIDER_INVOCATION_ID_KEY, invocation);
   }

   public static String getProviderInvocation() {
      return MDC.get(PROVIDER_INVOCATION_ID_KEY);
   }

   private static String nextProviderInvocation(String prefix) {
      String id = Long.toString(PROVIDER_INVOCATION_ID_GENERATOR.incrementAndGet());
      return prefix + SEPARATOR + id;
   }

   /**
    * Only Boolean.TRUE stored under the option name counts. A null map, a missing key or a value
    * such as the string "true" all give false.
    */
   private static boolean isQueryFromQueryService(Map<String, Object> queryOptions) {
      if (queryOptions == null) {
         return false;
      }
      Object mode = queryOptions.get(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name());
      return Boolean.TRUE.equals(mode);
   }

   /**
    * close is redeclared without a throws clause, so try-with-resources blocks need no catch for
    * Exception.
    */
   public interface ViseDsLogContext extends AutoCloseable {
      public String getInvocationId();

      public String getPreviousInvocationId();

      @Override
      void close();
   }
}

/*
 * Writes SLF4J warnings about a batch and keeps no state of its own.
 * logQSpecsIfMaxResultCountIsWrong flags queries whose result count limit is below -1.
 * logSlowExecutions compares the batch time, each data adapter's time and each property provider's
 * time against separate Config thresholds. The data adapters checked include both the main ones
 * and the dynamic ones of each property provider pass.
 */
package com.vmware.vise.data.query.internal.profiling;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.impl.DataAdapterExecutionDetails;
import com.vmware.vise.data.query.impl.DataAdaptersExecutionResult;
import com.vmware.vise.data.query.impl.PropertyProviderExecutionDetails;
import com.vmware.vise.data.query.impl.PropertyProvidersExecutionResult;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.Config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the queries with an invalid result count and the batches, data adapters and property
 * providers that took longer than the configured thresholds.
 */
public final class ProfilingUtil {
   private static final Logger _logger = LoggerFactory.getLogger(ProfilingUtil.class);

   /**
    * No instances; only the static methods are used.
    */
   private ProfilingUtil() {
   }

   /**
    * Logs the queries whose maxResultCount is below -1 (-1 means no limit).
    */
   public static void logQSpecsIfMaxResultCountIsWrong(QuerySpec[] querySpecs) {
      for (QuerySpec query : querySpecs) {
         // A null limit is skipped; -1 passes, and -2 is logged.
         if (query != null && query.resultSpec != null && query.resultSpec.maxResultCount != null
               && query.resultSpec.maxResultCount < -1) {
            _logger.warn("Invalid maxResultCount {} in query:\n{}",
                  query.resultSpec.maxResultCount, Utils.renderQuerySpec(query));
         }
      }
   }

   /**
    * Logs the batch if it took longer than its threshold, and every data adapter and property
    * provider call that took longer than theirs.
    */
   public static void logSlowExecutions(QuerySpec[] querySpecs, long elapsedTime,
         DataAdaptersExecutionResult daExecResult,
         List<PropertyProvidersExecutionResult> ppaExecResults) {
      // The comparison is strict, so a batch that takes exactly the threshold is not logged.
      if (elapsedTime > Config.QUERY_BATCH_TIME_THRESHOLD) {
         _logger.warn("Query batch took {} ms:\n{}", elapsedTime,
               Utils.renderQuerySpecs(querySpecs));
      }
      // A null adapter result skips only the adapters; property provider passes are still checked.
      if (daExecResult != null) {
         logSlowDataAdapters(daExecResult.getAdaptersExecutionDetails());
      }
      if (ppaExecResults == null) {
         return;
      }
      for (PropertyProvidersExecutionResult ppaExecResult : ppaExecResults) {
         // Dynamic adapters of each pass use the data adapter threshold, not the property provider
         // one.
         logSlowDataAdapters(ppaExecResult.getDynamicAdaptersExecutionDetails());
         List<PropertyProviderExecutionDetails> details =
               ppaExecResult.getPropertyProvidersExecutionDetails();
         if (details == null) {
            continue;
         }
         for (PropertyProviderExecutionDetails detail : details) {
            // Null entries are skipped; the message names the query the provider was called for.
            if (detail != null
                  && detail.getElapsedTime() > Config.PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD) {
               _logger.warn("Property provider {} took {} ms for query {}",
                     Utils.renderPropertyProvider(detail.getPropertyProvider()),
                     detail.getElapsedTime(), detail.getQuerySpec().name);
            }
         }
      }
   }

   /**
    * Shared by the main and dynamic adapter lists; a null list or entry is skipped, and all query
    * names of a slow call are logged.
    */
   private static void logSlowDataAdapters(List<DataAdapterExecutionDetails> details) {
      if (details == null) {
         return;
      }
      for (DataAdapterExecutionDetails detail : details) {
         if (detail != null
               && detail.getElapsedTime() > Config.DATA_PROVIDER_ADAPTER_TIME_THRESHOLD) {
            _logger.warn("Data adapter {} took {} ms for queries {}", detail.getDataAdapterInfo(),
                  detail.getElapsedTime(), Utils.getQueryNames(detail.getQuerySpecs()));
         }
      }
   }
}

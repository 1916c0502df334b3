/*
 * Combines several schema and resource-model providers into one provider. On the first get or
 * query call, ensureInitialized asks each SchemaProvider in dataProviders for its schema, merges
 * all model entries into one cached SchemaInfo, and records which ResourceModelProvider serves
 * each model name. get returns that merged schema. query validates the spec and hands it to the
 * provider that owns its first resource model, timing the call. Both setters must run before the
 * first call, and the volatile schemaInfo with the lock makes the build happen once.
 */
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.cis.data.provider.metadata.SchemaTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.dataprovider.QuerySpecValidator;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Required;

/**
 * Implements both ResourceModelProvider and SchemaProvider.
 */
public class ServiceDataProviderImpl implements ResourceModelProvider, SchemaProvider {

   private static final Logger logger = LoggerHelper.getLogger(ServiceDataProviderImpl.class.getName());

   /**
    * Diagnostics metric name for timing query dispatch.
    */
   private static final String QUERY = "query";

   /**
    * Diagnostics metric name for timing each provider's schema fetch.
    */
   private static final String GET_SCHEMA = "getSchema";

   /**
    * QuerySpec validator.
    */
   QuerySpecValidator querySpecValidator;

   @Required
   public void setQuerySpecValidator(QuerySpecValidator querySpecValidator) {
      this.querySpecValidator = querySpecValidator;
   }

   /**
    * Data providers to assemble this facade from.
    */
   private Map<SchemaProvider, ResourceModelProvider> dataProviders = null;

   @Required
   public void setDataProviders(Map<SchemaProvider, ResourceModelProvider> dataProviders) {
      this.dataProviders = dataProviders;
   }

   /**
    * Cached schema and resource model providers.
    */
   private volatile SchemaTypes.SchemaInfo schemaInfo = null;

   /**
    * Maps each resource model name to its provider; filled by ensureInitialized before schemaInfo
    * is set, so it is only read once the schema is visible.
    */
   private Map<String, ResourceModelProvider> resourceModelProviders = null;

   private final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(
         ComponentType.DATA_PROVIDER);
   
   /**
    * Guards the one-time build so concurrent first calls do not fetch schemas twice.
    */
   private final Object lock = new Object();

   /**
    * {@inheritDoc}
    */
   @Override
   public void get(AsyncContext<SchemaTypes.SchemaInfo> asyncContext) {
      logger.trace("SchemaProvider.get is called.");
      ensureInitialized();
      asyncContext.setResult(schemaInfo);
      logger.trace("SchemaProvider.get call returns schemaInfo={0}.", schemaInfo);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @SneakyThrows
   public void query(ResourceModelTypes.QuerySpec querySpec, AsyncContext<ResourceModelTypes.ResultSet> asyncContext) {
      logger.trace("ResourceModelProvider.query is called with querySpec={0}", querySpec);
      ensureInitialized();

      querySpecValidator.validate(querySpec);

      List<String> resourceModels = querySpec.getResourceModels();
      // A null or empty list is rejected before indexing, so get(0) below cannot fail.
      if (resourceModels == null || resourceModels.size() < 1) {
         throw VapiErrorBuilder.build(
            InvalidArgument.class, 
            MessageKeys.invalid_argument, 
            "QuerySpec.ResourceModels.size() < 1");
      }
      // Only the first listed model picks the provider; any other models stay in the spec passed
      // to it.
      String resourceModelTypeIdentifier = resourceModels.get(0);
      ResourceModelProvider modelProvider = resourceModelProviders.get(resourceModelTypeIdentifier);
      if (modelProvider == null) {
         throw VapiErrorBuilder.build(
            InvalidArgument.class,
            MessageKeys.invalid_argument,
            "QuerySpec.ResourceModels[0] is not a known resource model");
      }
      // The timer closes when the provider's query call returns, recording that span in
      // milliseconds under "query".
      try (DiagnosticTimer timer = diagnostics.rateSampleTimer(QUERY, Unit.MILLISECONDS)) {
         // Our own implementation [ResourceModelProviderImpl] also receives the resource
         // model providers; any other provider gets the plain query call.
         if (modelProvider instanceof ResourceModelProviderImpl) {
            ResourceModelProviderImpl modelProviderImpl = (ResourceModelProviderImpl) modelProvider;
            modelProviderImpl.query(querySpec, resourceModelProviders, asyncContext);
         } else {
            modelProvider.query(querySpec, asyncContext);
         }
      }
      logger.trace("ResourceModelProvider.query call completed.");
   }

   /**
    * Initializes the cached schema info - merges schemas from all the providers.
    */
   @SneakyThrows
   private void ensureInitialized() {
      // Fast path without locking once the schema is cached.
      if (schemaInfo != null) {
         return;
      }

      synchronized (lock) {
         // Checked again under the lock, because another thread may have finished the build while
         // this one waited.
         if (schemaInfo != null) {
            return;
         }

         // ServiceUnavailable is thrown if setDataProviders was never called.
         if (dataProviders == null) {
            throw new ServiceUnavailable();
         }

         Map<String, SchemaTypes.ModelInfo> modelInfos = new HashMap<>();

         resourceModelProviders = new HashMap<>(dataProviders.size());

         for (Map.Entry<SchemaProvider, ResourceModelProvider> entry : dataProviders
               .entrySet()) {
            SchemaProvider schemaProvider = entry.getKey();
            SchemaTypes.SchemaInfo sInfo = null;
            AsyncContextImpl<SchemaTypes.SchemaInfo> asyncContext = new AsyncContextImpl<>();
            try (DiagnosticTimer timer = diagnostics.rateSampleTimer(GET_SCHEMA, Unit.MILLISECONDS)) {
               schemaProvider.get(asyncContext);
               // get on the context waits for the provider's result and reports its failure as
               // ExecutionException.
               sInfo = asyncContext.get();
            } catch (InterruptedException e) {
               // Restore the interrupted state of the calling thread.
               Thread.currentThread().interrupt();
               // Rethrown unchanged through SneakyThrows, since the method declares no checked
               // exceptions.
               throw e;
            } catch (ExecutionException e) {
               Throwable tr = e.getCause();
               // A runtime cause is rethrown as is; any other cause, or a null one, is wrapped in
               // a new RuntimeException.
               if (tr != null && tr instanceof RuntimeException) {
                  throw (RuntimeException) tr;
               }
               throw new RuntimeException(tr);
            }

            // Update modelInfo
            modelInfos.putAll(sInfo.getModels());

            // Update resourceModelProviders
            ResourceModelProvider modelProvider = entry.getValue();
            // If two providers report the same model name, the one iterated later in dataProviders
            // wins, both here and in modelInfos.
            for (String resModel : sInfo.getModels().keySet()) {
               resourceModelProviders.put(resModel, modelProvider);
            }
         }

         SchemaTypes.SchemaInfo info = new SchemaTypes.SchemaInfo();
         info.setModels(modelInfos);
         // Published last, so a thread that sees a non-null schemaInfo also sees the finished
         // maps; if a provider fails, schemaInfo stays null and the next call retries the whole
         // build.
         schemaInfo = info;
      }
   }
}

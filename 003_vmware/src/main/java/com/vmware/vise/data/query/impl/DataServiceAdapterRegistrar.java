/*
 * Mirrors the services that a ServiceRegistry reports into a DataServiceExtensionRegistry,
 * covering property-provider beans and data-provider adapters. The constructor calls initialize,
 * which registers two listeners. Each listener sends added services to registerService and removed
 * services to unregisterService, with a flag that tells which listener fired. A bean is wrapped in
 * a ServicePropertyProviderAdapter, and the wrapper is remembered per bean so the same wrapper can
 * be unregistered later. An adapter is registered directly, using the types read from its class
 * annotations by the nested processor.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This class registers and deregisters provider and adapter services. It is a part of the data service
 * and maintains the state of the available data providers and property providers in an instance of
 * {@link DataServiceExtensionRegistry}.
 *
 */
public class DataServiceAdapterRegistrar {

   private static final Log _logger = LogFactory.getLog(DataServiceAdapterRegistrar.class);
   /**
    * A boolean indicating whether this instance is fully initialized.
    */
   private boolean                                      _initialized        = false;

   /**
    * Maps each registered bean to its wrapper, because the extension registry holds the wrapper
    * rather than the bean. An entry is added on registration and removed on unregistration, and a
    * second put for an equal bean replaces the earlier wrapper.
    */
   private final Map<PropertyProviderBean, PropertyProviderAdapter> _serviceAdapterByBean;
   private DataServiceExtensionRegistry                 _extensionRegistry;
   private final ServiceRegistry                           _serviceRegistry;

   /**
    *
    * @param extensionRegistry
    * @param serviceRegistry
    */
   public DataServiceAdapterRegistrar(
         DataServiceExtensionRegistry extensionRegistry,
         ServiceRegistry serviceRegistry) {
      ValidationUtil.paramsNotNull(extensionRegistry, serviceRegistry);
      _extensionRegistry = extensionRegistry;
      _serviceRegistry = serviceRegistry;
      _serviceAdapterByBean = new HashMap<>();
      // Runs last so that every field is assigned before any listener callback can reach
      // registerService or unregisterService.
      initialize();
   }

   /**
    *
    * Initializes the instance so that it listens for provider and adapter
    * services and registers or unregisters them.
    *
    */
   private synchronized void initialize() {
      // Makes repeated calls a no-op; the flag is set only after both listeners are registered.
      if (_initialized) {
         return;
      }

      ServiceListener propertyProviderListener = new ServiceListener() {
         @Override
         public void serviceAdded(Object service) {
            registerService(service, true);
         }

         @Override
         public void serviceRemoved(Object service) {
            unregisterService(service, true);
         }
      };

      ServiceListener dataAdapterListener = new ServiceListener() {
         @Override
         public void serviceAdded(Object service) {
            registerService(service, false);
         }

         @Override
         public void serviceRemoved(Object service) {
            unregisterService(service, false);
         }
      };
      // Listeners are keyed by the fully qualified interface name; the bean listener passes true
      // and the adapter listener passes false.
      _serviceRegistry.registerServiceListener(PropertyProviderBean.class.getName(),
            propertyProviderListener);
      _serviceRegistry.registerServiceListener(
            DataProviderAdapter.class.getName(), dataAdapterListener);
      _initialized = true;
   }

   /**
    *
    * Unregister a service from the data extension registry.
    *
    * @param service
    * @param isPropertyProviderService
    */
   private synchronized void unregisterService(Object service,
         boolean isPropertyProviderService) {
      // The flag argument is not consulted here. Each instanceof check runs on its own, so a
      // service implementing several of these types is unregistered once for each type it matches.
      if (service instanceof DataProviderAdapter) {
         DataProviderAdapter dpa = (DataProviderAdapter) service;
         _extensionRegistry.unregisterDataAdapter(dpa);
      }

      if (service instanceof PropertyProviderAdapter) {
         PropertyProviderAdapter ppa = (PropertyProviderAdapter) service;
         _extensionRegistry.unregisterDataAdapter(ppa);
      }

      // The wrapper created in registerService is looked up by bean and its map entry is dropped
      // in the same step.
      if (service instanceof PropertyProviderBean) {
         PropertyProviderAdapter ppa =
            _serviceAdapterByBean.remove((PropertyProviderBean) service);
         _extensionRegistry.unregisterDataAdapter(ppa);
      }
   }

   /**
    *
    * Register a service to the extension registry.
    *
    * @param service
    * @param isPropertyProviderService
    */
   private synchronized void registerService(Object service,
         boolean isPropertyProviderService) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Registering service " + service);
      }
      // The flag decides which cast applies, so a service delivered by the bean listener must be a
      // PropertyProviderBean, or the cast throws ClassCastException.
      if (isPropertyProviderService) {
         PropertyProviderBean ppb = (PropertyProviderBean) service;
         ServicePropertyProviderAdapter sppa =
            new ServicePropertyProviderAdapter(ppb);
         _extensionRegistry.registerDataAdapter(sppa, sppa.getProvidedTypeInfos());
         _serviceAdapterByBean.put(ppb, sppa);
      } else {
         DataAdapterAnnotationProcessor annotationProcessor =
            new DataAdapterAnnotationProcessor((DataProviderAdapter) service);
         // Non-dynamic adapters without usable type annotations are skipped. A dynamic adapter is
         // registered even when getTypes returns null or an empty array.
         if (annotationProcessor.isTypeAnnotationPresent()
               || (service instanceof DynamicProviderAdapter)) {
            _extensionRegistry.registerDataAdapter((DataProviderAdapter) service,
                  annotationProcessor.getTypes());
         }
      }
   }

   /**
    * Processes type and ModelMetadata annotations on the adapter class.
    */
   private static class DataAdapterAnnotationProcessor {
      private final DataProviderAdapter _adapter;
      /**
       * Stays null until an annotation supplies types. An empty array marks a dynamic adapter
       * whose annotation named no types.
       */
      private String[] _annotatedTypes;

      public DataAdapterAnnotationProcessor(DataProviderAdapter adapter) {
         assert adapter != null;
         _adapter = adapter;
         init();
      }

      /**
       * @return true if @type annotation is defined
       */
      public boolean isTypeAnnotationPresent() {
         return (_annotatedTypes != null && _annotatedTypes.length > 0);
      }

      /**
       * @return annotated types
       */
      public String[] getTypes() {
         return _annotatedTypes;
      }

      /**
       * ModelMetadata is processed before any type annotation. Once non-empty types are set, later
       * type annotations are logged and ignored. An empty array does not block a later type
       * annotation, because that check requires a length above zero.
       */
      private void init(){
         ModelMetadata adapterModel =
            _adapter.getClass().getAnnotation(ModelMetadata.class);
         processModelAnnotation(adapterModel);

         Annotation[] annotations = _adapter.getClass().getAnnotations();
         for (Annotation annotation : annotations) {
            if (type.class.isInstance(annotation)) {
               processTypeAnnotation((type) annotation);
            }
         }
      }

      /**
       * Processes type annotation
       * @param typeAnnotation
       */
      private void processTypeAnnotation(type typeAnnotation){
         assert typeAnnotation != null;

         String value = typeAnnotation.value();

         if (_annotatedTypes != null && _annotatedTypes.length > 0) {
            _logger.warn(
               "Ignoring extra type annotation " + value + " for " + _adapter);
            return;
         }

         // An empty value is accepted only from a dynamic adapter; any other adapter keeps null
         // types and is later skipped by registerService.
         if (value == null || value.length() == 0) {
            if (_adapter instanceof DynamicProviderAdapter) {
               _annotatedTypes = new String [0];
            }else{
               _logger.warn("No value defined in type annotation found on " + _adapter);
            }
            return;
         }

         // Example: "a, b ,c" splits into "a", " b ", "c", and the loop below trims these to "a",
         // "b", "c". An input like "a,,b" keeps an empty string in the middle.
         _annotatedTypes = value.split(",");

         for(int index = 0 ; index < _annotatedTypes.length; index++) {
            _annotatedTypes[index] = _annotatedTypes[index].trim();
         }
      }

      /**
       * Processes ModelMetadata annotation
       * @param adapterModel
       */
      private void processModelAnnotation(ModelMetadata adapterModel){
         if(adapterModel == null){
            return;
         }

         String[] types = adapterModel.type();

         if(!ArrayUtil.isNullOrEmpty(_annotatedTypes)){
            _logger.warn(
                  "Ignoring extra ModelMetadata annotation " + types +
                  " for " + _adapter);
            return;
         }

         if (ArrayUtil.isNullOrEmpty(types)) {
            if (_adapter instanceof DynamicProviderAdapter) {
               _annotatedTypes = new String [0];
            }else {
               _logger.warn("No types defined in ModelMapping annotation found on " + _adapter);
            }
            return;
         }

         // The annotation's array is stored as given, without the trimming that
         // processTypeAnnotation applies to its values.
         _annotatedTypes = types;
      }
   } /* DataAdapterAnnotationProcessor */
}

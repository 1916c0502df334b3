package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.dataprovider.HibernateQueryService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Default resource model provider.
 * Queries are delegated to the {@link HibernateQueryService} together with the
 * hibernate mapping of each requested resource model.
 */
public class ResourceModelProviderImpl implements ResourceModelProvider {

   /**
    * Messages from this class are logged under the HibernateQueryService category.
    */
   private static final Logger logger = LoggerHelper.getLogger(HibernateQueryService.class.getName());

   @Autowired
   protected HibernateQueryService queryService;

   protected Map<String, Properties> hibernateMap = null;

   @Required
   public void setHibernateMap(Map<String, Properties> hibernateMap) {
      this.hibernateMap = hibernateMap;

      logger.trace("ResourceModelProviderImpl instantiated: this = {0}, hibernateMap = {1}",
              this, hibernateMap);
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.cis.data.provider.ResourceModelProvider#query(com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec, com.vmware.vapi.bindings.server.AsyncContext)
    */
   @Override
   public void query(QuerySpec querySpec, AsyncContext<ResultSet> asyncContext) {
      Map<String, Map<String, Properties>> hibernateMap = new LinkedHashMap<String, Map<String, Properties>>();

      // Only the first resource model is mapped to this provider's hibernate map.
      hibernateMap.put(querySpec.getResourceModels().get(0), this.hibernateMap);

      ResultSet rs = queryService.query(querySpec, hibernateMap);

      asyncContext.setResult(rs);
   }

   /**
    * Queries over several resource models, each served by its own provider.
    */
   public void query(QuerySpec querySpec, Map<String, ResourceModelProvider> resourceModelProviders, AsyncContext<ResultSet> asyncContext) {

      // Each provider must be a ResourceModelProviderImpl, otherwise the cast in getHibernateMap
      // throws ClassCastException.
      Map<String, Map<String, Properties>> hibernateMap = getHibernateMap(
              resourceModelProviders, querySpec.getResourceModels());

      ResultSet rs = queryService.query(querySpec, hibernateMap);
      asyncContext.setResult(rs);
   }

   public Map<String, Properties> getHibernateMap() {
      return hibernateMap;
   }

   /**
    * Gets hibernate map
    *
    * @param resourceModelProviders Resource model provider map
    * @param resourceModels Resource models
    * @return Map of resource model name to hibernate map
    */
   protected Map<String, Map<String, Properties>> getHibernateMap(
           Map<String, ResourceModelProvider> resourceModelProviders,
           List<String> resourceModels) {

      // A LinkedHashMap keeps the entries in the order of the requested models. A repeated model
      // name keeps a single entry.
      Map<String, Map<String, Properties>> hibernateMap = new LinkedHashMap<String, Map<String, Properties>>();

      for (String resourceModelName : resourceModels) {
         ResourceModelProvider resourceModelProvider = resourceModelProviders
                 .get(resourceModelName);

         if (resourceModelProvider == null) {
            // An unknown model name fails the whole query rather than being skipped.
            throw (Unsupported) VapiErrorBuilder.build(
                  Unsupported.class, MessageKeys.not_supported,
                  resourceModelName);
         }

         // assuming that this method will be called only for resource
         // model providers implemented using ResourceModelProviderImpl
         Map<String, Properties> map = ((ResourceModelProviderImpl) resourceModelProvider)
                 .getHibernateMap();

         hibernateMap.put(resourceModelName, map);
      }

      return hibernateMap;
   }

   /**
    * Iterates over the properties and filter criteria in {@link QuerySpec}. If a
    * property is not already prefixed with one of the queried resource models,
    * the method prefixes the given resource model name to it, separated by "/".
    *
    * @param querySpec Query specification object for each request
    * @param resourceModelName Resource model name
    */
   protected void addFullyQualifiedNameInQuerySpec(QuerySpec querySpec,
           String resourceModelName) {
      List<String> properties = querySpec.getProperties();
      // The copy is rewritten and then stored back with setProperties, so the list obtained from
      // the spec is not modified.
      List<String> fullNameProperties = new LinkedList<String>(properties);
      for (int i = 0; i < fullNameProperties.size(); i++) {
         String property = fullNameProperties.get(i);
         // Check whether the property is already full qualified
         int first = property.indexOf("/");
         // If property is qualified, then check if the resource(prefix of
         // property) is already part of the query. If the query contains the
         // resource, then there is no need to modify.
         if (first > 0) {
            // With models [VM, Host] and name "VM", "name" becomes "VM/name" and "Host/name" is
            // kept. "Other/x" becomes "VM/Other/x", and "/x" becomes "VM//x" because a leading "/"
            // does not count as a prefix.
            String resource = property.substring(0, first);
            if (querySpec.getResourceModels().contains(resource)) {
               continue;
            }
         }
         fullNameProperties.set(i, resourceModelName + "/"
                 + property);
      }
      // Without a filter, only the properties are qualified.
      querySpec.setProperties(fullNameProperties);
      Filter filter = querySpec.getFilter();
      if (filter == null) {
         return;
      }
      List<PropertyPredicate> predicates = filter.getCriteria();
      int propsSize = predicates.size();
      for (int i = 0; i < propsSize; i++) {
         PropertyPredicate propertyPredicate = predicates.get(i);
         String property = propertyPredicate.getProperty();

         int first = property.indexOf("/");
         if (first > 0) {

            String resource = property.substring(0, first);
            if (querySpec.getResourceModels().contains(resource)) {
               continue;
            }
         }
         // Predicates are updated in place on the filter's own criteria.
         propertyPredicate.setProperty(resourceModelName
                 + "/" + property);
      }
   }
}

/*
 * Answers data-service queries for CM objects. Every processQuery overload funnels into
 * handleQuery, which returns an empty result set when the current user is not authorized and
 * otherwise delegates to the subclass's processQueryInternal. Subclasses turn retrieved objects
 * into a ResultSet through createResultSet. It pages the retrieved array by the result spec's
 * offset and maxResultCount. It then builds one ResultItem per object in the page, keyed by
 * getUri, with one PropertyValue per requested name taken from the table that getPropertyValues
 * returns. The error and total count come from the unpaged retrieval, so a client receives one
 * page but sees the full match count.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vsphere.client.cm.util.CmAuthorizationService;
import com.vmware.vsphere.client.cm.util.CmUtil;
import com.vmware.vsphere.client.cm.util.DataRetrieverResult;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common implementations for query processing and generating result items.
 *
 * @param <T>
 *            The type of the object retrieved from the CM service.
 */
public abstract class CmDataProviderAdapterBase<T> extends DataProviderAdapterBase {
   /**
    * Shared zero-length array used by createEmptyResultSet; sharing is harmless because a
    * zero-length array has no elements to change.
    */
   private static final ResultItem[] EMPTY_RESULT_ITEMS_ARRAY = new ResultItem[0];
   private final static Log _logger = LogFactory.getLog(CmDataProviderAdapterBase.class);

   /**
    * Checked on every query before any retrieval work is done.
    */
   private final CmAuthorizationService _cmAuthorizationService;

   public CmDataProviderAdapterBase(CmAuthorizationService cmAuthorizationService) {
      _cmAuthorizationService = cmAuthorizationService;
   }

   /**
    * Each processQuery overload is overridden so that queries with any
    * constraint type are routed through handleQuery.
    */
   @Override
   protected ResultSet processQuery(Constraint constraint,
         QuerySpec querySpec) {
      return handleQuery(constraint, querySpec);
   }

   @Override
   protected ResultSet processQuery(CompositeConstraint constraint,
         QuerySpec querySpec) {
      return handleQuery(constraint, querySpec);
   }

   @Override
   protected ResultSet processQuery(RelationalConstraint constraint,
         QuerySpec querySpec) {
      return handleQuery(constraint, querySpec);
   }

   @Override
   protected ResultSet processQuery(ObjectIdentityConstraint constraint,
         QuerySpec querySpec) {
      return handleQuery(constraint, querySpec);
   }

   @Override
   protected ResultSet processQuery(PropertyConstraint constraint,
         QuerySpec querySpec) {
      return handleQuery(constraint, querySpec);
   }

   /**
    * Runs only after the authorization check in handleQuery has passed.
    */
   protected abstract ResultSet processQueryInternal(Constraint constraint, QuerySpec querySpec);

   /**
    * Pages the retrieved results according to the query's result spec and
    * builds a ResultSet from them.
    */
   protected ResultSet createResultSet(QuerySpec querySpec,
         DataRetrieverResult<? extends T> retrievalResult) {
      // Paging happens first, but the unpaged retrievalResult is still passed on, because the
      // error and total count must describe everything that matched, not just this page.
      DataRetrieverResult<? extends T> pagedResult = pageProviders(retrievalResult, querySpec.resultSpec);
      ResultSet result = createResultSetInternal(querySpec, retrievalResult, pagedResult);
      return result;
   }

   /**
    * A null errorResourceKey gives an empty result with no error; otherwise the localized string
    * for the key becomes the error's message.
    */
   protected ResultSet createEmptyResultSet(QuerySpec query, String errorResourceKey) {
      assert(query != null);

      ResultSet resultSet = new ResultSet();
      resultSet.items = EMPTY_RESULT_ITEMS_ARRAY;
      resultSet.queryName = query.name;
      if (errorResourceKey != null) {
         resultSet.error = new Exception(CmUtil.getLocalizedString(errorResourceKey));
      }

      return resultSet;
   }

   private ResultSet createResultSetInternal(QuerySpec querySpec,
         DataRetrieverResult<? extends T> retrievalResult,
         DataRetrieverResult<? extends T> pagedResults) {
      ResultSet result = new ResultSet();
      result.queryName = querySpec.name;
      // For example, 50 retrieved objects with a page size of 10 give 10 items and a
      // totalMatchedObjectCount of 50.
      result.error = retrievalResult.getException();
      result.items = createResultItems(querySpec, pagedResults.getResult());
      T[] totalProviders = retrievalResult.getResult();
      result.totalMatchedObjectCount = totalProviders == null ? 0 : totalProviders.length;
      return result;
   }

   private ResultItem[] createResultItems(QuerySpec querySpec,
         T[] infos) {
      if (infos == null || infos.length == 0) {
         return new ResultItem[0];
      }

      // Names are merged into a set, so a property requested by two specs appears only once. Their
      // order is not fixed, but the same array both fetches and labels the values, so names and
      // values stay aligned.
      String[] propertyNames = getRelevantPropertyNames(querySpec.resourceSpec.constraint.targetType,
            querySpec.resourceSpec.propertySpecs);
      // The table is indexed as [property][object], which createPropertyValues relies on when it
      // reads values[i][objectIndex].
      Object[][] propertyValues = getPropertyValues(infos, propertyNames);

      ResultItem[] resultItems = new ResultItem[infos.length];
      for (int i = 0; i < infos.length; i++) {
         URI uri = getUri(infos[i]);
         resultItems[i] = createResultItem(querySpec, uri, propertyNames, propertyValues, i);
      }
      return resultItems;
   }

   private ResultItem createResultItem(QuerySpec querySpec, URI uri,
         String[] propertyNames, Object[][] propertyValues,
         int objectIndex) {
      ResultItem ri = new ResultItem();
      ri.resourceObject = uri;
      ri.properties = createPropertyValues(uri, propertyNames, propertyValues, objectIndex);
      return ri;
   }

   private PropertyValue[] createPropertyValues(URI object, String[] names, Object[][] values, int objectIndex) {
      PropertyValue[] properties = new PropertyValue[names.length];
      for (int i = 0; i < names.length; i++) {
         // Requires one row per name, each row at least as long as the page of objects.
         properties[i] = createPropertyValue(object, names[i], values[i][objectIndex]);
      }
      return properties;
   }

   private PropertyValue createPropertyValue(URI object, String name, Object value) {
      PropertyValue propValue = new PropertyValue();
      propValue.resourceObject = object;
      propValue.propertyName = name;
      propValue.value = value;
      return propValue;
   }

   private String[] getRelevantPropertyNames(String type, PropertySpec[] specs) {
      Set<String> propertyNames = new HashSet<>();

      for (PropertySpec spec : specs) {
         String[] propNamesPerSpec = getRelevantPropertyNames(type, spec);
         propertyNames.addAll(Arrays.asList(propNamesPerSpec));
      }

      return propertyNames.toArray(new String[propertyNames.size()]);
   }

   private String[] getRelevantPropertyNames(String type, PropertySpec spec) {
      // A spec is accepted when either side has no type or the types match; a mismatched spec
      // contributes no names and only logs a warning.
      if (type == null || spec.type == null || spec.type.equals(type)) {
         return spec.propertyNames;
      }
      _logger.warn("Unexpected PropertySpec type '" + spec.type + "'! Expected '" + type + "'");
      return new String[0];
   }

   private DataRetrieverResult<? extends T> pageProviders(DataRetrieverResult<? extends T> originalProviders,
         ResultSpec spec) {

      if (originalProviders == null) {
         return null;
      }

      T[] result = originalProviders.getResult();
      if (result == null || result.length == 0 || spec == null ) {
         // no results, or no paging spec
         return originalProviders;
      }

      // A missing maxResultCount means unlimited (-1), and a missing offset means start at 0.
      int maxResultCount = spec.maxResultCount != null ? spec.maxResultCount.intValue() : -1;
      int offset = spec.offset != null ? spec.offset.intValue() : 0;

      // Both defaults at once mean the caller asked for everything.
      if (offset == 0 && maxResultCount < 0) {
         // there is no paging required
         return originalProviders;
      }

      int beginIndex = offset;
      // The sum is computed in long so a huge page size cannot wrap negative. For example, offset
      // 10 with maxResultCount Integer.MAX_VALUE caps at Integer.MAX_VALUE. A negative
      // maxResultCount gives an endIndex below beginIndex, which the next check replaces.
      int endIndex = (int) Math.min((long) beginIndex + maxResultCount, Integer.MAX_VALUE);

      // A negative or too large offset gives an empty page instead of an exception. For example, 5
      // results with offset 7 give begin 5 and end 5.
      if (beginIndex < 0 || beginIndex >= result.length) {
         beginIndex = result.length;
      }

      // For example, 5 results with offset 2 and maxResultCount 10 give end 12, which is clamped
      // to 5, so the slice 2..5 holds three objects.
      if (endIndex > result.length || maxResultCount < 0) {
         endIndex = result.length;
      }

      return originalProviders.slice(beginIndex, endIndex);
   }

   protected abstract Object[][] getPropertyValues(T[] infos,
         String[] propertyNames);

   protected abstract URI getUri(T info);

   /*
    * Returns an empty result for unauthorized users, otherwise delegates to
    * processQueryInternal.
    */
   private ResultSet handleQuery(Constraint constraint, QuerySpec querySpec) {
      assert(constraint != null && querySpec != null);
      // An unauthorized user gets an empty result with no error, which looks the same as a query
      // that matched nothing.
      if (!_cmAuthorizationService.isCurrentUserAuthorized()) {
         return createEmptyResultSet(querySpec, null);
      }

      return processQueryInternal(constraint, querySpec);
   }
}

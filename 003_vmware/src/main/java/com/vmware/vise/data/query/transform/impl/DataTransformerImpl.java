/*
 * Builds a single QuerySpecTransformer when constructed, registering constraint, property spec and
 * ordering transformers on it. Each query spec passed in is run through that transformer.
 * transformQueries maps every input spec to its result and normalizes results that report no
 * change.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.DataTransformer;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public final class DataTransformerImpl implements DataTransformer {
   private final QuerySpecTransformer _querySpecTransformer;

   public DataTransformerImpl(
      DataServiceExtensionRegistryInternal dataServiceExtensionRegistry,
      MetadataServiceRegistryInternal metadataRegistry,
      ObjectModelProviderRegistryInternal objectModelProviderRegistry)
   {
      // Only this registry is checked at runtime with Validate.notNull. The other two are checked
      // only by asserts in buildQueryTransformer, which run only when assertions are enabled.
      Validate.notNull(objectModelProviderRegistry);
      _querySpecTransformer = buildQueryTransformer(dataServiceExtensionRegistry, metadataRegistry, objectModelProviderRegistry);
   }

   @Override
   public Transformer.Result<QuerySpec> transformQuery(QuerySpec querySpec) {
      Transformer.Result<QuerySpec> modifiedQueryResult =
            _querySpecTransformer.transform(querySpec);
      return modifiedQueryResult;
   }

   @Override
   public Map<QuerySpec, Transformer.Result<QuerySpec>> transformQueries(List<QuerySpec> querySpecs) {
      if (ArrayUtil.isNullOrEmpty(querySpecs)) {
         return Collections.emptyMap();
      }

      Map<QuerySpec, Transformer.Result<QuerySpec>> transformedQueries = new HashMap<QuerySpec, Transformer.Result<QuerySpec>>();
      for (QuerySpec querySpec : querySpecs) {
         Transformer.Result<QuerySpec> transformedQueryResult = transformQuery(querySpec);
         if (transformedQueryResult.isTransformed()) {
            transformedQueries.put(querySpec, transformedQueryResult);
         } else {
            transformedQueries.put(querySpec, new Transformer.Result<QuerySpec>(querySpec, false, null));
         }
      }

      return transformedQueries;
   }

   private static QuerySpecTransformer buildQueryTransformer(
      DataServiceExtensionRegistryInternal dataServiceExtensionRegistry,
      MetadataServiceRegistryInternal metadataRegistry,
      ObjectModelProviderRegistryInternal objectModelProviderRegistry) {

      assert dataServiceExtensionRegistry != null;
      assert metadataRegistry != null;

      // Four constraint transformers are registered in this order: formatting, custom property,
      // normalize and enum. One property spec transformer and one ordering transformer follow.
      QuerySpecTransformer querySpecTransformer = new QuerySpecTransformer();

      // constraint transformers
      querySpecTransformer.registerConstraintTransformer(new FormattingPropertyConstraintTransformer());
      querySpecTransformer.registerConstraintTransformer(new CustomPropertyConstraintTransformer(dataServiceExtensionRegistry));
      querySpecTransformer.registerConstraintTransformer(new NormalizeConstraintTransformer());
      querySpecTransformer.registerConstraintTransformer(new EnumPropertyConstraintTransformer(metadataRegistry));

      // property transformers
      querySpecTransformer.registerPropertySpecTransformer(new FormattingPropertySpecTransformer());

      // order transformers
      querySpecTransformer.registerOrderingTransformer(new CustomPropertyOrderTransformer(dataServiceExtensionRegistry));

      return querySpecTransformer;
   }
}

/*
 * Builds a QuerySpec fluently: a select overload fixes the property specs, then where, facets,
 * orderBy, offset, limit and queryName record the other parts, and build assembles them. build
 * always creates a ResourceSpec, but creates a ResultSpec only when facets, ordering, a limit or
 * an offset was set, through the lazy resultSpec helper. Each setter replaces any earlier value of
 * the same kind.
 */
package com.vmware.vsphere.client.navigator.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;

/**
 * Simplifies the creation of query specs.
 *
 */
public final class QuerySpecBuilder {
   private final PropertySpec[] _propertySpecs;
   private Constraint _constraint;
   private FacetSpec[] _facets;
   private OrderingPropertySpec[] _ordering;
   /**
    * Integer rather than int so that null means not set; offset(0) or limit(0) still causes a
    * ResultSpec to be created.
    */
   private Integer _maxResultCount;
   private Integer _offset;
   private String _name;

   private QuerySpecBuilder(PropertySpec[] propertySpecs) {
      _propertySpecs = propertySpecs;
   }

   /**
    * The single PropertySpec has neither type nor relation, only the names.
    */
   public static QuerySpecBuilder select(String... propertyNames) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = propertyNames;
      return select(propertySpec);
   }

   /**
    * Each builder is built right away, so later changes to those builders do not reach this query.
    */
   public static QuerySpecBuilder select(PropertySpecBuilder... propertySpecs) {
      PropertySpec[] builtSpecs = new PropertySpec[propertySpecs.length];
      for (int i = 0; i < propertySpecs.length; i++) {
         builtSpecs[i] = propertySpecs[i].build();
      }
      return new QuerySpecBuilder(builtSpecs);
   }

   public static QuerySpecBuilder select(PropertySpec... propertySpecs) {
      return new QuerySpecBuilder(propertySpecs);
   }

   public QuerySpecBuilder where(Constraint constraint) {
      _constraint = constraint;
      return this;
   }

   /**
    * Builds each PropertySpecBuilder and hands the results to the PropertySpec overload.
    */
   public QuerySpecBuilder facets(PropertySpecBuilder... facets) {
      PropertySpec[] f = new PropertySpec[facets.length];
      for (int i = 0; i < facets.length; i++) {
         f[i] = facets[i].build();
      }
      return facets(f);
   }

   /**
    * Wraps each PropertySpec in its own FacetSpec, replacing any facets set earlier.
    */
   public QuerySpecBuilder facets(PropertySpec... facets) {
      _facets = new FacetSpec[facets.length];
      for (int i = 0; i < facets.length; i++) {
         _facets[i] = new FacetSpec();
         _facets[i].propSpec = facets[i];
      }
      return this;
   }

   public QuerySpecBuilder orderBy(OrderingPropertySpec[] orderings) {
      _ordering = orderings;
      return this;
   }

   /**
    * Makes a single ordering with no relation and no sort direction, and replaces any earlier
    * ordering.
    */
   public QuerySpecBuilder orderBy(String type, String propName) {
      OrderingPropertySpec s = new OrderingPropertySpec();
      s.type = type;
      s.relation = null;
      s.propertyNames = new String[] { propName };
      _ordering = new OrderingPropertySpec[] { s };
      return this;
   }

   public QuerySpecBuilder orderBy(OrderingPropertySpecBuilder... orderings) {
      _ordering = new OrderingPropertySpec[orderings.length];
      for (int i = 0; i < orderings.length; i++) {
         _ordering[i] = orderings[i].build();
      }
      return this;

   }

   public QuerySpecBuilder offset(int offset) {
      _offset = offset;
      return this;
   }

   public QuerySpecBuilder limit(int maxResultCount) {
      _maxResultCount = maxResultCount;
      return this;
   }

   public QuerySpecBuilder queryName(String name) {
      _name = name;
      return this;
   }

   /**
    * Each call makes a new QuerySpec, but the property spec, facet and ordering arrays are shared
    * across calls.
    */
   public QuerySpec build() {
      QuerySpec result = new QuerySpec();

      result.name = _name;

      result.resourceSpec = new ResourceSpec();
      result.resourceSpec.propertySpecs = _propertySpecs;
      result.resourceSpec.constraint = _constraint;

      if (_facets != null) {
         // Every section below goes through resultSpec(result), so with limit(10).offset(20) the
         // first call creates the ResultSpec and the second fills the same object.
         resultSpec(result).facets = _facets;
      }

      if (_ordering != null) {
         resultSpec(result).order = new OrderingCriteria();
         resultSpec(result).order.orderingProperties = _ordering;
      }

      if (_maxResultCount != null) {
         // Auto-unboxing is safe here because the null check just before it guards the value.
         resultSpec(result).maxResultCount = _maxResultCount;
      }

      if (_offset != null) {
         resultSpec(result).offset = _offset;
      }

      return result;
   }

   /**
    * Creates the ResultSpec on first use and returns the existing one afterwards, so a query with
    * none of the optional parts keeps resultSpec null.
    */
   private static ResultSpec resultSpec(QuerySpec result) {
      if (result.resultSpec == null) {
         result.resultSpec = new ResultSpec();
      }
      return result.resultSpec;
   }
}

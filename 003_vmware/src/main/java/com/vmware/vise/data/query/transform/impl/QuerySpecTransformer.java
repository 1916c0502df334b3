/*
 * Transforms a query by running the registered constraint, property spec and ordering transformers
 * over a clone of it, and builds a new QuerySpec only when at least one of them reports a change.
 * The inner ResourceSpecTransformer handles the constraint and property specs, and the inner
 * ResultSpecTransformer handles the ordering and facets; both read the three registration sets of
 * the enclosing instance each time they run. A constraint first goes through the per node
 * transformers over a ConstraintTree, and the property value substitution transformer then runs on
 * the resulting root. Errors from every stage are merged with TransformUtil.getCompositeError and
 * returned next to the data instead of being thrown.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.ConstraintTree;
import com.vmware.vise.data.query.transform.TransformUtil;
import com.vmware.vise.data.query.transform.TransformationException;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.data.query.transform.TreeTransformer;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformation applied on the contents of a query. Transforms the various member
 * elements of a QuerySpec using the registered transformers.
 */
public final class QuerySpecTransformer implements Transformer<QuerySpec, QuerySpec> {
   private final Logger _logger = LoggerFactory.getLogger(DataTransformerImpl.class);

   /**
    * Created with each QuerySpecTransformer and used for every query; each of its transform calls
    * creates its own transformation context, so calls do not share a transformed flag.
    */
   private final PropertyValueSubstitutionTransformer _propertyValueSubstitutionTransformer =
                                          new PropertyValueSubstitutionTransformer();
   /**
    * The Constraint transformers executed for each node of the constraint tree
    * (taking a Constraint and producing a modified Constraint). The whole tree is
    * afterwards processed by the property value substitution transformer.
    */
   private final Set<Transformer<Constraint, Constraint>> _constraintTransformers =
                                             new LinkedHashSet<Transformer<Constraint, Constraint>>();
   /**
    * The LinkedHashSet keeps registration order and ignores a second registration of the same
    * instance, so a transformer is held at most once.
    */
   public void registerConstraintTransformer(Transformer<Constraint, Constraint> t) {
      _constraintTransformers.add(t);
   }

   /**
    * Removing a transformer that was never registered leaves the set unchanged.
    */
   public void unregisterConstraintTransformer(Transformer<Constraint, Constraint> t) {
      _constraintTransformers.remove(t);
   }

   /**
    * The PropertySpec transformers, applied to the property specs of the resource
    * spec and to the property specs of the facets.
    */
   private final Set<Transformer<PropertySpec, PropertySpec>> _propertySpecTransformers =
                                       new LinkedHashSet<Transformer<PropertySpec, PropertySpec>>();
   public void registerPropertySpecTransformer(Transformer<PropertySpec, PropertySpec> t) {
      _propertySpecTransformers.add(t);
   }

   public void unregisterPropertySpecTransformer(Transformer<PropertySpec, PropertySpec> t) {
      _propertySpecTransformers.remove(t);
   }

   /**
    * The OrderingCriteria transformers, applied to the ordering of the result spec.
    */
   private final Set<Transformer<OrderingCriteria, OrderingCriteria>> _orderingCriteriaTransformers =
           new LinkedHashSet<Transformer<OrderingCriteria, OrderingCriteria>>();
   public void registerOrderingTransformer(
      Transformer<OrderingCriteria, OrderingCriteria> t) {
      _orderingCriteriaTransformers.add(t);
   }

   public void unregisterOrderingTransformer(
      Transformer<OrderingCriteria, OrderingCriteria> t) {
      _orderingCriteriaTransformers.remove(t);
   }

   /**
    * The inner transformers work on a clone, and the original query is returned whenever nothing
    * was transformed.
    */
   public Result<QuerySpec> transform(QuerySpec querySpec) {
      QuerySpec clonedQuery;

      try {
         clonedQuery = (QuerySpec) querySpec.clone();
      } catch (CloneNotSupportedException cnse) {
         _logger.warn("Error has occurred while transforming query: " + querySpec.name, cnse);
         // If cloning fails, only a warning is logged and the caller gets the original query with
         // no change flag and no error.
         return new Result<QuerySpec>(querySpec);
      }

      // This inner transformer throws IllegalArgumentException for a null resource spec or a null
      // constraint, and that exception leaves this method uncaught.
      Transformer<ResourceSpec, ResourceSpec> resourceSpecTransformer =
         new ResourceSpecTransformer();
      Result<ResourceSpec> modifiedResourceSpecResult =
         resourceSpecTransformer.transform(clonedQuery.resourceSpec);

      Transformer<ResultSpec, ResultSpec> resultSpecTransformer = new ResultSpecTransformer();
      Result<ResultSpec> modifiedResultSpecResult =
         resultSpecTransformer.transform(clonedQuery.resultSpec);

      boolean modificationMade =
         modifiedResourceSpecResult.isTransformed() || modifiedResultSpecResult.isTransformed();
      TransformationException error =
         TransformUtil.getCompositeError(modifiedResourceSpecResult.getError(),
            modifiedResultSpecResult.getError());
      // When neither part changed, the caller's own querySpec object is returned, not the clone.
      QuerySpec modifiedQuerySpec = querySpec;

      if (modificationMade) {
         ResourceSpec modifiedResourceSpec = modifiedResourceSpecResult.getData();

         // The copy is made from the clone and renamed, so a query named "vms" becomes
         // "transformed-vms"; its resource and result specs are then replaced by the transformed
         // ones, or by the clone's own if only the other part changed.
         modifiedQuerySpec = new QuerySpec(clonedQuery);
         modifiedQuerySpec.name = "transformed-" + clonedQuery.name;
         modifiedQuerySpec.resourceSpec = modifiedResourceSpec;
         modifiedQuerySpec.resultSpec = modifiedResultSpecResult.getData();
      }

      // The merged error is returned even when no modification was made.
      return new Result<QuerySpec>(modifiedQuerySpec, modificationMade, error);
   }

   /**
    * The ResourceSpecTransformer transforms the following objects:<br>
    * 
    * @see ResourceSpec
    * @see Constraint
    * @see PropertySpec
    */
   public class ResourceSpecTransformer implements Transformer<ResourceSpec, ResourceSpec> {

      @Override
      public Result<ResourceSpec> transform(ResourceSpec resourceSpec) {
         if ((resourceSpec == null) || (resourceSpec.constraint == null)) {
            throw new IllegalArgumentException("Invalid input query.");
         }

         // The constraint and the property specs are transformed independently, and either one
         // changing is enough to build a new spec.
         Result<Constraint> modifiedConstraintResult = transformConstraint(resourceSpec.constraint);
         Result<PropertySpec[]> modifiedPropsResult = transformPropertySpecs(resourceSpec.propertySpecs);

         ResourceSpec modifiedResourceSpec = resourceSpec;
         TransformationException transformationError =
            TransformUtil.getCompositeError(modifiedConstraintResult.getError(),
               modifiedPropsResult.getError());

         boolean transformationMade =
            modifiedConstraintResult.isTransformed() || modifiedPropsResult.isTransformed();

         if (transformationMade) {
            // The new spec is given only the transformed constraint and property specs.
            modifiedResourceSpec = new ResourceSpec();
            modifiedResourceSpec.constraint = modifiedConstraintResult.getData();
            modifiedResourceSpec.propertySpecs = modifiedPropsResult.getData();
         }

         return new Result<ResourceSpec>(modifiedResourceSpec, transformationMade,
            transformationError);
      }

      /**
       * Returns a result holding null and no change when there is no constraint to transform.
       */
      private Result<Constraint> transformConstraint(Constraint constraint) {
         if (constraint == null) {
            return new Result<Constraint>(null);
         }

         // the per node transformers are run first on each node of the constraint tree,
         // then the per tree transformer is run on the resulting root constraint
         Result<Tree<Constraint>> nodeTransformationResult =
            executePerNodeTransformers(constraint);
         // we get the root of the constraint tree
         Constraint nodeTransformedConstraint = nodeTransformationResult.getData().getRoot()
                  .getData();

         // Substitution runs once on the root after the node transformers, so the composite
         // constraints it introduces are not passed back through the node transformers.
         Result<Constraint> treeTransformationResult =
            executePerTreeTransformers(nodeTransformedConstraint);

         // The constraint counts as changed if either the per node stage or the substitution stage
         // changed it, and the errors of both stages are merged.
         boolean transformationMade =
            nodeTransformationResult.isTransformed() || treeTransformationResult.isTransformed();
         TransformationException transformationError =
            TransformUtil.getCompositeError(nodeTransformationResult.getError(),
               treeTransformationResult.getError());

         return new Result<Constraint>(treeTransformationResult.getData(), transformationMade,
            transformationError);
      }

      private Result<Constraint> executePerTreeTransformers(Constraint constraint) {
         return _propertyValueSubstitutionTransformer.transform(constraint);
      }

      private Result<Tree<Constraint>> executePerNodeTransformers(Constraint constraint) {
         // The constraint is wrapped in a tree so the registered node transformers can be applied
         // to each of its nodes.
         ConstraintTree constraintTree = new ConstraintTree(constraint);
         Transformer<Node<Constraint>, Node<Constraint>> treeNodeTransformer =
            new Transformer<Node<Constraint>, Node<Constraint>>() {

               @Override
               public Result<Node<Constraint>> transform(Node<Constraint> node) {
                  // Each node's constraint is passed to every registered constraint transformer
                  // through TransformUtil.executeTransformers.
                  Result<Constraint> transformedConstraintResult =
                     TransformUtil.executeTransformers(_constraintTransformers, node.getData());

                  Constraint transformedConstraint = transformedConstraintResult.getData();

                  // A new node is built even when the constraint was not transformed; only the
                  // flag in the result tells whether anything changed.
                  Node<Constraint> transformedNode =
                     new ConstraintTree.ConstraintNode(transformedConstraint);

                  return new Result<Node<Constraint>>(transformedNode,
                     transformedConstraintResult.isTransformed(), transformedConstraintResult
                        .getError());
               }
            };
         TreeTransformer<Constraint> constraintTransformer =
            new TreeTransformer<Constraint>(treeNodeTransformer);

         Result<Tree<Constraint>> modifiedConstraintTreeResult =
            constraintTransformer.transform(constraintTree);

         return modifiedConstraintTreeResult;
      }

      /**
       * A null or empty array is returned as it is, with no change and no error.
       */
      private Result<PropertySpec[]> transformPropertySpecs(PropertySpec[] origPropSpecs) {
         PropertySpec[] modifiedPropSpecs = null;
         TransformationException propertyTransError = null;
         boolean isModified = false;

         if (!ArrayUtil.isNullOrEmpty(origPropSpecs)) {
            modifiedPropSpecs = new PropertySpec[origPropSpecs.length];

            for (int i = 0; i < origPropSpecs.length; i++) {
               Result<PropertySpec> modifiedPropertyResult =
                  TransformUtil.executeTransformers(_propertySpecTransformers, origPropSpecs[i]);

               // Errors are merged across all specs, including specs that were not transformed.
               propertyTransError =
                  TransformUtil.getCompositeError(propertyTransError,
                     modifiedPropertyResult.getError());

               // Untransformed slots keep the original object; for example, with three specs where
               // only the second changes, the result is [original0, new1, original2] and
               // isModified is true.
               if (modifiedPropertyResult.isTransformed()) {
                  modifiedPropSpecs[i] = modifiedPropertyResult.getData();
                  isModified = true;
               } else {
                  modifiedPropSpecs[i] = origPropSpecs[i];
               }
            }
         }

         if (!isModified) {
            // When no spec changed, the newly allocated array is dropped and the caller gets its
            // own array back.
            modifiedPropSpecs = origPropSpecs;
         }

         return new Result<PropertySpec[]>(modifiedPropSpecs, isModified, propertyTransError);
      }
   }

   /**
    * Applies the registered ordering transformers to the result spec's order and the property spec
    * transformers to the property spec of each facet.
    */
   public class ResultSpecTransformer implements Transformer<ResultSpec, ResultSpec> {
      @Override
      public Result<ResultSpec> transform(ResultSpec resultSpec) {
         // the query may come without a result spec, in which case nothing is transformed
         if (resultSpec == null) {
            // With no result spec there is nothing to merge, so the result holds null, no change
            // and no error.
            return new Result<ResultSpec>(null, false);
         }

         Result<OrderingCriteria> modifiedOrderCriteriaResult =
            TransformUtil.executeTransformers(_orderingCriteriaTransformers, resultSpec.order);

         Result<FacetSpec[]> modifiedFacetResult = transformFacetSpecs(resultSpec.facets);

         ResultSpec modifiedResultSpec = resultSpec;
         boolean modificationMade =
            modifiedOrderCriteriaResult.isTransformed() || modifiedFacetResult.isTransformed();
         TransformationException error =
            TransformUtil.getCompositeError(modifiedOrderCriteriaResult.getError(),
               modifiedFacetResult.getError());

         if (modificationMade) {
            // The new result spec copies offset and maxResultCount unchanged and takes the
            // transformed order and facets.
            modifiedResultSpec = new ResultSpec();

            modifiedResultSpec.offset = resultSpec.offset;
            modifiedResultSpec.maxResultCount = resultSpec.maxResultCount;

            modifiedResultSpec.order = modifiedOrderCriteriaResult.getData();
            modifiedResultSpec.facets = modifiedFacetResult.getData();
         }

         return new Result<ResultSpec>(modifiedResultSpec, modificationMade, error);
      }

      private Result<FacetSpec[]> transformFacetSpecs(FacetSpec[] origFacetSpecs) {
         FacetSpec[] modifiedFacetSpecs = null;
         boolean isModified = false;
         TransformationException facetTransError = null;

         // As with property specs, a null or empty facet array is returned as it is.
         if (origFacetSpecs != null && origFacetSpecs.length > 0) {
            modifiedFacetSpecs = new FacetSpec[origFacetSpecs.length];

            for (int i = 0; i < origFacetSpecs.length; i++) {
               // Only the facet's propSpec goes through the property spec transformers.
               Result<PropertySpec> modifiedPropertyResult =
                  TransformUtil.executeTransformers(_propertySpecTransformers,
                     origFacetSpecs[i].propSpec);

               facetTransError =
                  TransformUtil.getCompositeError(facetTransError,
                     modifiedPropertyResult.getError());

               if (modifiedPropertyResult.isTransformed()) {
                  // A changed facet is replaced by a new FacetSpec on which only propSpec is set,
                  // so the original facet is not modified.
                  FacetSpec newFacetSpec = new FacetSpec();

                  newFacetSpec.propSpec = modifiedPropertyResult.getData();

                  modifiedFacetSpecs[i] = newFacetSpec;
                  isModified = true;
               } else {
                  modifiedFacetSpecs[i] = origFacetSpecs[i];
               }
            }
         }

         if (!isModified) {
            // If no facet changed, the caller's own array is returned instead of the new one.
            modifiedFacetSpecs = origFacetSpecs;
         }
         return new Result<FacetSpec[]>(modifiedFacetSpecs, isModified, facetTransError);
      }

   }

}

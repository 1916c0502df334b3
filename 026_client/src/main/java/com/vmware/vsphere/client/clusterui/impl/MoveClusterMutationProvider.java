/*
 * Moves clusters to a target location through two calls. validate asks the data service whether
 * any of the clusters are already child clusters of the target. apply copies the entities into a
 * generic ManagedEntityMoveSpec and hands it, with the target, to the mutation service. Failures
 * in apply are turned into a method fault on the returned result instead of being thrown.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.clusterui.MoveClusterSpec;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;

public class MoveClusterMutationProvider 
      implements MutationProvider {
   
   private final DataService _dataService;
   private final MutationService _mutationService;
   
   public MoveClusterMutationProvider(final DataService _dataService, 
         final MutationService mutationService) {
      this._dataService = _dataService;
      this._mutationService = mutationService;
   }

   /**
    * On success this returns the mutation service's own result. On an exception it returns a fresh
    * result carrying the fault.
    */
   public OperationResult apply(
         ManagedObjectReference targetLocation, 
         MoveClusterSpec spec) {
      // This result is kept as the fallback for the catch branch, where only its error field is
      // set.
      OperationResult opResult = new OperationResult();
		
      ManagedEntityMoveSpec moveSpec = new ManagedEntityMoveSpec();
      moveSpec.entities = spec.entities;

      try {
         opResult = _mutationService.apply(targetLocation, moveSpec);
      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }
      
      return opResult;
   }

   /**
    * The result field holds a Boolean, and true means the move may go ahead.
    */
   public ValidationResult validate(final ManagedObjectReference targetLocation, 
         final MoveClusterSpec spec) {
      // A null spec or a null entity array makes Validate throw IllegalArgumentException.
      Validate.notNull(spec); 
      Validate.notNull(spec.entities);
      ValidationResult validationResult = new ValidationResult();
      
      ObjectIdentityConstraint constraint = 
            QueryUtil.createObjectIdentityConstraint(targetLocation);
      
      // One identity constraint is built per source entity, and they are joined with OR so that
      // any one of them matches.
      Constraint[] sourceEntitiesObjectIdentityContsraint = new Constraint[spec.entities.length];
      for(int i=0; i < spec.entities.length; i++) {
    	  sourceEntitiesObjectIdentityContsraint[i] =  
    			  QueryUtil.createObjectIdentityConstraint(spec.entities[i]);
      }
      
      // An empty entity array gives an OR over no constraints.
      Constraint sourceEntitiesConstraint = QueryUtil.createCompositeConstraint(
    		  sourceEntitiesObjectIdentityContsraint,
              Conjoiner.OR);
      
      // Query for the source entities that are clusters among the child entities
      // of the target location
      Constraint clusterConstraint = QueryUtil.createCompositeConstraint(
              new Constraint[] { 
            		  sourceEntitiesConstraint,
                     QueryUtil.createRelationalConstraint("childEntity", 
		                     constraint, true,
		                     ClusterComputeResource.class.getSimpleName()) },
                     Conjoiner.AND);
   
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
      querySpec.resourceSpec.constraint = clusterConstraint;
      
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] {querySpec};
      Response response = _dataService.getData(requestSpec);
      // A null or empty result set counts as valid.
      validationResult.result = ArrayUtils.isEmpty(response.resultSet);
      
      // For a single entity the match count must not exceed the number of entities.
      // When moving more than one entity no match is allowed.
      if (!((boolean)validationResult.result)) {
    	  // Example: moving one cluster with 1 match gives 1 <= 1, which is valid. Moving three
    	  // clusters with 1 match fails the stricter rule below, while 0 matches passes it.
    	  boolean areAllEntitiesInTheTarget = 
    			  response.resultSet[0].totalMatchedObjectCount <= spec.entities.length;
    	  
    	  if (spec.entities.length > 1) {
    		  areAllEntitiesInTheTarget = response.resultSet[0].totalMatchedObjectCount == 0;
    	  }
    	  
   	      validationResult.result = areAllEntitiesInTheTarget;
      }
      
      return validationResult;
   }
}

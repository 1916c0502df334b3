package com.vmware.vise.data.mutation;

import com.vmware.vise.core.model.EntitySpecPair;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;

/**
 * Runs mutations through the registered {@link MutationProvider}s: each call goes
 * to the provider method of the same operation that takes the spec's class.
 * Failures, including a spec that no provider serves, come back in the result's
 * error.
 */
public interface MutationService {
   /**
    * Applies the spec to the target.
    */
   OperationResult apply(Object target, Object spec);

   /**
    * Creates what the spec describes.
    */
   OperationResult add(Object spec);

   /**
    * Creates what each of the specs describes.
    */
   OperationResult[] addMulti(Object[] specs);

   /**
    * Removes the target; the spec may be null.
    */
   OperationResult remove(Object target, Object spec);

   /**
    * Applies each pair's spec to the pair's entity.
    */
   OperationResult[] applyMulti(EntitySpecPair[] entitySpecPairs);

   /**
    * Applies the spec to all the targets.
    */
   OperationResult[] applyOnMultiEntity(Object[] targets, Object spec);

   /**
    * Validates the spec against the target.
    */
   ValidationResult validate(Object target, Object spec);
}

/*
 * Turns a property constraint on a computed property into constraints on the component properties
 * that the registry returns for its target type and name. Other constraints, and properties
 * without components, come back as the same object, marked untransformed. One component gives a
 * single clone with the new name; more give an OR composite of such clones, so an object matches
 * if any component matches.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.Transformer;

/**
 * Rewrites a constraint on a computed property (registered in a provider's
 * {@link com.vmware.vise.data.query.TypeInfo#computedProperties}) into the same constraint on its
 * component properties, any of which may match.
 */
public final class CustomPropertyConstraintTransformer
      implements Transformer<Constraint, Constraint> {
   private final DataServiceExtensionRegistryInternal _registry;

   public CustomPropertyConstraintTransformer(DataServiceExtensionRegistryInternal registry) {
      _registry = registry;
   }

   @Override
   public Result<Constraint> transform(Constraint constraint) {
      // Composite constraints are not searched; only a top-level property constraint is rewritten.
      if (!(constraint instanceof PropertyConstraint)) {
         return new Result<Constraint>(constraint);
      }
      PropertyConstraint propConstraint = (PropertyConstraint) constraint;
      String[] components =
            _registry.getComponentProperties(propConstraint.targetType, propConstraint.propertyName);
      // Null means the property is not computed for this type.
      if (components == null) {
         return new Result<Constraint>(constraint);
      }
      Constraint[] componentConstraints = new Constraint[components.length];
      for (int i = 0; i < components.length; i++) {
         // Cloning leaves the caller's constraint unchanged; only the property name differs from
         // it.
         PropertyConstraint componentConstraint = propConstraint.clone();
         componentConstraint.propertyName = components[i];
         componentConstraints[i] = componentConstraint;
      }
      // Example: components [a] give the a constraint alone, while [a, b] give OR(a, b) with the
      // original target type.
      if (componentConstraints.length == 1) {
         return new Result<Constraint>(componentConstraints[0], true);
      }
      CompositeConstraint composite = new CompositeConstraint();
      composite.targetType = propConstraint.targetType;
      composite.conjoiner = Conjoiner.OR;
      composite.nestedConstraints = componentConstraints;
      return new Result<Constraint>(composite, true);
   }
}

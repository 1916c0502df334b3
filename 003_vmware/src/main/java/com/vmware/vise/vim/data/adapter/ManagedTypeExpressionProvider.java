package com.vmware.vise.vim.data.adapter;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;

/**
 * The union types of the managed objects that the parts' query models and bindings name: each is
 * the objects of any one of its managed-object types. The start registers it with the platform's
 * expressions.
 */
public class ManagedTypeExpressionProvider implements ExpressionProvider {

   @TypeExpression(type = "AnyResourcePool")
   public Constraint getAnyResourcePoolType() {
      return anyOf("ResourcePool", "VirtualApp");
   }

   @TypeExpression(type = "AnyComputeResource")
   public Constraint getAnyComputeResourceType() {
      return anyOf("ComputeResource", "ClusterComputeResource");
   }

   @TypeExpression(type = "AnyDistributedVirtualSwitch")
   public Constraint getAnyDistributedVirtualSwitchType() {
      return anyOf("DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch");
   }

   /** The storage that hosts mount (the relation hostKey of a datastore). */
   @TypeExpression(type = "AnyStorage")
   public Constraint getAnyStorageType() {
      return anyOf("Datastore");
   }

   private static Constraint anyOf(String... types) {
      CompositeConstraint cc = new CompositeConstraint();
      cc.conjoiner = Conjoiner.OR;
      cc.nestedConstraints = new Constraint[types.length];
      for (int i = 0; i < types.length; i++) {
         cc.nestedConstraints[i] = new Constraint();
         cc.nestedConstraints[i].targetType = types[i];
      }
      return cc;
   }
}

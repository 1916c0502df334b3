package com.vmware.vsphere.client.metanetwork.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;

/**
 * Contains {@link SourceRelationshipExpression} annotation for all of the supported properties of AnyNetwork.
 */
public class AnyNetworkRelationshipExpressionProvider implements ExpressionProvider {

   /**
    * Fetch the virtual machines related to each AnyNetwork object.
    *
    * @return the virtual machines related to the AnyNetwork object.
    */
   @SourceRelationshipExpression(
         sourceType = "AnyNetwork",
         property = "vm")
   public Constraint getAnyNetworkVms() {
      // The vm relation is traversed inversely and the related object is limited by the context
      // constraint, in the same shape as the portgroup and opaque network vm expressions.
      RelationalConstraint rcVms = new RelationalConstraint();
      rcVms.relation = "vm";
      rcVms.hasInverseRelation = true;
      rcVms.constraintOnRelatedObject = ContextConstraint.getInstance();
      return rcVms;
   }
}

/*
 * Maps the dvs property of a DistributedVirtualPortgroup onto its config.distributedVirtualSwitch
 * property, so queries on dvs read that path.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;

public class DvPortgroupPropertyExpressionProvider
implements ExpressionProvider {

   @PropertyExpression(
         type = "DistributedVirtualPortgroup",
         property = "dvs",
         targetProperty = "config.distributedVirtualSwitch")
   public Constraint getDvs() {
      return ContextConstraint.getInstance();
   }


}

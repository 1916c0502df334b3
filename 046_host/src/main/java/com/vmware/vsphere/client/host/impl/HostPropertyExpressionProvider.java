/*
 * Declares derived HostSystem properties for the data service. Each annotated method maps a
 * property name to a target property and returns the constraint that chooses which object that
 * target is read from. The storageSystem, diagnosticSystem, datastoreSystem and inDomain aliases
 * use the context constraint alone. The cluster and resourcePool properties build relation chains
 * that start from the context object and read the resource id of the object they reach.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;

public class HostPropertyExpressionProvider implements ExpressionProvider {

   @PropertyExpression(
         type = "HostSystem",
         property = "storageSystem",
         targetProperty = "configManager.storageSystem")
   public Constraint getHostStorageSystem() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(
         type = "HostSystem",
         property = "diagnosticSystem",
         targetProperty = "configManager.diagnosticSystem")
   public Constraint getHostDiagnosticSystem() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(
         type = "HostSystem",
         property = "datastoreSystem",
         targetProperty = "configManager.datastoreSystem")
   public Constraint getHostDatastoreSystem() {
      return ContextConstraint.getInstance();
   }

   /**
    * inDomain reads the enabled flag of the authentication config entry whose type is
    * HostActiveDirectoryInfo.
    */
   @PropertyExpression(
         type = "HostSystem",
         property = "inDomain",
         targetProperty = "config.authenticationManagerInfo.authConfig[@type='HostActiveDirectoryInfo'].enabled")
   public Constraint isInDomain() {
      return ContextConstraint.getInstance();
   }

   @PropertyExpression(
         type = "HostSystem",
         property = "cluster",
         targetProperty = "@resourceId")
   public Constraint getHostCluster() {
      // Inverse parent relation from the context object, so it matches the object that is the
      // host's parent.
      RelationalConstraint rcHostCluster = new RelationalConstraint();
      rcHostCluster.relation = "parent";
      rcHostCluster.hasInverseRelation = true;
      rcHostCluster.constraintOnRelatedObject = ContextConstraint.getInstance();

      // Type-only constraint; combined with AND, a parent of any other type matches nothing, so
      // hosts outside a cluster get no cluster.
      Constraint isCluster = new Constraint();
      isCluster.targetType = "ClusterComputeResource";

      CompositeConstraint ccHostCluster = new CompositeConstraint();
      ccHostCluster.conjoiner = Conjoiner.AND;
      ccHostCluster.nestedConstraints = new Constraint[] {rcHostCluster, isCluster};

      return ccHostCluster;
   }

   @PropertyExpression(
         type = "HostSystem",
         property = "resourcePool",
         targetProperty = "@resourceId")
   public Constraint getHostResourcePool() {
      // First hop: the host's parent, found through the inverse parent relation.
      RelationalConstraint rcHostCr = new RelationalConstraint();
      rcHostCr.relation = "parent";
      rcHostCr.hasInverseRelation = true;
      rcHostCr.constraintOnRelatedObject = ContextConstraint.getInstance();

      // Second hop nests the first as its related-object constraint, following resourcePool
      // inversely from the parent to reach the resource pool whose resource id is returned.
      RelationalConstraint rcCrRp = new RelationalConstraint();
      rcCrRp.relation = "resourcePool";
      rcCrRp.hasInverseRelation = true;
      rcCrRp.constraintOnRelatedObject = rcHostCr;

      return rcCrRp;
   }
}

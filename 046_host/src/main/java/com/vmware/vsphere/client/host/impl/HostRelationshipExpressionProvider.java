/*
 * Defines relationships from a HostSystem to related objects as data-service constraints, one
 * annotated method per relationship property. Each builds a relational constraint anchored on the
 * context object. The storage system uses a single inverse relation on
 * configManager.storageSystem. Distributed switches are matched through summary.hostMember on two
 * switch types combined with OR. The standard network, port group and opaque network methods share
 * one pattern: an inverse network relation limited to a target type, combined with AND with a
 * plain constraint on that same type.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;

public class HostRelationshipExpressionProvider implements ExpressionProvider {

   @SourceRelationshipExpression(
         sourceType = "HostSystem",
         property = "storageSystem")
   public Constraint getHostStorageSystem() {
      // Inverse relation on configManager.storageSystem, read from the context host, so the match
      // is the host's own storage system.
      RelationalConstraint rcHostStorageSystem = new RelationalConstraint();
      rcHostStorageSystem.relation = "configManager.storageSystem";
      rcHostStorageSystem.hasInverseRelation = true;
      rcHostStorageSystem.constraintOnRelatedObject = ContextConstraint.getInstance();
      return rcHostStorageSystem;
   }

   @SourceRelationshipExpression(
         sourceType = "HostSystem",
         property = "dvs"
         )
   public Constraint getDvsForHost() {
      /*
       * The summary.hostMember relation is queried on both switch types
       * and the two constraints are combined.
       */
      RelationalConstraint rcDvs = new RelationalConstraint();
      rcDvs.targetType = "DistributedVirtualSwitch";
      rcDvs.relation = "summary.hostMember";
      // Not inverse, unlike the network lookups: the relation is evaluated on the switch objects
      // themselves.
      rcDvs.hasInverseRelation = false;
      rcDvs.constraintOnRelatedObject = ContextConstraint.getInstance();

      RelationalConstraint rcVmwDvs = new RelationalConstraint();
      rcVmwDvs.targetType = "VmwareDistributedVirtualSwitch";
      rcVmwDvs.relation = "summary.hostMember";
      rcVmwDvs.hasInverseRelation = false;
      rcVmwDvs.constraintOnRelatedObject = ContextConstraint.getInstance();

      // OR lets a switch of either type match; AND would demand that one object satisfy both type
      // constraints.
      Constraint rcAllDvs = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { rcDvs, rcVmwDvs }, Conjoiner.OR);

      return rcAllDvs;
   }

   @SourceRelationshipExpression(sourceType = "HostSystem", property = "standardnetwork")
   public Constraint getStandardNetworkForHost() {

      // Inverse network relation from the context host, limited to the Network type.
      RelationalConstraint rcNetwork = new RelationalConstraint();
      rcNetwork.targetType = "Network";
      rcNetwork.relation = "network";
      rcNetwork.hasInverseRelation = true;
      rcNetwork.constraintOnRelatedObject = ContextConstraint.getInstance();

      // Repeats the Network type so that the AND keeps only objects of that type among the host's
      // networks.
      Constraint stdNetworkConstraint = new Constraint();
      stdNetworkConstraint.targetType = "Network";

      Constraint rcStandardNetwork = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { rcNetwork, stdNetworkConstraint }, Conjoiner.AND);

      return rcStandardNetwork;

   }

   @SourceRelationshipExpression(sourceType = "HostSystem", property = "dvpg")
   public Constraint getDvPortgroupForHost() {
      // Same pattern as the standard network lookup, but both parts name
      // DistributedVirtualPortgroup, so only port groups among the host's networks are returned.
      RelationalConstraint rcNetwork = new RelationalConstraint();
      rcNetwork.targetType = "DistributedVirtualPortgroup";
      rcNetwork.relation = "network";
      rcNetwork.hasInverseRelation = true;
      rcNetwork.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint dvpgConstraint = new Constraint();
      dvpgConstraint.targetType = "DistributedVirtualPortgroup";

      Constraint rcDvpg = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { rcNetwork, dvpgConstraint }, Conjoiner.AND);

      return rcDvpg;
   }

   @SourceRelationshipExpression(sourceType = "HostSystem", property = "opaquenetwork")
   public Constraint getOpaqueNetworkForHost() {
      // Opaque-network form of the same pattern, which limits the host's networks to OpaqueNetwork
      // objects.
      RelationalConstraint rcNetwork = new RelationalConstraint();
      rcNetwork.targetType = "OpaqueNetwork";
      rcNetwork.relation = "network";
      rcNetwork.hasInverseRelation = true;
      rcNetwork.constraintOnRelatedObject = ContextConstraint.getInstance();

      Constraint opaqueNetworkConstraint = new Constraint();
      opaqueNetworkConstraint.targetType = "OpaqueNetwork";

      Constraint rcOpaqueNetwork = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { rcNetwork, opaqueNetworkConstraint }, Conjoiner.AND);

      return rcOpaqueNetwork;
   }
}

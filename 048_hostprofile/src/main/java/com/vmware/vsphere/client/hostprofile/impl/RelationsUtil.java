/*
 * Scans policy metadata for parameter relations tagged dynamic_relation. Each match is paired with
 * a ProfilePropertyPath that names its policy id, option id and parameter id. The work goes from
 * policies to their possible options to their parameters, and empty levels are skipped at each
 * step. The result is one flat list, which is empty rather than null when there is nothing to
 * find.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.hostprofile.data.ProfilePropertyPathRelation;

import java.util.ArrayList;
import java.util.List;

public final class RelationsUtil {

   private RelationsUtil() {
   }

   /**
    * Returns a new list on every call; a null or empty input gives an empty list.
    */
   public static List<ProfilePropertyPathRelation> retrieveRelations(PolicyMetadata[] policyMeta) {
      List<ProfilePropertyPathRelation> allRelations = new ArrayList<ProfilePropertyPathRelation>();
      if (ArrayUtil.isNullOrEmpty(policyMeta)) {
         return allRelations;
      }
      for (PolicyMetadata policyMetaData : policyMeta) {
         PolicyOptionMetadata[] policyOptionMeta = policyMetaData.possibleOption;
         if (ArrayUtil.isNullOrEmpty(policyOptionMeta)) {
            continue;
         }
         for (PolicyOptionMetadata policyOptionMetadata : policyOptionMeta) {
            ParameterMetadata[] parameterMeta = policyOptionMetadata.parameter;
            if (ArrayUtil.isNullOrEmpty(parameterMeta)) {
               continue;
            }
            // Only dynamic_relation entries are kept. The policy and option ids are passed down so
            // each entry can name its full location.
            List<ProfilePropertyPathRelation> paramRelation =
                  getParameterRelations(parameterMeta, ParameterMetadata.RelationType.dynamic_relation,
                        policyMetaData.id.key, policyOptionMetadata.id.key);
            allRelations.addAll(paramRelation);
         }
      }
      return allRelations;
   }

   /**
    * Adds one entry per matching relation. A parameter with two dynamic relations yields two
    * entries that share the same path ids.
    */
   private static List<ProfilePropertyPathRelation> getParameterRelations(
         ParameterMetadata[] parameterMeta, ParameterMetadata.RelationType relationType, String policyId,
         String policyOptionId) {
      List<ProfilePropertyPathRelation> relations = new ArrayList<ProfilePropertyPathRelation>();
      if (ArrayUtil.isNullOrEmpty(parameterMeta)) {
         return relations;
      }
      for (ParameterMetadata parameterMetadata : parameterMeta) {
         if (ArrayUtil.isNullOrEmpty(parameterMetadata.parameterRelations)) {
            continue;
         }
         for (ParameterMetadata.ParameterRelationMetadata relationMeta : parameterMetadata.parameterRelations) {
            // Relations without this type, or with no types at all, are skipped.
            if (!relationHasType(relationMeta.relationTypes, relationType)) {
               continue;
            }
            ProfilePropertyPath profilePropertyPath = new ProfilePropertyPath();
            profilePropertyPath.policyId = policyId;
            profilePropertyPath.policyOptionId = policyOptionId;
            profilePropertyPath.parameterId = parameterMetadata.id.key;

            ProfilePropertyPathRelation profilePropertyPathRelation =
                  new ProfilePropertyPathRelation();
            profilePropertyPathRelation.profilePropertyPath = profilePropertyPath;
            profilePropertyPathRelation.parameterRelationMetadata = relationMeta;
            relations.add(profilePropertyPathRelation);
         }
      }
      return relations;
   }

   /**
    * Compares the enum constant's name with each string exactly, so case and spelling must match,
    * and null or empty type lists never match.
    */
   private static boolean relationHasType(String[] relationTypes, ParameterMetadata.RelationType expectedRelationType) {
      boolean exists = false;
      if (ArrayUtil.isNullOrEmpty(relationTypes)) {
         return exists;
      }
      for (String relationType : relationTypes) {
         if (expectedRelationType.name().equals(relationType)) {
            exists = true;
            break;
         }
      }
      return exists;
   }
}

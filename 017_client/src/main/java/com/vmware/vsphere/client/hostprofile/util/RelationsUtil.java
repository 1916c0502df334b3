/*
 * Collects every parameter relation that policy metadata marks as a dynamic relation, tagging each
 * with the policy, option and parameter it belongs to. retrieveRelations walks policies, then
 * their possible options, then their parameters, skipping any empty level, and
 * getParameterRelations builds one ProfilePropertyPathRelation per matching relation entry.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vsphere.client.hostprofile.data.ProfilePropertyPathRelation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public final class RelationsUtil {

   private RelationsUtil() {

   }

   /**
    * Returns an empty list, never null, for null or empty metadata; a parameter with two dynamic
    * relations yields two entries.
    */
   public static List<ProfilePropertyPathRelation> retrieveRelations( PolicyMetadata [] policyMeta) {
      List<ProfilePropertyPathRelation> allRelations = new ArrayList<ProfilePropertyPathRelation>();
      if (ArrayUtils.isEmpty(policyMeta) ) {
         return allRelations;
      }

      for (PolicyMetadata policyMetaData : policyMeta) {
         PolicyOptionMetadata[] policyOptionMeta = policyMetaData.possibleOption;
         if (ArrayUtils.isEmpty(policyOptionMeta) ) {
            continue;
         }

         for (PolicyOptionMetadata policyOptionMetadata : policyOptionMeta) {
            ParameterMetadata[] parameterMeta = policyOptionMetadata.parameter;
            if (ArrayUtils.isEmpty(parameterMeta) ) {
               continue;
            }

            List<ProfilePropertyPathRelation> paramRelation = getParameterRelations(
                    parameterMeta, ParameterMetadata.RelationType.dynamic_relation,
                    policyMetaData.id.key, policyOptionMetadata.id.key);
            allRelations.addAll(paramRelation);
         }
      }

      return allRelations;
   }

   private static List<ProfilePropertyPathRelation> getParameterRelations( ParameterMetadata[] parameterMeta,
                                                                           ParameterMetadata.RelationType relationType,
                                                                           String policyId, String policyOptionId) {
      List<ProfilePropertyPathRelation> relations = new ArrayList<ProfilePropertyPathRelation>();
      if (ArrayUtils.isEmpty(parameterMeta)) {
         return relations;
      }

      for (ParameterMetadata parameterMetadata : parameterMeta) {
         // Parameters without relation metadata add nothing.
         if ( ArrayUtils.isEmpty(parameterMetadata.parameterRelations)) {
            continue;
         }

         for (ParameterMetadata.ParameterRelationMetadata relationMeta : parameterMetadata.parameterRelations) {
            if (relationHasType( relationMeta.relationTypes, relationType ) ) {
               // The path pins the relation to its place by the policy, option and parameter id
               // keys, while the relation metadata itself is kept alongside unchanged.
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
      }

      return relations;
   }

   /**
    * Compares the enum constant's name, e.g. "dynamic_relation", with each string; a null array
    * counts as empty and gives false.
    */
   private static boolean relationHasType( String[] relationTypes, ParameterMetadata.RelationType expectedRelationType ) {
      boolean exists = false;

      for (String relationType : ArrayUtils.nullToEmpty(relationTypes)) {
         if (expectedRelationType.name().equals(relationType)) {
            exists = true;
            break;
         }
      }

      return exists;
   }
}

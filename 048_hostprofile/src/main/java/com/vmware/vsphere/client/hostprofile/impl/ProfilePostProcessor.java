/*
 * Walks a host apply profile tree by reflection and rewrites policy parameter values in place to
 * the types declared in policy metadata. process starts the walk at the root. processApplyProfile
 * follows public fields into nested profiles, profile arrays and the profiles held by
 * ApplyProfileProperty entries, and passes Policy arrays on to processPolicies. processPolicies
 * looks up each policy's metadata through an adapter built from the constructor's PolicyMetadata
 * array, reads the active option's parameter metadata, and converts values through
 * PostProcessUtil.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vsphere.client.hostprofile.util.MetadataAdapter;
import com.vmware.vsphere.client.hostprofile.util.ProcessUtil;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facility for postprocessing the data of an instance of a profile.
 */
public class ProfilePostProcessor {

   private static final Log _logger = LogFactory.getLog(ProfilePostProcessor.class);

   /**
    * Built once per processor and shared by every policy visited during one traversal.
    */
   private MetadataAdapter _adapter;

   public ProfilePostProcessor(PolicyMetadata[] policyMeta) {
      this._adapter = new MetadataAdapter(policyMeta);
   }

   public void process(HostApplyProfile ap) throws Exception {
      processApplyProfile(ap);
   }

   private void processApplyProfile(ApplyProfile profile) throws Exception {
      if (profile == null) {
         return;
      }

      @SuppressWarnings("unchecked")
      Class<? extends ApplyProfile> hostApplyProfileClass = (Class<? extends ApplyProfile>) profile.getClass();

      // getFields returns only public fields, inherited ones included, so non-public state is
      // never visited.
      Field[] profileFields = hostApplyProfileClass.getFields();

      for (Field field : profileFields) {
         if (ProcessUtil.isTraversableField(field)) {
            Class<?> fieldType = field.getType();
            // Null field values need no check here because each branch's handler returns early on
            // null.
            Object fieldVallue = field.get(profile);
            if (Policy[].class.isAssignableFrom(fieldType)) {
               processPolicies((Policy[]) fieldVallue);
            } else if (ApplyProfile.class.isAssignableFrom(fieldType)) {
               processApplyProfile((ApplyProfile) fieldVallue);
            } else if (ApplyProfile[].class.isAssignableFrom(fieldType)) {
               if (fieldVallue != null) {
                  processApplyProfileArray((ApplyProfile[]) fieldVallue);
               }
            } else if (ApplyProfileProperty[].class.isAssignableFrom(fieldType)) {
               processProperty((ApplyProfileProperty[]) fieldVallue);
            }
         }
      }
   }

   private void processPolicies(Policy[] policies) {
      if (policies == null) {
         return;
      }

      for (Policy policy : policies) {
         if (ProcessUtil.hasValidOptionParam(policy)) {

            PolicyMetadata meta = this._adapter.getPolicyMeta(policy);
            if (ProcessUtil.hasValidPossibleOption(meta)) {

               PolicyOptionMetadata poMeta = ProcessUtil.getActivePolicyOptionMeta(policy, meta);
               if (ProcessUtil.hasValidParam(poMeta)) {
                  for (ParameterMetadata parMeta : poMeta.parameter) {

                     if (ProcessUtil.isValidParam(parMeta)) {

                        // A complex parameter replaces the whole parameter array with one combined
                        // entry, or with an empty array on failure. The break stops the loop
                        // because the remaining parameter metadata refers to keys that are no
                        // longer present.
                        if (ProcessUtil.isComplexTypeParamMeta(parMeta)) {
                           policy.policyOption.parameter = PostProcessUtil.convertToSingleParam(
                                 policy.policyOption.parameter, parMeta);
                           break;
                        }

                        // For example, the type name "java.lang.Long" resolves to Long.class and
                        // leads to convertLongValues. Types other than String[] and Long are left
                        // unchanged.
                        Class<?> parType = tryToGetParameterType(parMeta);
                        if (parType != null){
                           if (parType.equals(String[].class)) {
                              PostProcessUtil.convertStringArray(policy, parMeta);
                           } else if (parType.equals(Long.class)) {
                              // A failed conversion throws IllegalArgumentException, which is not
                              // caught here and aborts the whole process call.
                              PostProcessUtil.convertLongValues(policy, parMeta);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private static Class<?> tryToGetParameterType(ParameterMetadata parMeta) {
      // Returns null when the metadata, its type or the type name is missing or empty, and also
      // when Class.forName cannot load the name, in which case the error is logged.
      if (parMeta == null || parMeta.type ==null || StringUtils.isEmpty(parMeta.type.getName())) {
         return null;
      }

      try {
         return Class.forName(parMeta.type.getName());
      } catch (Exception e) {
         _logger.error("tryToGetParameterType failed", e);
      }

      return null;
   }

   private void processProperty(ApplyProfileProperty[] properties) throws Exception {
      if (properties == null) {
         return;
      }
      for (ApplyProfileProperty property : properties) {
         // Properties with a null profile array are skipped. Each nested profile recurses, so the
         // recursion depth follows the nesting of profiles.
         if (property.profile != null) {
            for (ApplyProfile profile : property.profile) {
               processApplyProfile(profile);
            }
         }
      }
   }

   private void processApplyProfileArray(ApplyProfile[] profiles) throws Exception {
      if (profiles == null) {
         return;
      }
      for (ApplyProfile profile : profiles) {
         processApplyProfile(profile);
      }
   }
}

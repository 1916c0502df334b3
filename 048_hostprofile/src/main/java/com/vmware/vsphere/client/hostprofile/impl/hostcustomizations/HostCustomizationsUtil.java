package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.UserInputRequiredParameterMetadata;

import java.util.Map;

public class HostCustomizationsUtil {

   /**
    * Retrieves from the provided array of <b>PolicyMetadata</b> objects the one
    * corresponding to the input of the provided <b>DeferredPolicyOptionParameter</b>
    */
   static PolicyMetadata getPolicyMetadata(PolicyMetadata[] policies,
         DeferredPolicyOptionParameter param) {

      // Find the corresponding PolicyMetadata object
      for (PolicyMetadata policy : policies) {
         // The first policy whose key equals the input's policy id wins. A null policy id matches
         // nothing.
         if (policy.id.key.equals(param.getInputPath().policyId)) {
            return policy;
         }
      }
      return null;
   }

   /**
    * Initializes the <b>String</b> representation of the profile path of the
    * host customization to be displayed.<br>
    * The final value of the profile path is completed with the localized label of the customization.
    *
    * @param relevantProfilePaths local DB of relevant profile paths
    * @param actualProfilePath host profile path
    */
   static String extractRelevantPath(Map<String, String> relevantProfilePaths,
                                     String actualProfilePath) {
      // The profile path is optional
      if (actualProfilePath == null) {
         // The caller skips a parameter when this returns null.
         return null;
      }

     // Get the replaced path using the local DB
     String relevantProfilePath = relevantProfilePaths.get(actualProfilePath);
     return relevantProfilePath;
   }

   static ParameterMetadata getParameterMetadata(PolicyOptionMetadata[] possibleOption, String key) {
      for (PolicyOptionMetadata policyMetadata : possibleOption) {
         // Only user-input option metadata is searched. The first parameter with a matching key
         // wins, across all options.
         if (policyMetadata instanceof UserInputRequiredParameterMetadata) {
            UserInputRequiredParameterMetadata metadata =
                  (UserInputRequiredParameterMetadata) policyMetadata;

            for (ParameterMetadata paramMetadata : metadata.userInputParameter) {
               if(paramMetadata.id.key.equals(key)) {
                  return paramMetadata;
               }
            }
         }
      }
      return null;
   }

   /**
    * Builds primary key of the current row.
    */
   static String buildRowPrimaryKey(String object,
                                        String property,
                                        String policyId,
                                        String propertyPath) {

      // For example, ("a b", "c", "d", "e") gives "ab.c.d.e". Removing spaces can make different
      // inputs produce the same key.
      String primaryKey = String.format("%s.%s.%s.%s", object, property, policyId, propertyPath);
      return primaryKey.replace(" ", "");
   }
}

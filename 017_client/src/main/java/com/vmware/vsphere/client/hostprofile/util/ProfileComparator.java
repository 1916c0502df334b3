/*
 * Orders ApplyProfile objects by the parameter values named in a profile metadata's sort specs,
 * comparing one spec after another until one differs. Values are read with
 * ProcessUtil.extractParam, the same lookup used for display. getInstance returns null when the
 * metadata has no sort specs, so callers must check for null before sorting.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;

import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfileComparator implements Comparator<ApplyProfile> {

   private static final Log _logger = LogFactory.getLog(ProfileComparator.class);
   private ProfileMetadata _meta;
   
   public static ProfileComparator getInstance(ProfileMetadata meta) {
      if(!canCreateComparatorFromMeta(meta)) {
         return null;
      }
      return new ProfileComparator(meta);
   }
   
   private ProfileComparator(ProfileMetadata meta) {
      _meta = meta;
   }

   @Override
   public int compare(ApplyProfile profile1, ApplyProfile profile2) {
      assert canCreateComparatorFromMeta(_meta);
      int result = 0;
      int index = 0;
      // Later specs only break ties left by earlier ones; when every spec ties, the result stays
      // 0.
      while(result == 0 && index < _meta.sortSpec.length) {
         ProfileMetadata.ProfileSortSpec spec = _meta.sortSpec[index++];
         // We use the same mechanism to extract parameter values
         // for sorting as for displaying the values in the UI,
         // this allows us to use java Comparable.
         Object param1 = ProcessUtil.extractParam(profile1, spec.policyId, spec.parameter);
         Object param2 = ProcessUtil.extractParam(profile2, spec.policyId, spec.parameter);
         if(param1 == null && param2 == null) {
            result = 0;
         } else if(param1 instanceof Comparable && param2 instanceof Comparable) {
            try {
               // Values of different runtime types, such as Integer and String, throw here and are
               // then ordered by class name, so the Integer sorts first.
               result = ((Comparable) param1).compareTo((Comparable) param2);
            } catch(ClassCastException exc) {
               _logger.error("Incomparable policy parameters", exc);
               result = param1.getClass().getName().compareTo(param2.getClass().getName());
            }
         } else {
            result = rank(param1) - rank(param2);
         }
      }
      return result;
   }
   
   /**
    * Reached when at most one side is Comparable. Comparable values rank 0, other non-null values
    * rank 1 and null ranks 2, so nulls sort last; null against a String gives 2 - 0 = 2. Two
    * non-null values that are not Comparable tie.
    */
   private static int rank(Object param) {
      if(param == null) {
         return 2;
      }
      return (param instanceof Comparable) ? 0 : 1;
   }

   private static boolean canCreateComparatorFromMeta(ProfileMetadata meta) {
      return meta != null && 
             meta.sortSpec != null &&
             meta.sortSpec.length > 0;
   }
}

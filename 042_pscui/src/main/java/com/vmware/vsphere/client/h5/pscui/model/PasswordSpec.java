/*
 * Flat REST form of the password policy, with every rule as a top-level property.
 * PasswordPolicyMapper fills it from the SSO PasswordPolicy, taking the length bounds and the
 * alphabetic, lowercase and uppercase counts out of their nested restriction objects. It also
 * reads the spec back to rebuild those objects. Unknown JSON properties are ignored, and a null or
 * empty description is left out of the output.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * REST api representation of password policy
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PasswordSpec {
   private String description;
   /**
    * All rules are plain ints, so a rule missing from incoming JSON becomes 0 and is passed on to
    * the policy as 0 by the reverse mapping.
    */
   private int maxIdenticalAdjacentCharacters;
   /**
    * maxLength and minLength are separate fields here but travel together in one LengthRestriction
    * on the SSO side.
    */
   private int maxLength;
   private int minAlphabeticCount;
   private int minLength;
   private int minLowercaseCount;
   private int minNumericCount;
   private int minSpecialCharCount;
   private int minUppercaseCount;
   /**
    * Goes to the policy boxed as an Integer by the reverse mapping.
    */
   private int passwordLifetimeDays;
   /**
    * Maps to the policy's prohibitedPreviousPasswordsCount, whose name has an extra s, so renaming
    * either side means updating both mapper methods.
    */
   private int prohibitedPreviousPasswordCount;

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getMaxIdenticalAdjacentCharacters() {
      return maxIdenticalAdjacentCharacters;
   }

   public void setMaxIdenticalAdjacentCharacters(int maxIdenticalAdjacentCharacters) {
      this.maxIdenticalAdjacentCharacters = maxIdenticalAdjacentCharacters;
   }

   public int getMaxLength() {
      return maxLength;
   }

   public void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
   }

   public int getMinAlphabeticCount() {
      return minAlphabeticCount;
   }

   public void setMinAlphabeticCount(int minAlphabeticCount) {
      this.minAlphabeticCount = minAlphabeticCount;
   }

   public int getMinLength() {
      return minLength;
   }

   public void setMinLength(int minLength) {
      this.minLength = minLength;
   }

   public int getMinLowercaseCount() {
      return minLowercaseCount;
   }

   public void setMinLowercaseCount(int minLowercaseCount) {
      this.minLowercaseCount = minLowercaseCount;
   }

   public int getMinNumericCount() {
      return minNumericCount;
   }

   public void setMinNumericCount(int minNumericCount) {
      this.minNumericCount = minNumericCount;
   }

   public int getMinSpecialCharCount() {
      return minSpecialCharCount;
   }

   public void setMinSpecialCharCount(int minSpecialCharCount) {
      this.minSpecialCharCount = minSpecialCharCount;
   }

   public int getMinUppercaseCount() {
      return minUppercaseCount;
   }

   public void setMinUppercaseCount(int minUppercaseCount) {
      this.minUppercaseCount = minUppercaseCount;
   }

   public int getPasswordLifetimeDays() {
      return passwordLifetimeDays;
   }

   public void setPasswordLifetimeDays(int passwordLifetimeDays) {
      this.passwordLifetimeDays = passwordLifetimeDays;
   }

   public int getProhibitedPreviousPasswordCount() {
      return prohibitedPreviousPasswordCount;
   }

   public void setProhibitedPreviousPasswordCount(int prohibitedPreviousPasswordCount) {
      this.prohibitedPreviousPasswordCount = prohibitedPreviousPasswordCount;
   }
}

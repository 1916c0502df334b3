// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class PasswordFormat extends DataObject {
   public PasswordFormat.LengthRestriction lengthRestriction;
   public PasswordFormat.AlphabeticRestriction alphabeticRestriction;
   public int minNumericCount;
   public int minSpecialCharCount;
   public int maxIdenticalAdjacentCharacters;
   public int getMaxIdenticalAdjacentCharacters() {
      return maxIdenticalAdjacentCharacters;
   }
   public PasswordFormat.LengthRestriction getLengthRestriction() {
      return lengthRestriction;
   }
   public PasswordFormat.AlphabeticRestriction getAlphabeticRestriction() {
      return alphabeticRestriction;
   }
   public int getMinNumericCount() {
      return minNumericCount;
   }
   public int getMinSpecialCharCount() {
      return minSpecialCharCount;
   }
   public void setLengthRestriction(PasswordFormat.LengthRestriction lengthRestriction) {
      this.lengthRestriction = lengthRestriction;
   }
   public void setAlphabeticRestriction(PasswordFormat.AlphabeticRestriction alphabeticRestriction) {
      this.alphabeticRestriction = alphabeticRestriction;
   }
   public void setMinNumericCount(int minNumericCount) {
      this.minNumericCount = minNumericCount;
   }
   public void setMinSpecialCharCount(int minSpecialCharCount) {
      this.minSpecialCharCount = minSpecialCharCount;
   }
   public void setMaxIdenticalAdjacentCharacters(int maxIdenticalAdjacentCharacters) {
      this.maxIdenticalAdjacentCharacters = maxIdenticalAdjacentCharacters;
   }
   public static class AlphabeticRestriction extends DataObject {
      public int minAlphabeticCount;
      public int minUppercaseCount;
      public int minLowercaseCount;
      public int getMinAlphabeticCount() {
         return minAlphabeticCount;
      }
      public int getMinLowercaseCount() {
         return minLowercaseCount;
      }
      public int getMinUppercaseCount() {
         return minUppercaseCount;
      }
      public void setMinAlphabeticCount(int minAlphabeticCount) {
         this.minAlphabeticCount = minAlphabeticCount;
      }
      public void setMinUppercaseCount(int minUppercaseCount) {
         this.minUppercaseCount = minUppercaseCount;
      }
      public void setMinLowercaseCount(int minLowercaseCount) {
         this.minLowercaseCount = minLowercaseCount;
      }
   }
   public static class LengthRestriction extends DataObject {
      public int minLength;
      public int maxLength;
      public int getMaxLength() {
         return maxLength;
      }
      public int getMinLength() {
         return minLength;
      }
      public void setMinLength(int minLength) {
         this.minLength = minLength;
      }
      public void setMaxLength(int maxLength) {
         this.maxLength = maxLength;
      }
   }
}

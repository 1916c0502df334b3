/*
 * Converts password rules between the SSO admin PasswordPolicy binding and the flat REST
 * PasswordSpec, in both directions, through two static map overloads. The forward direction
 * flattens the nested PasswordFormat, with its length and alphabetic restrictions, into one
 * PasswordSpec and wraps it in a TenantConfigSpec. The reverse direction takes the bare
 * PasswordSpec and rebuilds the nested objects. Neither method keeps state, so calls may come in
 * any order.
 */
package com.vmware.vsphere.client.h5.pscui.converter;

import com.vmware.vim.binding.sso.admin.PasswordFormat;
import com.vmware.vim.binding.sso.admin.PasswordPolicy;
import com.vmware.vsphere.client.h5.pscui.model.PasswordSpec;
import com.vmware.vsphere.client.h5.pscui.model.TenantConfigSpec;

/**
 * Provides conversion to and from PasswordPolicy and TenantConfigSpec types
 */
public class PasswordPolicyMapper {

   /**
    * Converts a PasswordPolicy into rest api TenantConfigSpec
    * @param passwordPolicy PasswordPolicy
    * @return {@link TenantConfigSpec}
    */
   public static TenantConfigSpec map(PasswordPolicy passwordPolicy) {
      // The policy, its PasswordFormat and both restriction objects are read without null checks,
      // so all of them must be present.
      PasswordSpec passwordSpec = new PasswordSpec();
      passwordSpec.setDescription(passwordPolicy.getDescription());
      passwordSpec.setMaxIdenticalAdjacentCharacters(
              passwordPolicy.getPasswordFormat().getMaxIdenticalAdjacentCharacters());
      passwordSpec.setMaxLength(
              passwordPolicy.getPasswordFormat().getLengthRestriction().getMaxLength());
      passwordSpec.setMinAlphabeticCount(
              passwordPolicy.getPasswordFormat().getAlphabeticRestriction().getMinAlphabeticCount());
      passwordSpec.setMinLength(
              passwordPolicy.getPasswordFormat().getLengthRestriction().getMinLength());
      passwordSpec.setMinLowercaseCount(
              passwordPolicy.getPasswordFormat().getAlphabeticRestriction().getMinLowercaseCount());
      passwordSpec.setMinNumericCount(passwordPolicy.getPasswordFormat().getMinNumericCount());
      passwordSpec.setMinSpecialCharCount(passwordPolicy.getPasswordFormat().getMinSpecialCharCount());
      passwordSpec.setMinUppercaseCount(
              passwordPolicy.getPasswordFormat().getAlphabeticRestriction().getMinUppercaseCount());
      passwordSpec.setPasswordLifetimeDays(passwordPolicy.getPasswordLifetimeDays());
      passwordSpec.setProhibitedPreviousPasswordCount(passwordPolicy.getProhibitedPreviousPasswordsCount());

      // Only the password part is set; the lockout, token and provider parts keep the new empty
      // objects that TenantConfigSpec creates for them.
      TenantConfigSpec tenantConfigSpec = new TenantConfigSpec();
      tenantConfigSpec.setPasswordPolicy(passwordSpec);
      return tenantConfigSpec;
   }
   
   /**
    * Converts rest api PasswordSpec into PasswordPolicy
    * @param passwordSpec PasswordSpec
    * @return {@link PasswordPolicy}
    */
   public static PasswordPolicy map(PasswordSpec passwordSpec) {
      PasswordPolicy passwordPolicy = new PasswordPolicy();
      passwordPolicy.setDescription(passwordSpec.getDescription());
      // The spec holds a plain int, so a lifetime missing from the REST JSON reaches the policy as
      // a boxed 0 rather than as null.
      passwordPolicy.setPasswordLifetimeDays(new Integer(passwordSpec.getPasswordLifetimeDays()));
      passwordPolicy.setProhibitedPreviousPasswordsCount(passwordSpec.getProhibitedPreviousPasswordCount());

      // The minimum alphabetic, lowercase and uppercase counts go into their own nested
      // restriction object, mirroring where the forward map reads them from.
      PasswordFormat.AlphabeticRestriction alphabeticRestriction = new PasswordFormat.AlphabeticRestriction();
      alphabeticRestriction.setMinAlphabeticCount(passwordSpec.getMinAlphabeticCount());
      alphabeticRestriction.setMinLowercaseCount(passwordSpec.getMinLowercaseCount());
      alphabeticRestriction.setMinUppercaseCount(passwordSpec.getMinUppercaseCount());

      // Max and min length are grouped the same way; the values are copied as given, with no range
      // check here.
      PasswordFormat.LengthRestriction lengthRestriction = new PasswordFormat.LengthRestriction();
      lengthRestriction.setMaxLength(passwordSpec.getMaxLength());
      lengthRestriction.setMinLength(passwordSpec.getMinLength());

      PasswordFormat passwordFormat = new PasswordFormat();
      passwordFormat.setAlphabeticRestriction(alphabeticRestriction);
      passwordFormat.setLengthRestriction(lengthRestriction);
      passwordFormat.setMaxIdenticalAdjacentCharacters(passwordSpec.getMaxIdenticalAdjacentCharacters());
      passwordFormat.setMinNumericCount(passwordSpec.getMinNumericCount());
      passwordFormat.setMinSpecialCharCount(passwordSpec.getMinSpecialCharCount());

      passwordPolicy.setPasswordFormat(passwordFormat);

      return passwordPolicy;
   }
}

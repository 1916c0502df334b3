/*
 * Answers data queries for the SSO configuration manager by reading the current password, lockout
 * and token policies from three injected services and wrapping each one in a PolicyData. Each
 * getter keeps the backend policy object as is in result.policy. It also fills
 * result.localizedPolicy with display strings, most of them built by SsoAdminUtil.getString from a
 * resource key and the numeric value as text. The password getter hands the character-class rules
 * to generateCharacterRequirements, which writes into the same map, and nothing but the services
 * is kept between calls.
 */
package com.vmware.vsphere.client.sso.admin.adapter;

import com.vmware.vim.binding.sso.admin.LockoutPolicy;
import com.vmware.vim.binding.sso.admin.PasswordFormat;
import com.vmware.vim.binding.sso.admin.PasswordPolicy;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.sso.admin.LockoutPolicyService;
import com.vmware.vsphere.client.sso.admin.PasswordPolicyService;
import com.vmware.vsphere.client.sso.admin.TokenPolicyService;
import com.vmware.vsphere.client.sso.admin.model.PolicyData;
import com.vmware.vsphere.client.sso.admin.model.TokenPolicySpec;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Mash up service for SSO password, lockout and token policy data.
 */
public class PolicyConfigProvider implements PropertyProviderBean {

   private final PasswordPolicyService _passwordPolicyService;
   private final LockoutPolicyService _lockoutPolicyService;
   private final TokenPolicyService _tokenPolicyService;

   public PolicyConfigProvider(PasswordPolicyService passwordPolicyService,
         LockoutPolicyService lockoutPolicyService,
         TokenPolicyService tokenPolicyService) {
      _passwordPolicyService = passwordPolicyService;
      _lockoutPolicyService = lockoutPolicyService;
      _tokenPolicyService = tokenPolicyService;
   }

   /**
    * Registers this getter as a provider for the sso:ConfigurationManager type; the passed object
    * does not select anything, as the policy always comes from the password service.
    */
   @type("sso:ConfigurationManager")
   public PolicyData getPasswordPolicy(Object object) throws Exception {
      PasswordPolicy policy = _passwordPolicyService.getPasswordPolicy();

      assert policy != null;

      PolicyData result = new PolicyData();
      result.policy = policy;

      Map<String, String> localizedPolicy = new HashMap<String, String>();
      result.localizedPolicy = localizedPolicy;

      localizedPolicy.put("description", policy.description);

      int passwordLifetimeDays = policy.passwordLifetimeDays;

      // A positive lifetime is shown as a count, e.g. 90 passes "90" into the passwordLifetimeDays
      // message; zero or a negative value uses the infinite-lifetime message instead, which takes
      // no argument.
      if (passwordLifetimeDays > 0) {
         String passwordLifetimeMessage = SsoAdminUtil.getString(
               "sso.passpolicy.passwordLifetimeDays",
               Integer.toString(passwordLifetimeDays));
         localizedPolicy.put("passwordLifetimeDays", passwordLifetimeMessage);
      } else {
         String passwordLifetimeDefault = SsoAdminUtil
               .getString("sso.passpolicy.passwordLifetimeInfinite");
         localizedPolicy.put("passwordLifetimeDays", passwordLifetimeDefault);
      }

      int prohibitedPreviousPasswordsCount = policy.prohibitedPreviousPasswordsCount;
      String prohibitedPreviousPasswordsMessage = SsoAdminUtil.getString(
            "sso.passpolicy.prohibitedPreviousPasswordsCount", Integer.toString(prohibitedPreviousPasswordsCount));
      localizedPolicy.put("prohibitedPreviousPasswordsCount", prohibitedPreviousPasswordsMessage);

      PasswordFormat format = policy.passwordFormat;

      // The length limits are stored as bare numbers through String.valueOf rather than through a
      // resource message, e.g. a maxLength of 20 becomes "20".
      localizedPolicy.put("maxLength", String.valueOf(format.lengthRestriction.maxLength));
      localizedPolicy.put("minLength", String.valueOf(format.lengthRestriction.minLength));

      generateCharacterRequirements(localizedPolicy, policy);

      return result;
   }

   /**
    * Builds the lockout view the same way: maxFailedAttempts is stored as a bare number, while
    * both intervals go through the seconds format message.
    */
   @type("sso:ConfigurationManager")
   public PolicyData getLockoutPolicy(Object object) throws Exception {
      LockoutPolicy policy = _lockoutPolicyService.getLockoutPolicy();

      assert policy != null;

      PolicyData result = new PolicyData();
      result.policy = policy;

      Map<String, String> localizedPolicy = new HashMap<String, String>();
      result.localizedPolicy = localizedPolicy;

      localizedPolicy.put("description", policy.description);

      localizedPolicy.put("maxFailedAttempts", String.valueOf(policy.maxFailedAttempts));

      // The interval is passed on as raw seconds, e.g. 300 gives the seconds message with "300";
      // no conversion to larger units happens here.
      long secondsToFail = policy.failedAttemptIntervalSec;
      String intervalMessage = SsoAdminUtil
            .getString("sso.policy.time.secondsformat", Long.toString(secondsToFail));
      localizedPolicy.put("failedAttemptInterval", intervalMessage);

      long secondsToUnlock = policy.autoUnlockIntervalSec;
      String unlockTimeMessage = SsoAdminUtil
            .getString("sso.policy.time.secondsformat", Long.toString(secondsToUnlock));
      localizedPolicy.put("unlockTime", unlockTimeMessage);

      return result;
   }

   /**
    * Token values mix units: clockTolerance is formatted with the milliseconds message, the two
    * token lifetimes with the seconds message, and the renewal and delegation counts as bare
    * numbers.
    */
   @type("sso:ConfigurationManager")
   public PolicyData getTokenPolicy(Object object) throws Exception {
      TokenPolicySpec policy = _tokenPolicyService.getTokenPolicy();

      assert policy != null;

      PolicyData result = new PolicyData();
      result.policy = policy;

      Map<String, String> localizedPolicy = new HashMap<String, String>();
      result.localizedPolicy = localizedPolicy;

      long tolerance = policy.clockTolerance;

      String toleranceMessage = SsoAdminUtil.getString("sso.policy.time.millisecondsformat",
            Long.toString(tolerance));
      localizedPolicy.put("clockTolerance", toleranceMessage);
      localizedPolicy.put("maxTokenRenewalCount", String.valueOf(policy.maxTokenRenewalCount));
      localizedPolicy.put("maxTokenDelegationCount", String.valueOf(policy.maxTokenDelegationCount));

      long maxBearerTokenLifetime = policy.maxBearerTokenLifetime;
      String maxBearerTokenMessage = SsoAdminUtil.getString("sso.policy.time.secondsformat",
            Long.toString(maxBearerTokenLifetime));
      localizedPolicy.put("maxBearerTokenLifetime", maxBearerTokenMessage);

      long maxHoKTokenLifetime = policy.maxHoKTokenLifetime;
      String maxHokTokenMessage = SsoAdminUtil.getString("sso.policy.time.secondsformat",
            Long.toString(maxHoKTokenLifetime));
      // The map key is spelled maxHokTokenLifetime with a lowercase k while the policy field is
      // maxHoKTokenLifetime, so readers of the map must use the key as written here.
      localizedPolicy.put("maxHokTokenLifetime", maxHokTokenMessage);

      return result;
   }

   /**
    * Fills six character-rule entries from policy.passwordFormat, reading the alphabetic limits
    * through its alphabeticRestriction. Each value goes into its own resource message as text,
    * e.g. minNumericCount 1 yields the minNumericCount message with "1". All six messages are
    * built before any put, so a null alphabeticRestriction throws before any of these entries is
    * added.
    */
   private void generateCharacterRequirements(Map<String, String> localizedPolicy, PasswordPolicy policy) {
      String minAlphaMessage = SsoAdminUtil.getString("sso.password.chars.minAlphabeticCount",
            Integer.toString(policy.passwordFormat.alphabeticRestriction.minAlphabeticCount));

      String minSpecialMessage = SsoAdminUtil.getString("sso.password.format.special.chars",
            Integer.toString(policy.passwordFormat.minSpecialCharCount));

      String minUpperMessage = SsoAdminUtil.getString("sso.password.chars.minUppercaseCount",
            Integer.toString(policy.passwordFormat.alphabeticRestriction.minUppercaseCount));

      String minLowerMessage = SsoAdminUtil.getString("sso.password.chars.minLowercaseCount",
            Integer.toString(policy.passwordFormat.alphabeticRestriction.minLowercaseCount));

      String minNumericMessage = SsoAdminUtil.getString("sso.password.chars.minNumericCount",
            Integer.toString(policy.passwordFormat.minNumericCount));

      String maxAdjacentMessage = SsoAdminUtil
            .getString("sso.password.chars.maxIdenticalAdjacentCharacters",
                  Integer.toString(policy.passwordFormat.maxIdenticalAdjacentCharacters));

      // Some map keys differ from their resource names: the special-character count is stored
      // under specialChars and the numeric count under minNumericalCount.
      localizedPolicy.put("minAlphabeticCount", minAlphaMessage);
      localizedPolicy.put("specialChars", minSpecialMessage);
      localizedPolicy.put("minUppercaseCount", minUpperMessage);
      localizedPolicy.put("minLowercaseCount", minLowerMessage);
      localizedPolicy.put("minNumericalCount", minNumericMessage);
      localizedPolicy.put("maxIdenticalAdjacentCharacters", maxAdjacentMessage);
   }
}

/*
 * Decides, for each user, whether a login must be restricted while subscription-based restriction
 * is enabled. It reads the last global result from LoginRestrictionChecker. When that result is
 * not NORMAL, the user needs a verification code in BreakGlassVerificationCodeStore and a
 * privilege checked on the authorization service root. The global subscription and connectivity
 * results are then copied into a per-user DENIED or EMERGENCY outcome, which is posted and logged
 * before the reason is returned.
 */
package com.vmware.vsphere.client.security.oauth2.subscription;

import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BreakGlassLoginFilterImpl implements BreakGlassLoginFilter {
   private final static Log _logger = LogFactory.getLog(BreakGlassLoginFilterImpl.class);

   private final ClientCapabilitiesService _clientCapabilities;
   private final LoginRestrictionChecker _loginRestrictionChecker;
   private final BreakGlassVerificationCodeStore _breakGlassVerificationCodeStore;
   private final ConnectivityCheckResultPoster _connectivityCheckResultPoster;
   /**
    * Authorization client, used only to ask whether the user or one of its groups holds the
    * verification-code privilege.
    */
   private final Privilege _solutionUserPrivilegeManager;

   public BreakGlassLoginFilterImpl(
      ClientCapabilitiesService clientCapabilities,
      LoginRestrictionChecker loginRestrictionChecker,
      BreakGlassVerificationCodeStore breakGlassVerificationCodeStore,
      ConnectivityCheckResultPoster connectivityCheckResultPoster,
      Privilege solutionUserPrivilegeManager) {
      _clientCapabilities = clientCapabilities;
      _loginRestrictionChecker = loginRestrictionChecker;
      _breakGlassVerificationCodeStore = breakGlassVerificationCodeStore;
      _connectivityCheckResultPoster = connectivityCheckResultPoster;
      _solutionUserPrivilegeManager = solutionUserPrivilegeManager;
   }

   @Override
   public LoginRestrictReason restrictLogin(SamlToken userToken) {
      LoginRestrictReason reason = LoginRestrictReason.none;
      // With the capability off, every user passes and nothing is posted or logged.
      if(!_clientCapabilities.restrictLoginForSubscription()) {
         return reason;
      }

      final String userIdentity = userToken.getSubjectNameId().getValue();
      final LoginRestrictionChecker.LoginCheckResult loginCheckResult = _loginRestrictionChecker.getLastCheck();
      // A NORMAL global result also lets the user pass with no event posted. Any other global
      // result falls through to the per-user checks.
      if (loginCheckResult.loginType == LoginRestrictionChecker.LoginType.NORMAL) {
         return reason;
      }

      LoginRestrictionChecker.LoginCheckResult outcome;
      String reasonLogString;
      // A null remote address makes the store look the code up by user name alone, so a code
      // requested from any address counts.
      if(!_breakGlassVerificationCodeStore.hasCode(userIdentity, null)) {
         reason = LoginRestrictReason.noVerificationCode;
         outcome = outcome(loginCheckResult, LoginRestrictionChecker.LoginType.DENIED, userIdentity);
         reasonLogString = ", reason = NO_VERIFICATION_CODE";
      } else {
         PrivilegeTypes.QuerySpec qs = new PrivilegeTypes.QuerySpec();
         qs.setResourceId(AuthorizationObjectUtil.AUTH_SERVICE_ROOT);
         qs.setUserName(userIdentity);
         // Groups are sent along, so a privilege granted to one of the user's groups also counts.
         qs.setGroupName(getGroups(userToken.getGroupList()));
         InvocationConfig invConfig = VapiUtil.newLocalNodeInvocationConfig();
         boolean hasPrivilege =
            _solutionUserPrivilegeManager.hasPrivileges(qs, Collections.singletonList("vSphereClient.UtilizeVerificationCode"), invConfig);
         if(!hasPrivilege) {
            reason = LoginRestrictReason.noPrivilege;
            outcome = outcome(loginCheckResult, LoginRestrictionChecker.LoginType.DENIED, userIdentity);
            reasonLogString = ", reason = NO_PRIVILEGE";
         } else {
            // Both checks passed, so the login proceeds as EMERGENCY, the reason stays none and
            // the log line has no suffix.
            outcome = outcome(loginCheckResult, LoginRestrictionChecker.LoginType.EMERGENCY, userIdentity);
            reasonLogString = "";
         }
      }

      // Every path past the NORMAL check reaches this point, so each DENIED or EMERGENCY decision
      // is both posted and logged.
      _connectivityCheckResultPoster.postConnectivityCheckEventAsync(outcome);
      _logger.info(outcome.toLogString() + reasonLogString);

      return reason;
   }

   /**
    * Formats each group principal as name@domain; for example, name ops and domain corp give
    * ops@corp. A null list gives an empty list.
    */
   private List<String> getGroups(List<PrincipalId> principalGroups) {
      if(principalGroups == null) {
         return Collections.emptyList();
      }

      List<String> result = new ArrayList<>(principalGroups.size());
      for(PrincipalId groupId : principalGroups) {
         result.add(groupId.getName() + "@" + groupId.getDomain());
      }
      return result;
   }

   /**
    * Keeps the global subscription and connectivity results and replaces only the login type and
    * username, tying the per-user decision to the global state.
    */
   private LoginRestrictionChecker.LoginCheckResult outcome(
      LoginRestrictionChecker.LoginCheckResult globalResult, LoginRestrictionChecker.LoginType loginType, String userIdentity) {

      return new LoginRestrictionChecker.LoginCheckResult(
         globalResult.subscriptionCheckResult,
         globalResult.connectivityCheckResult,
         loginType,
         userIdentity);
   }
}

package com.vmware.vise.vim.vapi.util;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The settings of vAPI calls: where a call goes (a node, an SSO domain, the
 * local node) and what it carries (operation id, activation id), as application
 * data of its execution context.
 */
public final class VapiUtil {
   /** The operation id of a call. */
   public static final String OP_ID_KEY = "opId";
   /** The node a call goes to. */
   public static final String TARGET_NODE_KEY = "targetNode";
   /** The SSO domain whose services a call goes to. */
   public static final String TARGET_SSO_DOMAIN_KEY = "targetSsoDomain";
   /** The activation id (client token) of a call, by which its task is found. */
   public static final String ACTIVATION_ID_KEY = "actId";

   private static final String SIGN_SCHEME = "SIGN";
   private static final Pattern CHALLENGE_PARAM =
         Pattern.compile("\\s*([^=,\\s]+)\\s*=\\s*(\"([^\"]*)\"|[^,]*)\\s*,?");

   private static final AtomicLong COUNTER = new AtomicLong();

   private VapiUtil() {
   }

   /**
    * @param nodeId the node the call goes to
    */
   public static InvocationConfig newInvocationConfig(String nodeId) {
      return newInvocationConfig(nodeId, null);
   }

   /**
    * @param activationId the call's activation id; null for none
    */
   public static InvocationConfig newInvocationConfig(String nodeId, String activationId) {
      ExecutionContext.ApplicationData data = newApplicationData();
      if (nodeId != null) {
         data.setProperty(TARGET_NODE_KEY, nodeId);
      }
      if (activationId != null) {
         data.setProperty(ACTIVATION_ID_KEY, activationId);
      }
      return new InvocationConfig(new ExecutionContext(data, null));
   }

   /**
    * @return the settings of a call to the services of the SSO domain
    */
   public static InvocationConfig newInvocationConfig(SsoDomain ssoDomain) {
      ExecutionContext.ApplicationData data = newApplicationData();
      if (ssoDomain != null) {
         data.setProperty(TARGET_SSO_DOMAIN_KEY, String.valueOf(ssoDomain));
      }
      return new InvocationConfig(new ExecutionContext(data, null));
   }

   /**
    * @return the settings of a call to the services of this node
    */
   public static InvocationConfig newLocalNodeInvocationConfig() {
      return new InvocationConfig(new ExecutionContext(newApplicationData(), null));
   }

   /**
    * @return a new client token (activation id)
    */
   public static String newClientToken() {
      return UUID.randomUUID().toString();
   }

   /**
    * @return a new operation id: the current request's prefix, then a number
    */
   public static String newOpId() {
      HttpServletRequest request = SessionUtil.getHttpRequest();
      String prefix = request != null ? OpIdUtil.getOrGenerateOpIdPrefix(request) + "-" : "";
      return prefix + "vapi-" + Long.toString(COUNTER.incrementAndGet(), 36);
   }

   /**
    * Reads the parameters of a SIGN authentication challenge, e.g.
    * {@code SIGN realm="x", sts="https://host/sts"}.
    *
    * @return the parameters by name; empty when the challenge is not a SIGN one
    */
   public static Map<String, String> extractSignAuthChallenge(String challenge) {
      Map<String, String> params = new LinkedHashMap<String, String>();
      if (challenge == null) {
         return params;
      }
      String text = challenge.trim();
      if (!text.regionMatches(true, 0, SIGN_SCHEME, 0, SIGN_SCHEME.length())) {
         return params;
      }
      Matcher matcher = CHALLENGE_PARAM.matcher(text.substring(SIGN_SCHEME.length()));
      while (matcher.find()) {
         String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(2).trim();
         params.put(matcher.group(1), value);
      }
      return params;
   }

   private static ExecutionContext.ApplicationData newApplicationData() {
      ExecutionContext.ApplicationData data = new ExecutionContext.ApplicationData();
      data.setProperty(OP_ID_KEY, newOpId());
      return data;
   }
}

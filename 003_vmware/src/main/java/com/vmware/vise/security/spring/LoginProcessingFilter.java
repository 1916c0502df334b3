package com.vmware.vise.security.spring;

import com.vmware.vise.security.DefaultAuthenticationProvider;
import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * The login endpoint {@value #LOGIN_URL}: takes the user name and password of
 * the login form ({@code j_username}, {@code j_password}) or, when the WebSSO or
 * OAuth2 handlers forward a validated token in the session, none, and hands
 * them with the request's {@link WebAuthenticationDetails} to the
 * {@link DefaultAuthenticationProvider}. A login with a user name and password
 * is one at the local identity provider: the session says so
 * ({@value #IDP_LOCAL_ATTRIBUTE}), as the WebSSO handler does for its logins. A
 * successful login tells the
 * provider's handlers and redirects to the client's start page "/"; a
 * refused one answers 401 with the reason as text.
 * <p>
 * Must be mapped for REQUEST and FORWARD dispatches (the WebSSO and OAuth2
 * handlers forward to it), after the session filter.
 */
public class LoginProcessingFilter extends UsernamePasswordAuthenticationFilter {
   /** The path the login form posts to and the SSO handlers forward to. */
   public static final String LOGIN_URL = "/ngc_spring_security_check";

   /** The session attribute that tells whether the user logged in at the local identity provider. */
   public static final String IDP_LOCAL_ATTRIBUTE = "idp.local";

   public LoginProcessingFilter(final DefaultAuthenticationProvider provider) {
      super(new ProviderManager(provider));
      setFilterProcessesUrl(LOGIN_URL);
      setUsernameParameter("j_username");
      setPasswordParameter("j_password");
      // the OAuth2 code response is forwarded here from a GET request
      setPostOnly(false);
      setAuthenticationDetailsSource(WebAuthenticationDetails::new);
      setAuthenticationSuccessHandler(new SimpleUrlAuthenticationSuccessHandler("/") {
         @Override
         public void onAuthenticationSuccess(HttpServletRequest request,
               HttpServletResponse response, Authentication authentication)
               throws ServletException, IOException {
            provider.successfulAuthentication(request, response, authentication);
            super.onAuthenticationSuccess(request, response, authentication);
         }
      });
      setAuthenticationFailureHandler((request, response, exception) -> {
         response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
         response.setContentType("text/plain;charset=UTF-8");
         String message = exception.getMessage() != null ? exception.getMessage() : "";
         response.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
      });
   }

   @Override
   public Authentication attemptAuthentication(HttpServletRequest request,
         HttpServletResponse response) {
      if (obtainUsername(request) != null) {
         request.getSession().setAttribute(IDP_LOCAL_ATTRIBUTE, Boolean.TRUE.toString());
      }
      return super.attemptAuthentication(request, response);
   }

   /**
    * Makes the request the thread's current one (for {@link SessionUtil}) when
    * no filter before did.
    */
   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      boolean setRequest = SessionUtil.getHttpRequest() == null
            && request instanceof HttpServletRequest;
      if (setRequest) {
         SessionUtil.setHttpRequest((HttpServletRequest) request);
      }
      try {
         super.doFilter(request, response, chain);
      } finally {
         if (setRequest) {
            SessionUtil.setHttpRequest(null);
         }
      }
   }
}

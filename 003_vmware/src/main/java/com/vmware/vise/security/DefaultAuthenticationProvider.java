package com.vmware.vise.security;

import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceImpl;
import com.vmware.vise.security.authentication.PrimaryAuthenticationHandler;
import com.vmware.vise.security.session.UserSessionListener;
import com.vmware.vise.security.spring.DefaultAuthenticationException;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Runs the login of a user session and its end.
 * <p>
 * Login: the primary handler authenticates the user (a failure refuses the
 * login), then each secondary handler runs (an authentication exception refuses
 * the login, any other failure is kept as an error of the session), the query
 * service of each linked group of manager servers that they connected the
 * session to is kept in the session, then every
 * user session listener (of both generations) is told that the session started
 * (their failures are kept too), and the session's initialization is completed
 * with the errors kept, which releases the user session service's
 * {@code initSession}. Once the login request succeeded, the handlers are told
 * so ({@link #successfulAuthentication}).
 * <p>
 * End: when the HTTP session of a started user session is destroyed (logout or
 * expiry; the provider is registered as the container's session listener), the
 * listeners are told that the session ended, the handlers log out, and the
 * client session end listeners are told that the client's session ended.
 */
public class DefaultAuthenticationProvider implements AuthenticationProvider, HttpSessionListener {
   private static final Log _logger = LogFactory.getLog(DefaultAuthenticationProvider.class);

   /** Session attribute that marks a started user session; holds its client id (or ""). */
   private static final String STARTED_ATTRIBUTE =
         DefaultAuthenticationProvider.class.getName() + ".started";

   /** The session data key of the logged-in user's name (set by the primary handler). */
   private static final String USER_NAME_KEY = "USER_NAME";

   /** The session data key of the query services of the session's linked groups, by group. */
   private static final String VC_QUERY_SERVICE_MAP_KEY = "vcQueryServiceMap";

   private final AuthenticationHandler[] _handlers;
   private final List<UserSessionListener> _listeners;
   private final List<ClientSessionEndListener> _clientSessionEndListeners;

   /**
    * @param primaryHandler the handler that authenticates the user
    * @param secondaryHandlers the handlers that run after it, in order; may be empty
    * @param listeners the user session listeners (either generation); may be empty
    * @param clientSessionEndListeners told of the end of a client's session; may be empty
    */
   public DefaultAuthenticationProvider(PrimaryAuthenticationHandler primaryHandler,
         List<SecondaryAuthenticationHandler> secondaryHandlers,
         List<UserSessionListener> listeners,
         List<ClientSessionEndListener> clientSessionEndListeners) {
      if (primaryHandler == null) {
         throw new IllegalArgumentException("A primary authentication handler is required");
      }
      List<AuthenticationHandler> handlers = new ArrayList<AuthenticationHandler>();
      handlers.add(primaryHandler);
      if (secondaryHandlers != null) {
         handlers.addAll(secondaryHandlers);
      }
      _handlers = handlers.toArray(new AuthenticationHandler[0]);
      _listeners = listeners != null ? new ArrayList<UserSessionListener>(listeners)
            : Collections.<UserSessionListener>emptyList();
      _clientSessionEndListeners = clientSessionEndListeners != null
            ? new ArrayList<ClientSessionEndListener>(clientSessionEndListeners)
            : Collections.<ClientSessionEndListener>emptyList();
   }

   @Override
   public boolean supports(Class<?> authentication) {
      return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
   }

   @Override
   public Authentication authenticate(Authentication authentication) throws AuthenticationException {
      if (!(authentication.getDetails() instanceof WebAuthenticationDetails)) {
         throw new DefaultAuthenticationException("The login request carries no details", null);
      }
      HttpServletRequest request =
            ((WebAuthenticationDetails) authentication.getDetails()).getRequest();
      HttpSession session = request.getSession();

      List<Throwable> errors = new ArrayList<Throwable>();
      int called = 0;
      try {
         for (AuthenticationHandler handler : _handlers) {
            called++;
            try {
               handler.authenticate(authentication);
            } catch (AuthenticationException e) {
               throw e;
            } catch (Exception e) {
               if (called == 1) {
                  throw new DefaultAuthenticationException(e.getMessage(), e);
               }
               _logger.warn("Secondary authentication by " + handler.getClass().getName()
                     + " failed; the session starts with the error", e);
               errors.add(e);
            }
         }
      } catch (AuthenticationException e) {
         _logger.info("Login refused for " + SessionUtil.getSessionInfo(session) + ": "
               + e.getMessage());
         logout(session, called);
         throw e;
      }

      startSession(session, ResourceUtil.getLocale(request), errors);

      Object userName = SessionUtil.getData(USER_NAME_KEY, session);
      UsernamePasswordAuthenticationToken result = UsernamePasswordAuthenticationToken
            .authenticated(userName != null ? userName : authentication.getPrincipal(), null,
                  Collections.emptyList());
      result.setDetails(authentication.getDetails());
      return result;
   }

   /**
    * Tells the handlers that the login succeeded.
    */
   public void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
         Authentication authentication) {
      for (AuthenticationHandler handler : _handlers) {
         try {
            handler.successfulAuthentication(request, response, authentication);
         } catch (RuntimeException e) {
            _logger.error(handler.getClass().getName()
                  + " failed after a successful login", e);
         }
      }
   }

   /**
    * Logs the session out of every handler (the last one first).
    */
   public void logout(HttpSession session) {
      logout(session, _handlers.length);
   }

   private void logout(HttpSession session, int handlerCount) {
      for (int i = handlerCount - 1; i >= 0; i--) {
         try {
            _handlers[i].logout(session);
         } catch (RuntimeException e) {
            _logger.warn(_handlers[i].getClass().getName() + " failed to log out", e);
         }
      }
   }

   /**
    * Tells the listeners that the session started, then completes the session's
    * initialization with the errors of the login and of the listeners.
    */
   private void startSession(HttpSession session, Locale locale, List<Throwable> errors) {
      Map<LinkedVcGroup, QueryService> queryServices = new HashMap<LinkedVcGroup, QueryService>();
      for (LinkedVcGroup group : VimSessionUtil.getLinkedVcGroupRegistry(session).getLinkedVcGroups()) {
         queryServices.put(group, new QueryServiceImpl(group));
      }
      SessionUtil.setData(VC_QUERY_SERVICE_MAP_KEY, queryServices, session);
      HttpSessionEvent event = new HttpSessionEvent(session);
      for (UserSessionListener listener : _listeners) {
         try {
            listener.sessionStarted(event, locale);
         } catch (Exception e) {
            _logger.error(listener.getClass().getName()
                  + " failed at the start of the session", e);
            errors.add(e);
         }
      }
      String clientId = SessionUtil.getClientId(session);
      session.setAttribute(STARTED_ATTRIBUTE, clientId != null ? clientId : "");
      SessionUtil.completeSessionInitialization(session, errors);
      _logger.info("User session started for " + SessionUtil.getSessionInfo(session)
            + (errors.isEmpty() ? "" : " with " + errors.size() + " error(s)"));
   }

   @Override
   public void sessionCreated(HttpSessionEvent event) {
      // a session starts at login, see authenticate
   }

   /**
    * Ends the user session of the destroyed HTTP session, if one was started.
    */
   @Override
   public void sessionDestroyed(HttpSessionEvent event) {
      HttpSession session = event.getSession();
      String clientId;
      try {
         clientId = (String) session.getAttribute(STARTED_ATTRIBUTE);
      } catch (IllegalStateException e) {
         return;
      }
      if (clientId == null) {
         return;
      }
      // Outside a request (expiry), the listeners find the session through SessionUtil.
      boolean setSession = SessionUtil.getHttpRequest() == null;
      if (setSession) {
         SessionUtil.setHttpSession(session);
      }
      try {
         for (UserSessionListener listener : _listeners) {
            try {
               listener.sessionEnded(event);
            } catch (Exception e) {
               _logger.error(listener.getClass().getName()
                     + " failed at the end of the session", e);
            }
         }
         logout(session);
         if (!clientId.isEmpty()) {
            for (ClientSessionEndListener listener : _clientSessionEndListeners) {
               try {
                  listener.sessionEnded(clientId);
               } catch (RuntimeException e) {
                  _logger.error(listener.getClass().getName()
                        + " failed at the end of the client's session", e);
               }
            }
         }
         _logger.info("User session ended for client " + SessionUtil.getHashedClientId(clientId));
      } finally {
         if (setSession) {
            SessionUtil.setHttpSession(null);
         }
      }
   }
}

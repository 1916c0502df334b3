package com.vmware.vsphere.client.security.oauth2.logout;

import com.vmware.vise.util.BuildProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

/**
 * The Oauth2LogoutRequestHandler handles the logout flow. Based on the logout URL, Redirects the logout request to
 * CSP/Oidc logout handlers.
 */
public class Oauth2LogoutRequestHandler implements HttpRequestHandler {
    private static final Log _logger = LogFactory.getLog(Oauth2LogoutRequestHandler.class);
    private static final String SESSION_USERNAME_COOKIE_NAME = "VSPHERE-USERNAME";
    private static final String SESSION_COOKIE_PATH = BuildProperties.getWebContextPath();
    private static final String LOGOFF_REDIRECT_PATH = "logoff.html";
    private static final String LOGIN_URL = "login";
    private static final String CSP_LOGOUT_URL = "/csp/gateway";
    private final LogoutRedirectHandler _oidcLogoutRedirectHandler;
    private final LogoutRedirectHandler _cspLogoutRedirectHandler;

    /**
     * Both parameters have the same type, so argument order alone decides which handler is CSP and
     * which is OIDC.
     */
    @Autowired
    public Oauth2LogoutRequestHandler(final LogoutRedirectHandler cspLogoutRequestHandler,
                                      final LogoutRedirectHandler oidcLogoutRequestHandler) {
        _oidcLogoutRedirectHandler = oidcLogoutRequestHandler;
        _cspLogoutRedirectHandler = cspLogoutRequestHandler;
    }

    /**
     * This method implements handle logout request. Request is first evaluated for logout url. Based on the logout
     * url, delegates the call to CspLogoutRedirectHandler or OidcLogoutRedirectHandler respectively.
     * @param request Http request message
     * @param response Http response message
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void handleRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        _logger.info("Received Oauth2 Logout request");
        // Clean up stored cookie
        // Note: We do clean the user name cookie even when we fail for any reason - this is
        //  in order to prevent getting stuck with broken user name cookie and hence broken login.
        Cookie sessionCookie = new Cookie(SESSION_USERNAME_COOKIE_NAME, "");
        // The empty cookie replaces the browser's copy only if name and path match the ones it was
        // set with.
        sessionCookie.setPath(SESSION_COOKIE_PATH);
        sessionCookie.setHttpOnly(true); // Prevent JS access for added security
        sessionCookie.setSecure(true); // Must only be accessible to https
        response.addCookie(sessionCookie);

        // Remove the session and go back to the login view
        request.getSession().invalidate();

        // These are request attributes, so they survive invalidating the session. getSession()
        // creates a session if none exists, so invalidate always has one to act on.
        String logoutUrl = (String) request.getAttribute("logout_url");
        String tokenId = (String) request.getAttribute("token-id");
        // The provider type is only logged. Routing below depends on the logout URL alone.
        String providerType = (String) request.getAttribute("provider_type");
        _logger.info(String.format("Provider Type: %s", providerType));
        if (logoutUrl == null) {
            // In this case the logout is triggered from vCenterSSO session
            // expired page. The cookie which tracks the index of logged in session in vCenterSSO
            // should be cleared also - we can achieve this by redirecting user to the
            // logoff page (redirection is done, because it is not ajax request, so the browser will store the cookie).
            response.sendRedirect(LOGOFF_REDIRECT_PATH);
        } else if (tokenId != null) {
            // Any logout URL containing /csp/gateway goes to CSP, and every other URL goes to the
            // OIDC handler.
            if (logoutUrl.contains(CSP_LOGOUT_URL)) {
                // Redirects the user to the CSP logout URL obtained with the token Id
                _cspLogoutRedirectHandler.handleRedirect(request, response, logoutUrl, tokenId);
            } else {
                // Redirects the user to the IDP logout URL
                _oidcLogoutRedirectHandler.handleRedirect(request, response, logoutUrl, tokenId);
            }
        } else {
            // A logout URL without a token is not sent to either provider, so the user goes
            // straight back to login.
            response.sendRedirect(LOGIN_URL);
        }
    }
}

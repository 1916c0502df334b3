/*
 * Runs the Equinox servlet bridge with each request wrapped, so the bridge sees the full request
 * URI as its path info.
 */
package com.vmware.vsphere.bridge;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.equinox.servletbridge.BridgeServlet;

/* Wraps each request to take care of special path handling.*/
public class BridgeServletEx extends BridgeServlet {
   @Override protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
      // Any path-info lookup throws unless the context and servlet paths are both empty.
      super.service(new BridgeHttpServletRequestWrapper(req), resp);
   }
}

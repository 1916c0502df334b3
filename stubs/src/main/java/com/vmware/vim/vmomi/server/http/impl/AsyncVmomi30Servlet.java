// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.http.impl;

import javax.servlet.http.HttpServlet;

/** The servlet of the SOAP endpoint; the stand-in reads no SOAP, so it answers with the servlet defaults. */
public class AsyncVmomi30Servlet extends HttpServlet {

   private static final long serialVersionUID = 1L;
}

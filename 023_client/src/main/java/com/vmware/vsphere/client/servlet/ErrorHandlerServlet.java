/*
 * Turns the container's error-dispatch request attributes into a plain-text response body. Every
 * HTTP method delegates to one handler. That handler takes the text from the forwarded exception,
 * unwrapping a Jasper JSP exception first. Otherwise it builds the text from the status code and
 * error message attributes. A generic message fills in whenever no usable text exists.
 */
package com.vmware.vsphere.client.servlet;

import com.vmware.vise.util.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a plain-text error response built from the servlet error request attributes.
 */
public class ErrorHandlerServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;
   /**
    * Compared by exact class name, so a subclass of this exception skips the unwrapping and is
    * handled by the plain exception branch.
    */
   private static final String JASPER_EXCEPTION_CLASSNAME = "org.apache.jasper.JasperException";
   
   /**
    * Fallback text used when neither the exception nor the error message attribute supplies
    * non-empty text.
    */
   private static final String GENERIC_ERROR_MESSAGE = "Something went wrong. Check the server logs " +
         "for more information.";

   /*
    * All HTTP methods are handled the same way, based on the error request attributes.
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
         throws IOException {
      handleRequest(request, response);
   }

   @Override
   protected void doHead(final HttpServletRequest request, final HttpServletResponse response)
         throws IOException {
      handleRequest(request, response);
   }

   @Override
   protected void doPost(final HttpServletRequest request,
         final HttpServletResponse response) throws IOException {
     handleRequest(request, response);
   }

   @Override
   protected void doPut(final HttpServletRequest request,
         final HttpServletResponse response) throws IOException {
     handleRequest(request, response);
   }

   @Override
   protected void doDelete(final HttpServletRequest request,
         final HttpServletResponse response) throws IOException {
     handleRequest(request, response);
   }

   /**
    * Overriding OPTIONS and TRACE replaces HttpServlet's built-in handling of those methods, so
    * they also return the error text.
    */
   @Override
   protected void doOptions(final HttpServletRequest request,
         final HttpServletResponse response) throws IOException {
     handleRequest(request, response);
   }

   @Override
   protected void doTrace(final HttpServletRequest request,
         final HttpServletResponse response) throws IOException {
     handleRequest(request, response);
   }

   private void handleRequest(final HttpServletRequest request, final HttpServletResponse response)
         throws IOException {
      // The container sets this only when an exception triggered the error dispatch; a status-only
      // error such as sendError leaves it null.
      Throwable exception = (Throwable)request.getAttribute("javax.servlet.error.exception");

      String responseText = null;

      // Extract the actual exception from JSPs;
      if (exception != null && exception.getClass().getName().equals(JASPER_EXCEPTION_CLASSNAME)) {
         Throwable unwrappedException = ExceptionUtil.removeOuterException(exception);
         // A null message on the unwrapped exception falls back to the generic text rather than
         // writing null.
         responseText = StringUtils.defaultString(unwrappedException.getMessage(), GENERIC_ERROR_MESSAGE);
      } else if (exception != null && exception.getMessage() != null) {
         // Use the exception's own message.
         responseText = exception.getMessage();
      } else {
         // No exception message: build one from the status code and the error message.
         StringBuilder responseTextBuilder = new StringBuilder();

         Object rawStatusCode = request.getAttribute("javax.servlet.error.status_code");
         Object rawErrorMessage = request.getAttribute("javax.servlet.error.message");

         // The status is prefixed only when the container stored an Integer; for example, 404 with
         // message "Not Found" yields "[404] Not Found".
         if (rawStatusCode instanceof java.lang.Integer) {
            responseTextBuilder.append("[").append(rawStatusCode).append("] ");
         }

         String errorMessage;

         // Null and empty messages are treated alike, so status 500 with no message gives "[500] "
         // followed by the generic text.
         if (rawErrorMessage != null && StringUtils.isNotEmpty(rawErrorMessage.toString())) {
            errorMessage = rawErrorMessage.toString();
         } else {
            errorMessage = GENERIC_ERROR_MESSAGE;
         }

         responseTextBuilder.append(errorMessage);
         responseText = responseTextBuilder.toString();
      }

      // Set before getWriter, because the writer's encoding is fixed once it is obtained.
      response.setContentType("text/plain");

      PrintWriter responseWriter = response.getWriter();
      responseWriter.write(responseText);
      responseWriter.flush();
   }
}

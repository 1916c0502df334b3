/*
 * Serves the error report: it reads four request parameters, asks an ErrorReportService for the
 * report data, HTML-encodes that data's text in place, and forwards to the report JSP. An
 * ApplicationException sends its message to the error JSP. Any other exception is logged, and its
 * encoded stack trace goes to the error JSP together with a generic localized message. The request
 * is bound through SessionUtil for the duration of the call and cleared in finally.
 */
package com.vmware.vsphere.client.error;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.common.error.ErrorReportArgs;
import com.vmware.vsphere.client.common.error.ErrorReportData;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.HttpRequestHandler;

/**
 * Error report request handler that prepares HTML encoded report data for JSP display.
 */
public class ErrorReportServlet implements HttpRequestHandler {
   private static final Log _logger = LogFactory
         .getLog(ErrorReportServlet.class);

   public ErrorReportServlet(ErrorReportService errorReportService) {
      _errorReportService = errorReportService;
   }

   @Override
   public void handleRequest(HttpServletRequest request,
                             HttpServletResponse response) throws ServletException, IOException {
      ErrorReportArgs args = getArgs(request);

      SessionUtil.setHttpRequest(request);
      try {
         ErrorReportData reportData = _errorReportService.getReportData(args);
         // Encoding mutates the returned object itself before it is set as a request attribute, so
         // the JSP receives already escaped names, values and messages.
         htmlEncode(reportData);
         request.setAttribute("reportData", reportData);
         request.getRequestDispatcher("/errorReport/errorReport.jsp")
               .forward(request, response);
      } catch (ApplicationException error) {
         fowardError(request, response, error.getMessage());
      } catch (Exception error) {
         _logger.error("Unexpected error", error);
         // The full stack trace text is captured, HTML-encoded and handed to the error page as
         // errorDetails.
         StringWriter sw = new StringWriter();
         error.printStackTrace(new PrintWriter(sw));
         request.setAttribute("errorDetails",
               ErrorReportUtil.htmlEncode(sw.toString()));
         fowardError(request, response,
               I18nUtil.text("ErrorMessages.unexpectedError"));
      } finally {
         SessionUtil.setHttpRequest(null);
      }
   }

   private void fowardError(HttpServletRequest request, HttpServletResponse response,
                            String errorMessage) throws ServletException, IOException {
      request.setAttribute("errorMessage", ErrorReportUtil.htmlEncode(errorMessage));
      request.getRequestDispatcher("/errorReport/error.jsp").forward(request,
            response);
   }

   /**
    * Parameters absent from the request stay null in the args; nothing is checked here.
    */
   private ErrorReportArgs getArgs(HttpServletRequest request) {
      ErrorReportArgs args = new ErrorReportArgs();

      args.eventId = request.getParameter("eventId");
      args.taskId = request.getParameter("taskId");
      args.parentTaskId = request.getParameter("parentTaskId");
      args.serverGuid = request.getParameter("serverGuid");

      return args;
   }

   private static void htmlEncode(ErrorReportData data) {
      htmlEncode(data.eventItemList);
      htmlEncode(data.eventDetailList);

      htmlEncode(data.taskItemList);
      htmlEncode(data.taskDetailList);

      htmlEncode(data.faultItemList);
      htmlEncode(data.faultDetailList);

      htmlEncode(data.errorStack);
   }

   /**
    * Names are always encoded, but only String values are; values of any other type pass through
    * unchanged.
    */
   private static void htmlEncode(NameValuePair[] items) {
      for (NameValuePair pair : items) {
         pair.name = ErrorReportUtil.htmlEncode(pair.name);
         if (pair.value instanceof String) {
            pair.value = ErrorReportUtil.htmlEncode((String) pair.value);
         }
      }
   }

   /**
    * Walks the cause tree recursively, encoding the top message, each LocalizableMessage and every
    * nested stack. Null message or cause lists are skipped.
    */
   private static void htmlEncode(ErrorStack errorStack) {
      errorStack.message = ErrorReportUtil.htmlEncode(errorStack.message);
      if (errorStack.messages != null) {
         for (LocalizableMessage message : errorStack.messages) {
            message.setMessage(ErrorReportUtil.htmlEncode(message.getMessage()));
         }
      }
      if (errorStack.cause != null) {
         for (ErrorStack child : errorStack.cause) {
            htmlEncode(child);
         }
      }
   }

   private final ErrorReportService _errorReportService;
}

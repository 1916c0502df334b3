<%-- The error report page (024 error.ErrorReportServlet): the event, task and fault of an error,
     its error stack and stack trace. The servlet has HTML-encoded every text it sets. --%>
<%@ page contentType="text/html; charset=UTF-8"
         import="com.vmware.vise.data.common.NameValuePair,
                 com.vmware.vsphere.client.common.error.ErrorReportData,
                 com.vmware.vsphere.client.common.error.ErrorStack" %>
<%!
   private static void section(javax.servlet.jsp.JspWriter out, String title, NameValuePair[] items,
         NameValuePair[] details) throws java.io.IOException {
      if ((items == null || items.length == 0) && (details == null || details.length == 0)) {
         return;
      }
      out.println("<h2>" + title + "</h2>");
      out.println("<table>");
      for (NameValuePair[] list : new NameValuePair[][] { items, details }) {
         if (list == null) {
            continue;
         }
         for (NameValuePair pair : list) {
            out.println("<tr><th>" + pair.name + "</th><td>" + pair.value + "</td></tr>");
         }
      }
      out.println("</table>");
   }

   private static void stack(javax.servlet.jsp.JspWriter out, ErrorStack stack)
         throws java.io.IOException {
      if (stack == null) {
         return;
      }
      out.println("<li>" + stack.message);
      if (stack.cause != null && stack.cause.length > 0) {
         out.println("<ul>");
         for (ErrorStack cause : stack.cause) {
            stack(out, cause);
         }
         out.println("</ul>");
      }
      out.println("</li>");
   }
%>
<% ErrorReportData data = (ErrorReportData) request.getAttribute("reportData"); %>
<!DOCTYPE html>
<html>
<head><title>Error report</title></head>
<body>
<h1>Error report</h1>
<% section(out, "Event", data.eventItemList, data.eventDetailList); %>
<% section(out, "Task", data.taskItemList, data.taskDetailList); %>
<% section(out, "Fault", data.faultItemList, data.faultDetailList); %>
<% if (data.errorStack != null) { %>
<h2>Error stack</h2>
<ul><% stack(out, data.errorStack); %></ul>
<% } %>
<% if (data.stackTrace != null && data.stackTrace.length > 0) { %>
<h2>Stack trace</h2>
<pre><%
   for (int i = 0; i < data.stackTrace.length; i++) {
      String tab = data.stackTraceTabs != null && i < data.stackTraceTabs.length
            && data.stackTraceTabs[i] != null ? data.stackTraceTabs[i] : "";
      out.println(tab + data.stackTrace[i]);
   }
%></pre>
<% } %>
</body>
</html>

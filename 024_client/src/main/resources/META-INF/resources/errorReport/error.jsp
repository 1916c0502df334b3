<%-- The page the error report request handler (024 error.ErrorReportServlet) shows when no report
     can be made: its message and, for an unexpected error, the details. Both are HTML-encoded. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Error report</title></head>
<body>
<h1>Error report</h1>
<p><%= request.getAttribute("errorMessage") %></p>
<% if (request.getAttribute("errorDetails") != null) { %>
<pre><%= request.getAttribute("errorDetails") %></pre>
<% } %>
</body>
</html>

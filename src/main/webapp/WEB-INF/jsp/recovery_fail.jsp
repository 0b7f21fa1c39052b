<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Booking</title></head>
<body><p>The recovery link is not valid or has expired.</p></body>
</html>

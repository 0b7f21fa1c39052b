<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Booking</title></head>
<body><p>Your password has been changed.</p></body>
</html>

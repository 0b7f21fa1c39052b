<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Booking</title></head>
<body>
<h1>Booking</h1>
<p>Sports court booking service.</p>
</body>
</html>

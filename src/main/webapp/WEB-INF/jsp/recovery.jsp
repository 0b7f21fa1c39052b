<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Booking: new password</title></head>
<body>
<h1>New password for ${login}</h1>
<form id="recovery">
<input type="password" id="password" required>
<button type="submit">Change password</button>
</form>
<script>
document.getElementById('recovery').onsubmit = function (event) {
	event.preventDefault();
	var base = '${pageContext.request.contextPath}/';
	var url = base + 'services/change_password/' + encodeURIComponent('${login}') + '/${hash}';
	var body = new URLSearchParams({password: document.getElementById('password').value});
	fetch(url, {method: 'POST', body: body}).then(function (response) { return response.json(); }).then(function (answer) {
		location.href = base + (answer.action === 'ok' ? 'recover/recovery_success' : 'recover/recovery_fail');
	});
};
</script>
</body>
</html>

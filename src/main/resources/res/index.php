<?php
// Login page: sends the username and password to the competition server and keeps the session id in a cookie.
function ask( $fields ) {
	$body = http_build_query( array_merge( array( 'addr=' . $_SERVER['REMOTE_ADDR'] ), $fields ) );
	$context = stream_context_create( array( 'http' => array( 'method' => 'POST', 'header' => 'Content-type: application/x-www-form-urlencoded', 'content' => $body ) ) );
	return file_get_contents( 'http://localhost:27165/login', false, $context );
}

$failed = false;
if( isset( $_POST['username'] ) ) {
	$answer = ask( array( 'username' => $_POST['username'], 'password' => $_POST['password'] ) );
	if( $answer !== false && $answer !== '-1' ) {
		setcookie( 'session', $answer );
		header( 'Location: home.php' );
		exit;
	}
	$failed = true;
}
?>
<!DOCTYPE html>
<html>
<head><title>Programming competition</title></head>
<body>
<h1>Programming competition</h1>
<?php if( $failed ) echo '<p>Login failed: wrong username or password.</p>'; ?>
<form method="post" action="index.php">
	Username: <input type="text" name="username"><br>
	Password: <input type="password" name="password"><br>
	<input type="submit" value="Log in">
</form>
<p><a href="scores.php">Scoreboard</a></p>
</body>
</html>

<?php
// Home page: the user's name, score and current problem, with the forms of a contestant and of a judge.
function ask( $fields ) {
	$body = http_build_query( array_merge( array( 'addr=' . $_SERVER['REMOTE_ADDR'] ), $fields ) );
	$context = stream_context_create( array( 'http' => array( 'method' => 'POST', 'header' => 'Content-type: application/x-www-form-urlencoded', 'content' => $body ) ) );
	return file_get_contents( 'http://localhost:27165/login', false, $context );
}

$data = isset( $_COOKIE['session'] ) ? ask( array( 'session' => $_COOKIE['session'], 'query' => 'data' ) ) : '-1';
if( $data === false || $data === '-1' ) {
	header( 'Location: index.php' );
	exit;
}
$parts = str_replace( '%3B', ';', explode( ';', $data ) );
?>
<!DOCTYPE html>
<html>
<head><title>Programming competition</title></head>
<body>
<h1>Welcome, <?php echo htmlspecialchars( $parts[1] ); ?></h1>
<p>Score: <?php echo htmlspecialchars( $parts[3] ); ?></p>
<h2>Current problem</h2>
<p><?php echo $parts[2]; ?></p>
<form method="post" action="post.php" enctype="multipart/form-data">
	<input type="hidden" name="query" value="grade">
	Solution: <input type="file" name="file">
	<input type="submit" value="Submit solution">
</form>
<?php if( $parts[0] == 'JUDGE' ) { ?>
<h2>Register a user</h2>
<form method="post" action="post.php">
	<input type="hidden" name="query" value="register">
	Username: <input type="text" name="username"><br>
	Password: <input type="password" name="password"><br>
	<input type="submit" value="Register">
</form>
<h2>Post a new problem</h2>
<form method="post" action="post.php" enctype="multipart/form-data">
	<input type="hidden" name="query" value="judge">
	<textarea name="problem" rows="8" cols="60"></textarea><br>
	Grader (bash script): <input type="file" name="file"><br>
	<input type="submit" value="Post problem">
</form>
<h2>Reset the competition</h2>
<form method="post" action="post.php">
	<input type="hidden" name="query" value="reset">
	<input type="submit" value="Reset">
</form>
<?php } ?>
<form method="post" action="post.php">
	<input type="hidden" name="query" value="logout">
	<input type="submit" value="Log out">
</form>
<p><a href="scores.php">Scoreboard</a></p>
</body>
</html>

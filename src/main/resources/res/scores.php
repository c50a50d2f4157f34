<?php
// Scoreboard: the contestants and their scores, highest first.
function ask( $fields ) {
	$body = http_build_query( array_merge( array( 'addr=' . $_SERVER['REMOTE_ADDR'] ), $fields ) );
	$context = stream_context_create( array( 'http' => array( 'method' => 'POST', 'header' => 'Content-type: application/x-www-form-urlencoded', 'content' => $body ) ) );
	return file_get_contents( 'http://localhost:27165/login', false, $context );
}

$scores = ask( array( 'query' => 'scores' ) );
?>
<!DOCTYPE html>
<html>
<head><title>Programming competition</title></head>
<body>
<h1>Scoreboard</h1>
<p><?php echo $scores == '' ? 'No contestants yet.' : $scores; ?></p>
<p><a href="index.php">Log in</a></p>
</body>
</html>

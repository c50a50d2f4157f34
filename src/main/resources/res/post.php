<?php
// Carries out a form of home.php: uploads are moved into the data folder and sent by name.
function ask( $fields ) {
	$body = http_build_query( array_merge( array( 'addr=' . $_SERVER['REMOTE_ADDR'] ), $fields ) );
	$context = stream_context_create( array( 'http' => array( 'method' => 'POST', 'header' => 'Content-type: application/x-www-form-urlencoded', 'content' => $body ) ) );
	return file_get_contents( 'http://localhost:27165/login', false, $context );
}

$query = isset( $_POST['query'] ) ? $_POST['query'] : '';
$fields = array( 'session' => isset( $_COOKIE['session'] ) ? $_COOKIE['session'] : '', 'query' => $query );
if( $query == 'logout' ) {
	ask( $fields );
	setcookie( 'session', '', time() - 3600 );
	header( 'Location: index.php' );
	exit;
}
if( $query == 'register' ) {
	$fields['username'] = $_POST['username'];
	$fields['password'] = $_POST['password'];
}
if( $query == 'judge' )
	$fields['problem'] = $_POST['problem'];
if( $query == 'grade' || $query == 'judge' ) {
	$fields['file'] = '';
	if( isset( $_FILES['file'] ) && $_FILES['file']['error'] == UPLOAD_ERR_OK ) {
		$fields['file'] = basename( $_FILES['file']['name'] );
		move_uploaded_file( $_FILES['file']['tmp_name'], dirname( __DIR__ ) . '/' . $fields['file'] );
	}
}
$answer = ask( $fields );

if( $query == 'grade' )
	$message = $answer === '-1' ? 'There is no grader for this problem, no valid file was uploaded, or the grading could not start.' : 'Your solution scored ' . htmlspecialchars( $answer ) . ' points.';
else if( $query == 'register' && $answer === '1' )
	$message = 'The user was registered.';
else if( $query == 'register' && $answer === '-1' )
	$message = 'Registration refused: the name is taken or a field is empty.';
else if( $query == 'judge' && $answer === 'success' )
	$message = 'The problem was posted.';
else if( $query == 'reset' && $answer === 'success' )
	$message = 'The competition was reset.';
else
	$message = 'The request was refused.';
?>
<!DOCTYPE html>
<html>
<head><title>Programming competition</title></head>
<body>
<p><?php echo $message; ?></p>
<p><a href="home.php">Back</a></p>
</body>
</html>

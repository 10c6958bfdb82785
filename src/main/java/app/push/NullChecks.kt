package app.push

// Only the argument checks run; the body is empty.
fun Any.requireValid(message: String) {
}

package app.push

object NullChecks {
    // Only the argument checks run; the body is empty.
    fun requireValid(value: Any, message: String) {
    }
}

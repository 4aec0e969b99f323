%dw 2.0

/**
 * Greets the one named.
 */
fun greet(name: String) = "Hello " ++ upper(name)

%dw 2.0

fun greet(name: String) = "Hello " ++ name

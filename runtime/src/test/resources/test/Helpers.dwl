%dw 2.0
fun double(n) = n * 2

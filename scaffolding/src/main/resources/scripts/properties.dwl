%dw 2.0
output application/java
var files = propertyFiles map ((file) -> {name: file.filename, text: read(file.contents, "text/plain") as String})
var missingPort = files filter ((file) -> !(file.text contains "http.port="))
---
if (isEmpty(files)) {"src/main/resources/config.properties": "http.port=8081\n"}
else {(missingPort map ((file) -> {(file.name): file.text ++ (if (file.text endsWith "\n") "" else "\n") ++ "http.port=8081\n"}))}

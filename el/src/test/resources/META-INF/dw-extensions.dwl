%dw 2.0
var lines = {
  acceptedMimeTypes: ["text/x-lines"],
  fileExtensions: [".lines"],
  reader: (text, settings) -> text splitBy "\n",
  writer: (value, settings) -> value joinBy "\n"
}

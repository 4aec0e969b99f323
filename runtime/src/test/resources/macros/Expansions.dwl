%dw 2.0

@MacroExpansion(typeExpression = "Endpoint")
fun endpoint(annotation) = [
  {kind: "AnnotationNode", children: [{kind: "NameIdentifier", value: "Get"}]},
  {kind: "AnnotationNode", children: [{kind: "NameIdentifier", value: "Path"},
    {kind: "AnnotationArgumentNode", children: [{kind: "NameIdentifier", value: "value"}, annotation.children[1].children[1]]}]}
]

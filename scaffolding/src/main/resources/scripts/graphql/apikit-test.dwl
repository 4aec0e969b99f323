%dw 2.0
output application/xml
---
{
  mule @("xmlns": "http://www.mulesoft.org/schema/mule/core", "xmlns:munit": "http://www.mulesoft.org/schema/mule/munit"): {
    "munit:config" @(name: "apikit-test.xml"): null,
    (api.operations filter ((op) -> op."type" == "Query") map ((op) -> {
      "munit:test" @(name: op."type" ++ "." ++ op.field ++ "-test", description: "Resolves " ++ op."type" ++ "." ++ op.field): {
        "munit:execution": {
          "flow-ref" @(name: op."type" ++ "." ++ op.field): null
        }
      }
    }))
  }
}

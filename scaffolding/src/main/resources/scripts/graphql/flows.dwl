%dw 2.0
output application/xml
var existing = (existingConfiguration.mule.*flow default []) map $.@name
var config = api.name ++ "-config"
---
{
  mule @("xmlns": "http://www.mulesoft.org/schema/mule/core", "xmlns:http": "http://www.mulesoft.org/schema/mule/http", "xmlns:graphql": "http://www.mulesoft.org/schema/mule/graphql"): {
    (if (existing contains (api.name ++ "-main")) [] else [{
      flow @(name: api.name ++ "-main"): {
        "http:listener" @("config-ref": api.name ++ "-httpListenerConfig", path: "/graphql"): null,
        "graphql:router" @("config-ref": config): null
      }
    }]),
    (api.operations filter ((op) -> !(existing contains (op."type" ++ "." ++ op.field))) map ((op) -> {
      flow @(name: op."type" ++ "." ++ op.field): {
        "graphql:field-resolver" @("config-ref": config, fieldName: op."type" ++ "." ++ op.field): null,
        logger @(level: "INFO", message: op."type" ++ "." ++ op.field): null
      }
    }))
  }
}

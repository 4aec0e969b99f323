%dw 2.0
output application/xml
var existing = (existingConfiguration.mule default {}) pluck ((value, key) -> key.@name)
var listenerConfig = api.name ++ "-httpListenerConfig"
var config = api.name ++ "-config"
---
{
  mule @("xmlns": "http://www.mulesoft.org/schema/mule/core", "xmlns:http": "http://www.mulesoft.org/schema/mule/http", "xmlns:graphql": "http://www.mulesoft.org/schema/mule/graphql"): {
    (if (existing contains listenerConfig) [] else [{
      "http:listener-config" @(name: listenerConfig): {
        "http:listener-connection" @(host: "0.0.0.0", port: "\${http.port}"): null
      }
    }]),
    (if (existing contains config) [] else [{
      "graphql:config" @(name: config): {
        "graphql:schema-definition" @(location: api.location): null
      }
    }])
  }
}

%dw 2.0
output application/xml writeDeclaredNamespaces="All"
ns http http://www.mulesoft.org/schema/mule/http
ns xsi http://www.w3.org/2001/XMLSchema-instance
var level = if (env.lowerEnv) "DEBUG" else "INFO"
---
{
  mule @(xmlns: "http://www.mulesoft.org/schema/mule/core",
         xsi#schemaLocation: "http://www.mulesoft.org/schema/mule/core http://www.mulesoft.org/schema/mule/core/current/mule.xsd http://www.mulesoft.org/schema/mule/http http://www.mulesoft.org/schema/mule/http/current/mule-http.xsd"): {
    "configuration-properties" @(file: "config.yaml"): null,
    "global-property" @(name: "modules.path", value: env.modulesPath): null,
    http#"listener-config" @(name: "listener-config"): {
      http#"listener-connection" @(host: "0.0.0.0", port: "\${http.port}"): null
    },
    (payload.routes map (route) -> {
      flow @(name: route.name): {
        http#listener @("config-ref": "listener-config", path: route.path, (allowedMethods: route.method) if (route.method != null)): null,
        logger @(level: level, message: "#[attributes.requestPath]"): null
      }
    })
  }
}

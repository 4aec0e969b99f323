%dw 2.0
output application/xml
var docs = configsContent map read($, "application/xml")
var children = docs flatMap ((doc) -> (doc.mule default {}) pluck ((value, key) -> {key: key, value: value}))
var kept = children distinctBy ((child) -> (child.key as String) ++ ":" ++ (child.key.@name default ""))
---
{ mule @(xmlns: "http://www.mulesoft.org/schema/mule/core"): { (kept map ((child) -> {(child.key): child.value})) } }

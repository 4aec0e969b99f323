%dw 2.0
import * from dw::Playground
input payload application/json
output application/json indent=false
---
{total: sum(payload.items), type: typeOf(write(payload, "application/json"), "application/json", "UTF-8", {})}

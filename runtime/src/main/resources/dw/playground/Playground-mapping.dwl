%dw 2.0
output application/json
---
{message: "Hello from the playground", total: sum([1, 2, 3])}

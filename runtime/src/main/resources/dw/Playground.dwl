/**
 * The playground's module: what the playground asks of the runtime, as natives of its provider.
 */
%dw 2.0

/**
 * The type of the sample content (`{a: Number}`), read in contentType; null when it can't be read.
 */
fun typeOf(content, contentType, encoding, options) = native("playground::WeaveTypeOfFunction")

/**
 * `{content, identifier}` of the module moduleName (`a::B`) from the module loader named loader (only the named
 * loaders registered as services serve it), else
 * `{errorMessage, identifier}`.
 */
fun resolveModule(loader, moduleName) = native("playground::ModuleResolver")

/**
 * Each data format: name, defaultMimeType, mimeTypes, readerOptions and writerOptions.
 */
fun listDataFormats() = native("playground::ListDataFormats")

/**
 * Runs script on inputs (`{payload: {content: "[1]", mimeType: "application/json"}}`): `{result, mimeType}`
 * of what it writes, else `{errorMessage}`.
 */
fun exec(script, inputs) = native("playground::ExecFunction")

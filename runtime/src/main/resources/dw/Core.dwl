/**
 * The core module: imported by every script and module. Its functions are natives of the runtime.
 */
%dw 2.0

fun map(items, fn) = native("system::Map")

fun filter(items, fn) = native("system::Filter")

fun reduce(items, fn) = native("system::Reduce")

fun mapObject(object, fn) = native("system::MapObject")

fun filterObject(object, fn) = native("system::FilterObject")

fun pluck(object, fn) = native("system::Pluck")

fun groupBy(items, fn) = native("system::GroupBy")

fun orderBy(items, fn) = native("system::OrderBy")

fun distinctBy(items, fn) = native("system::DistinctBy")

fun flatten(items) = native("system::Flatten")

fun flatMap(items, fn) = native("system::FlatMap")

fun zip(left, right) = native("system::Zip")

fun sizeOf(value) = native("system::SizeOf")

fun isEmpty(value) = native("system::IsEmpty")

fun keysOf(object) = native("system::KeysOf")

fun valuesOf(object) = native("system::ValuesOf")

fun namesOf(object) = native("system::NamesOf")

fun upper(text) = native("system::Upper")

fun lower(text) = native("system::Lower")

fun trim(text) = native("system::Trim")

fun isBlank(text) = native("system::IsBlank")

fun splitBy(text, separator) = native("system::SplitBy")

fun joinBy(items, separator) = native("system::JoinBy")

fun contains(items, element) = native("system::Contains")

fun startsWith(text, prefix) = native("system::StartsWith")

fun endsWith(text, suffix) = native("system::EndsWith")

fun replace(text, matcher) = native("system::Replace")

fun match(text, regex) = native("system::Match")

fun matches(text, regex) = native("system::Matches")

fun read(content, contentType = "application/dw", readerProperties = {}) = native("system::Read")

fun write(value, contentType = "application/dw", writerProperties = {}) = native("system::Write")

fun now() = native("system::Now")

fun uuid() = native("system::Uuid")

fun abs(number) = native("system::Abs")

fun ceil(number) = native("system::Ceil")

fun floor(number) = native("system::Floor")

fun round(number) = native("system::Round")

fun sqrt(number) = native("system::Sqrt")

fun pow(base, exponent) = native("system::Pow")

fun mod(dividend, divisor) = native("system::Mod")

fun typeOf(value) = native("system::TypeOf")

fun log(prefix = "", value) = native("system::Log")

fun sum(values) = native("system::Sum")

fun avg(values) = native("system::Avg")

fun min(values) = native("system::Min")

fun max(values) = native("system::Max")

fun unzip(items) = native("system::Unzip")

fun charCode(text) = native("system::CharCode")

fun fromCharCode(code) = native("system::FromCharCode")

fun random() = native("system::Random")

fun freePort() = native("system::FreePort")

/**
 * The core module: imported by every script and module. Its functions are natives of the runtime.
 */
%dw 2.0

fun map(items, fn) = native("system::Map")

fun filter(items, fn) = native("system::Filter")

fun reduce(items, fn) = native("system::Reduce")

fun mapObject(object, fn): Object = native("system::MapObject")

fun filterObject(object, fn): Object = native("system::FilterObject")

fun pluck(object, fn): Array = native("system::Pluck")

fun groupBy(items, fn): Object = native("system::GroupBy")

fun orderBy(items, fn) = native("system::OrderBy")

fun distinctBy(items, fn): Array = native("system::DistinctBy")

fun flatten(items): Array = native("system::Flatten")

fun flatMap(items, fn) = native("system::FlatMap")

fun zip(left, right): Array<Array> = native("system::Zip")

fun sizeOf(value): Number = native("system::SizeOf")

fun isEmpty(value): Boolean = native("system::IsEmpty")

fun keysOf(object): Array<Key> = native("system::KeysOf")

fun valuesOf(object): Array = native("system::ValuesOf")

fun namesOf(object): Array<String> = native("system::NamesOf")

fun upper(text): String = native("system::Upper")

fun lower(text): String = native("system::Lower")

fun trim(text): String = native("system::Trim")

fun isBlank(text): Boolean = native("system::IsBlank")

fun splitBy(text, separator): Array<String> = native("system::SplitBy")

fun joinBy(items, separator): String = native("system::JoinBy")

fun contains(items, element): Boolean = native("system::Contains")

fun startsWith(text, prefix): Boolean = native("system::StartsWith")

fun endsWith(text, suffix): Boolean = native("system::EndsWith")

fun replace(text, matcher) = native("system::Replace")

fun match(text, regex): Array<String> = native("system::Match")

fun matches(text, regex): Boolean = native("system::Matches")

fun read(content, contentType = "application/dw", readerProperties = {}) = native("system::Read")

fun write(value, contentType = "application/dw", writerProperties = {}) = native("system::Write")

fun now(): DateTime = native("system::Now")

fun uuid(): String = native("system::Uuid")

fun abs(number): Number = native("system::Abs")

fun ceil(number): Number = native("system::Ceil")

fun floor(number): Number = native("system::Floor")

fun round(number): Number = native("system::Round")

fun sqrt(number): Number = native("system::Sqrt")

fun pow(base, exponent): Number = native("system::Pow")

fun mod(dividend, divisor): Number = native("system::Mod")

fun typeOf(value): Type = native("system::TypeOf")

fun log(prefix = "", value) = native("system::Log")

fun sum(values): Number = native("system::Sum")

fun avg(values): Number = native("system::Avg")

fun min(values) = native("system::Min")

fun max(values) = native("system::Max")

fun unzip(items): Array<Array> = native("system::Unzip")

fun charCode(text): Number = native("system::CharCode")

fun fromCharCode(code): String = native("system::FromCharCode")

fun random(): Number = native("system::Random")

fun freePort(): Number = native("system::FreePort")

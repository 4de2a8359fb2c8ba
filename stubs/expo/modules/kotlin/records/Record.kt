// Stand-in for Expo's Record and Field: a JS object (a Map) fills a Record's @Field properties.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field

/** [value] as JS hands it over for an argument of [type]: a Map becomes the Record. */
fun convertArgument(value: Any?, type: Class<*>): Any? {
  if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(type)) return value
  val record = type.getDeclaredConstructor().newInstance()
  for (field in type.declaredFields) {
    if (!field.isAnnotationPresent(Field::class.java) || !value.containsKey(field.name)) continue
    val raw = value[field.name]
    field.isAccessible = true
    field.set(record, when (field.type) {
      Int::class.javaPrimitiveType -> (raw as Number).toInt()
      Long::class.javaPrimitiveType -> (raw as Number).toLong()
      Double::class.javaPrimitiveType -> (raw as Number).toDouble()
      else -> raw
    })
  }
  return record
}

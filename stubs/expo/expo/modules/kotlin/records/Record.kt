// Stand-in for the Expo modules API (expo.modules.kotlin): a class filled from a JS object, one
// key per @Field property.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")

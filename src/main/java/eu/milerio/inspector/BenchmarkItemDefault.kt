/*
 * Fallback item function that ignores its argument and always returns null.
 */
package eu.milerio.inspector

internal object BenchmarkItemDefault : (Any) -> Any? {
  override fun invoke(item: Any): Any? {
    return null
  }
}

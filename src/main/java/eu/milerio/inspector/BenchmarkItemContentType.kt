/*
 * Adapts an item-to-type function into an index lookup over the benchmark archives.
 */
package eu.milerio.inspector

internal class BenchmarkItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<BenchmarkArchive>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}

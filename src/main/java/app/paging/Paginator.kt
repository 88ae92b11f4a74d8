package app.paging

import i.a.h_2
import i.a.q_2

/**
 * Loads the page at [IntRange.first] of [pageRange] with [pageSupplier], then the following pages
 * up to that page's [Page.totalPages], and emits the data of all of them as one list.
 * */
fun <T> loadPaginated(
    pageRange: IntRange,
    pageSupplier: (pageNumber: Int) -> q_2<Page<T>>): q_2<List<T>> {

  // The first page is always requested, even when pageRange is empty.
  return flattenPages(pageSupplier(pageRange.first), pageRange, pageSupplier)
}

private fun <T> flattenPages(
    firstPage: q_2<Page<T>>,
    pageRange: IntRange,
    pageSupplier: (pageNumber: Int) -> q_2<Page<T>>): q_2<List<T>> {

  return firstPage
      .h { loadedFirstPage ->
        h_2.f(buildPageTasks(loadedFirstPage, pageRange, pageSupplier))
            .e { it.data }
            .m()
            .m { it.flatten() }
      }
}

private fun <T> buildPageTasks(
    firstPage: Page<T>,
    pageRange: IntRange,
    pageSupplier: (pageNumber: Int) -> q_2<Page<T>>): List<h_2<Page<T>>> {

  // The already loaded first page leads the list, and the rest are only requested up to
  // totalPages. For example, range 1..10 with totalPages 3 fetches pages 2 and 3.
  return listOf(h_2.e(firstPage)) + (
      pageRange
          .skipFirst()
          .clampRange(firstPage.totalPages)
          .map { pageNumber -> pageSupplier(pageNumber).v().i() })
}

private fun IntRange.skipFirst() = IntRange(first + 1, last)
/**
 * Yields an empty range when threshold is below first, so no further pages are fetched.
 */
private fun IntRange.clampRange(threshold: Int) = IntRange(first, last.coerceAtMost(threshold))

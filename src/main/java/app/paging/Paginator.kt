package app.paging

import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Loads the page at [IntRange.first] of [pageRange] with [pageSupplier], then the following pages
 * up to that page's [Page.totalPages], and emits the data of all of them as one list.
 * */
fun <T> loadPaginated(
    pageRange: IntRange,
    pageSupplier: (pageNumber: Int) -> Single<Page<T>>): Single<List<T>> {

  // The first page is always requested, even when pageRange is empty.
  return flattenPages(pageSupplier(pageRange.first), pageRange, pageSupplier)
}

private fun <T> flattenPages(
    firstPage: Single<Page<T>>,
    pageRange: IntRange,
    pageSupplier: (pageNumber: Int) -> Single<Page<T>>): Single<List<T>> {

  return firstPage
      .flatMap { loadedFirstPage ->
        Flowable.concat(buildPageTasks(loadedFirstPage, pageRange, pageSupplier))
            .map { it.data }
            .toList()
            .map { it.flatten() }
      }
}

private fun <T> buildPageTasks(
    firstPage: Page<T>,
    pageRange: IntRange,
    pageSupplier: (pageNumber: Int) -> Single<Page<T>>): List<Flowable<Page<T>>> {

  // The already loaded first page leads the list, and the rest are only requested up to
  // totalPages. For example, range 1..10 with totalPages 3 fetches pages 2 and 3.
  return listOf(Flowable.just(firstPage)) + (
      pageRange
          .skipFirst()
          .clampRange(firstPage.totalPages)
          .map { pageNumber -> pageSupplier(pageNumber).toFlowable() })
}

private fun IntRange.skipFirst() = IntRange(first + 1, last)
/**
 * Yields an empty range when threshold is below first, so no further pages are fetched.
 */
private fun IntRange.clampRange(threshold: Int) = IntRange(first, last.coerceAtMost(threshold))

/*
 * One loaded page, holding its page number, the total page count and that page's items.
 */
package app.paging

data class Page<T>(
    val pageNumber: Int,
    val totalPages: Int,
    val data: List<T>)

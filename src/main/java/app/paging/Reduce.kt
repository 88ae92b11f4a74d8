package app.paging

import io.reactivex.Observable

/**
 * Returns an observable containing successively continuous reduced results in time.
 *
 * This is similar to the reduce operator, but there will be an observable of results, instead of just the last value
 *
 * [predicate] tests the [REDUCE_TO], there is no point of emitting reduced values
 * before reaching certain threshold, like in case [REDUCE_TO] is a collection, where
 * certain minimal amount of elements is required.
 * This operator also performs another useful operation - resetting the [REDUCE_TO] value to
 * its initial state.
 *
 * So, summarising, after emitting value due to [predicate] returning true, [REDUCE_TO] will be
 * reset to its initial state and the whole cycle will start again.
 **/
fun <REDUCE_FROM, REDUCE_TO>
    Observable<REDUCE_FROM>.runningReduce(
    initialValueSupplier: () -> REDUCE_TO,
    reducer: (REDUCE_FROM, REDUCE_TO) -> REDUCE_TO,
    predicate: (REDUCE_TO) -> Boolean): Observable<REDUCE_TO> {

  // Created once per call, not per subscription, so every subscriber to the result shares and
  // resets this one value.
  var accumulatedValue: REDUCE_TO = initialValueSupplier()

  // The reducer takes the new item first and the running value second, and its result becomes the
  // new running value.
  val scan: Observable<REDUCE_TO> = this
    .map { newValue: REDUCE_FROM ->
      accumulatedValue
          .let { reducer(newValue, it) }
          .also { accumulatedValue = it }
    }

  // initialValueSupplier runs again on each reset, so it should return a fresh value every time.
  val filtered: Observable<REDUCE_TO> = scan
    .filter(predicate)
    .doOnNext { accumulatedValue = initialValueSupplier() }

  return filtered
}

/*
 * Combines a cloud source and a local store into one read per key, configured through a small
 * Kotlin builder DSL. buildRepository applies the caller's block to a RepositoryBuilder, whose
 * cloud and local blocks fill the two source builders. build then requires the cloud read, the
 * local read and the local write, while freshness defaults to true. get tries the cloud first,
 * stores fresh values before returning them, and otherwise answers from the first local emission.
 */
package repository

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Reads a value from the cloud and keeps it locally; the local copy answers when the cloud
 * fails or its value is not fresh.
 */
class Repository<K, V> internal constructor(
    private val cloudLatest: (K) -> Single<V>,
    private val isFresh: (V) -> Single<Boolean>,
    private val localLatest: (K) -> Flowable<V>,
    private val updateLocalData: (K, V) -> Completable
) {
    /**
     * Take a cloud value v. If isFresh gives true, updateLocalData(key, v) must complete before v
     * is emitted. If it gives false, v is dropped and the local value is read. Any error along
     * this chain, including a failed local write or a failed freshness check, is replaced by the
     * local read.
     */
    fun get(key: K): Single<V> =
        cloudLatest(key)
            .flatMap { value ->
                isFresh(value).flatMap { fresh ->
                    if (fresh) updateLocalData(key, value).andThen(Single.just(value))
                    else readLocal(key)
                }
            }
            .onErrorResumeNext { readLocal(key) }

    /**
     * Only the first emission is used. An empty local Flowable fails with NoSuchElementException,
     * and errors here are not caught again by get.
     */
    private fun readLocal(key: K): Single<V> = localLatest(key).firstOrError()
}

class CloudSourceBuilder<K, V> {
    internal var latest: ((K) -> Single<V>)? = null
    /**
     * By default every cloud value counts as fresh, so without an isFresh block each cloud value
     * is written locally.
     */
    internal var fresh: (V) -> Single<Boolean> = { Single.just(true) }

    fun cloudLatest(source: (K) -> Single<V>) {
        latest = source
    }

    fun isFresh(check: (V) -> Single<Boolean>) {
        fresh = check
    }
}

class LocalSourceBuilder<K, V> {
    internal var latest: ((K) -> Flowable<V>)? = null
    internal var update: ((K, V) -> Completable)? = null

    fun localLatest(source: (K) -> Flowable<V>) {
        latest = source
    }

    fun updateLocalData(update: (K, V) -> Completable) {
        this.update = update
    }
}

class RepositoryBuilder<K, V> {
    private val cloud = CloudSourceBuilder<K, V>()
    private val local = LocalSourceBuilder<K, V>()

    fun cloud(init: CloudSourceBuilder<K, V>.() -> Unit) = cloud.init()

    fun local(init: LocalSourceBuilder<K, V>.() -> Unit) = local.init()

    /**
     * A missing required lambda fails here, at build time, instead of on the first get.
     */
    internal fun build(): Repository<K, V> = Repository(
        cloud.latest ?: throw IllegalStateException("cloudLatest is not set"),
        cloud.fresh,
        local.latest ?: throw IllegalStateException("localLatest is not set"),
        local.update ?: throw IllegalStateException("updateLocalData is not set")
    )
}

fun <K, V> buildRepository(init: RepositoryBuilder<K, V>.() -> Unit): Repository<K, V> =
    RepositoryBuilder<K, V>().apply(init).build()

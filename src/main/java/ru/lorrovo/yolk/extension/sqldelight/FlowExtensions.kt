/*
 * Turns a SQLDelight query into a flow that re-emits the query whenever its results change or the
 * cache reports a successful fetch, dropping events while the cache entry has expired. Both
 * overloads share one listener-backed change stream.
 */
package ru.lorrovo.yolk.extension.sqldelight

import com.squareup.sqldelight.Query
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import ru.lorrovo.yolk.Cache
import ru.lorrovo.yolk.CacheEvent
import ru.lorrovo.yolk.LazyKeyCache

public fun <T : Any, K : Any> Query<out T>.asCachedFlow(
    cache: Cache<K, Unit>,
    keyFactory: suspend () -> K,
): Flow<Query<out T>> {
    // keyFactory runs again for every merged event, so the key checked for expiry can differ
    // between events.
    return merge(
        resultChangeEvents(),
        cache.events.filterIsInstance<CacheEvent.FetchSuccess>(),
    )
        .filter { !cache.hasExpired(keyFactory()) }
        .map { this }
}

public fun <T : Any, K : Any> Query<out T>.asCachedFlow(
    cache: LazyKeyCache<K, Unit>,
): Flow<Query<out T>> {
    return merge(
        resultChangeEvents(),
        cache.events.filterIsInstance<CacheEvent.FetchSuccess>(),
    )
        .filter { !cache.hasExpired() }
        .map { this }
}

private fun Query<*>.resultChangeEvents(): Flow<Unit> {
    return flow {
        // Conflated, so a burst of change notifications collapses into one pending tick and
        // trySend never waits.
        val channel = Channel<Unit>(Channel.CONFLATED)
        // Initial tick so that collectors receive the current result right away
        channel.trySend(Unit)
        val listener = object : Query.Listener {
            override fun queryResultsChanged() {
                channel.trySend(Unit)
            }
        }
        addListener(listener)
        try {
            for (event in channel) {
                emit(event)
            }
        } finally {
            // Runs when collection ends or is cancelled, so the query stops calling this listener.
            removeListener(listener)
        }
    }
}

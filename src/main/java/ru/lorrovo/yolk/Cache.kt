/*
 * Tracks when each key was last fetched successfully, announces fetches on a shared flow, and
 * judges expiry from those monotonic marks; LazyKeyCache resolves its key on each check.
 */
package ru.lorrovo.yolk

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

public sealed class CacheEvent {
    public object FetchSuccess : CacheEvent()
}

public class Cache<K : Any, V>(
    private val expireAfter: Duration,
    private val fetcher: suspend (K) -> V,
) {
    // Read by collectors while another coroutine fetches.
    private val fetchedAt = ConcurrentHashMap<K, TimeMark>()
    private val mutableEvents = MutableSharedFlow<CacheEvent>()
    public val events: Flow<CacheEvent> = mutableEvents

    public suspend fun fetch(key: K): V {
        // A throwing fetcher leaves no mark and sends no event, so the key stays expired.
        val value = fetcher(key)
        fetchedAt[key] = TimeSource.Monotonic.markNow()
        mutableEvents.emit(CacheEvent.FetchSuccess)
        return value
    }

    /**
     * Null mark or elapsed time at least expireAfter means expired; with zero duration nothing is
     * ever fresh.
     */
    public fun hasExpired(key: K): Boolean = fetchedAt[key]?.let { it.elapsedNow() < expireAfter } != true
}

// Works out its key each time it is asked.
public class LazyKeyCache<K : Any, V>(
    private val cache: Cache<K, V>,
    private val keyFactory: suspend () -> K,
) {
    public val events: Flow<CacheEvent> = cache.events

    public suspend fun hasExpired(): Boolean = cache.hasExpired(keyFactory())
}

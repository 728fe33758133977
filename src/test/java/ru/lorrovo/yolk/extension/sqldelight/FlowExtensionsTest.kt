/*
 * Checks that asCachedFlow emits on start, fetch and data change while the key is fresh, and emits
 * nothing while it is expired.
 */
package ru.lorrovo.yolk.extension.sqldelight

import com.squareup.sqldelight.Query
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.*
import ru.lorrovo.yolk.*
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes

// Stands for a caller's generated query; no rows are read.
class TestQuery : Query<Unit>(mutableListOf(), {}) {
    override fun execute() = error("no database")
}

class FlowExtensionsTest {
    private val query = TestQuery()

    @Test
    fun emitsOnFetchAndOnChange() = runBlocking {
        val cache = Cache<Long, Unit>(1.minutes) {}
        // Key 1 is fresh before collection starts.
        cache.fetch(1)
        var n = 0
        val flow = query.asCachedFlow(cache) { 1L }.take(3)
        // The current result, then one for the fetch, one for the change.
        assertEquals(3, withTimeoutOrNull(5000) {
            // The first element triggers a fetch, and every later one triggers a data change.
            flow.onEach { if (n++ == 0) cache.fetch(1) else query.notifyDataChanged() }.count()
        })
    }

    @Test
    fun expiredKeyEmitsNothing() = runBlocking {
        val failing = Cache<Long, Unit>(1.minutes) { error("offline") }
        assertFailsWith<IllegalStateException> { failing.fetch(1) }
        val zero = Cache<Long, Unit>(0.minutes) {}
        zero.fetch(1)
        // Both caches report key 1 expired: one has no mark, the other has zero lifetime.
        for (cache in listOf(failing, zero)) {
            val flow = query.asCachedFlow(LazyKeyCache(cache) { 1L })
            // Notifies repeatedly, yielding to the collector; cancelled afterwards so runBlocking
            // can finish.
            val changes = launch { while (true) { query.notifyDataChanged(); yield() } }
            assertNull(withTimeoutOrNull(100) { flow.first() })
            changes.cancel()
        }
    }
}

package com.obratec.helper

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Knows when the app's requests are answered: PPHttp runs each call on Schedulers.io(), here a
 * thread pool that counts its running tasks; a call has posted its result to the main looper
 * before its task ends.
 */
object NetIdle {
    private val running = AtomicInteger()
    private val pool = Executors.newCachedThreadPool()
    private val io = Schedulers.from { task ->
        running.incrementAndGet()
        pool.execute { try { task.run() } finally { running.decrementAndGet() } }
    }

    /** Before the first request: the counting io scheduler in place. */
    fun install() = RxJavaPlugins.setIoSchedulerHandler { io }

    /** Idles the main looper until no call runs and every answer (and the calls it starts) is handled. */
    fun settle() = TestEnv.waitFor { running.get() == 0 && TestEnv.idle().let { running.get() == 0 } }
}

/*
 * Supplies the calling thread's own ThreadLocalRandom whenever the RandomSource base asks for a
 * Random.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import rng.RandomSource

class ThreadLocalRandomSource : RandomSource() {
    override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }
}

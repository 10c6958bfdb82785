/*
 * Base for sources whose createRandom returns a java.util.Random.
 */
package rng

import java.util.Random

abstract class RandomSource {
    abstract fun createRandom(): Random
}

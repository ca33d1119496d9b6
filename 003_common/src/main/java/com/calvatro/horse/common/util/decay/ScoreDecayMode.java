/*
 * Lists two ways, SUM and MAX, to combine decayed scores.
 */
package com.calvatro.horse.common.util.decay;

public enum ScoreDecayMode {
    SUM,
    MAX
}

/*
 * Checks the gauss, exponential and linear decays of ScoreDecayUtil on a scale of 365 around the
 * origin 1095. Each one scores the chosen decay at exactly one scale past the offset and 1 within
 * the offset, and they differ in between and beyond. A function name the util does not know scores
 * 0.
 */
package com.calvatro.horse.common.util.decay;

import static com.calvatro.horse.common.util.decay.ScoreDecayUtil.DEFAULT_DECAY;
import static com.calvatro.horse.common.util.decay.ScoreDecayUtil.EXPONENTIAL_DECAY;
import static com.calvatro.horse.common.util.decay.ScoreDecayUtil.GAUSS_DECAY;
import static com.calvatro.horse.common.util.decay.ScoreDecayUtil.LINEAR_DECAY;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreDecayUtilTest {

    private final ScoreDecayUtil util = ScoreDecayUtil.getInstance();

    private double score(String function, double value, double offset, double decay) {
        // user scale 365 days around the origin 1095
        return util.evaluate(function, value, 365, 1095, offset, decay);
    }

    @Test
    public void oneScaleFromTheOriginScoresTheDecay() {
        // 1460 - 1095 = 365, one scale: every function gives the default decay
        assertEquals(DEFAULT_DECAY, util.evaluate(GAUSS_DECAY, 1460, 365, 1095), 1e-12);
        assertEquals(DEFAULT_DECAY, util.evaluate(EXPONENTIAL_DECAY, 1460, 365, 1095), 1e-12);
        assertEquals(DEFAULT_DECAY, util.evaluate(LINEAR_DECAY, 1460, 365, 1095), 1e-12);
        // below the origin by 495, less the offset 130, is again one scale: decay 0.2
        assertEquals(0.2, score(GAUSS_DECAY, 600, 130, 0.2), 1e-12);
        assertEquals(0.2, score(EXPONENTIAL_DECAY, 600, 130, 0.2), 1e-12);
        // Linear gets there through processScale: 365 / (1 - 0.2) = 456.25, and (456.25 - 365) /
        // 456.25 = 0.2.
        assertEquals(0.2, score(LINEAR_DECAY, 600, 130, 0.2), 1e-12);
    }

    @Test
    public void functionsFallAtTheirOwnRates() {
        // two scales (730): gauss 0.5^(2*2) = 0.0625, exponential 0.5^2 = 0.25,
        // linear (730 - 730) / 730 = 0 with 730 = 365 / (1 - 0.5)
        assertEquals(0.0625, score(GAUSS_DECAY, 1825, 0, 0.5), 1e-12);
        assertEquals(0.25, score(EXPONENTIAL_DECAY, 1825, 0, 0.5), 1e-12);
        // Linear reaches 0 at 730 from the origin, and Math.max keeps it at 0 further out.
        assertEquals(0.0, score(LINEAR_DECAY, 1825, 0, 0.5), 1e-12);
        // half a scale (182.5): gauss 0.5^0.25, exponential 0.5^0.5, linear (730 - 182.5) / 730 = 0.75
        assertEquals(0.8408964152537145, score(GAUSS_DECAY, 1277.5, 0, 0.5), 1e-12);
        assertEquals(0.7071067811865476, score(EXPONENTIAL_DECAY, 1277.5, 0, 0.5), 1e-12);
        assertEquals(0.75, score(LINEAR_DECAY, 1277.5, 0, 0.5), 1e-12);
    }

    @Test
    public void withinTheOffsetScoresOneAndUnknownFunctionsZero() {
        // 1195 lies exactly the offset of 100 above the origin and still scores 1; 995 lies the
        // same distance below.
        assertEquals(1.0, score(GAUSS_DECAY, 1195, 100, 0.5), 1e-12);
        assertEquals(1.0, score(EXPONENTIAL_DECAY, 995, 100, 0.5), 1e-12);
        // 1150 is 55 from the origin, inside the offset.
        assertEquals(1.0, score(LINEAR_DECAY, 1150, 100, 0.5), 1e-12);
        // An unknown name gives exactly 0.0, so this assertion allows no tolerance.
        assertEquals(0.0, score("StepDecay", 1460, 0, 0.5), 0.0);
    }
}

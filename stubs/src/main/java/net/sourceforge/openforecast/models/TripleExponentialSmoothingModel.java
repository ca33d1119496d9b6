// Stands in for OpenForecast's TripleExponentialSmoothingModel: additive Holt-Winters smoothing of
// a level (alpha), a trend (beta) and a season of the data set's periods per year (gamma). The
// first two seasons set the start: the level is the first season's mean, the trend the change of
// the mean per period, the seasonal terms the first season's deviations from its mean.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

import java.util.ArrayList;
import java.util.List;

public class TripleExponentialSmoothingModel extends SmoothingModel {

    private final double alpha;
    private final double beta;
    private final double gamma;
    private double level;
    private double trend;
    private double[] season;
    private int next;

    public TripleExponentialSmoothingModel(double alpha, double beta, double gamma) {
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
    }

    /** The model of alpha, beta and gamma in 0.1 .. 0.9 whose one-step forecasts err least (two seasons at least). */
    public static TripleExponentialSmoothingModel getBestFitModel(DataSet data) {
        List<TripleExponentialSmoothingModel> candidates = new ArrayList<>();
        for (double alpha : CONSTANTS) {
            for (double beta : CONSTANTS) {
                for (double gamma : CONSTANTS) {
                    candidates.add(new TripleExponentialSmoothingModel(alpha, beta, gamma));
                }
            }
        }
        return best(data, candidates);
    }

    @Override
    double smooth(double[] y, int periods) {
        if (periods < 1 || y.length < 2 * periods) {
            throw new IllegalArgumentException("triple smoothing needs two seasons of " + periods + " periods");
        }
        double first = 0;
        double second = 0;
        for (int i = 0; i < periods; i++) {
            first += y[i] / periods;
            second += y[periods + i] / periods;
        }
        level = first;
        trend = (second - first) / periods;
        season = new double[periods];
        for (int i = 0; i < periods; i++) {
            season[i] = y[i] - first;
        }
        double sse = 0;
        for (int t = periods; t < y.length; t++) {
            int s = t % periods;
            double error = y[t] - (level + trend + season[s]);
            sse += error * error;
            double previous = level;
            level = alpha * (y[t] - season[s]) + (1 - alpha) * (level + trend);
            trend = beta * (level - previous) + (1 - beta) * trend;
            season[s] = gamma * (y[t] - level) + (1 - gamma) * season[s];
        }
        next = y.length;
        return sse;
    }

    @Override
    double ahead(int steps) {
        return level + steps * trend + season[(next + steps - 1) % season.length];
    }
}

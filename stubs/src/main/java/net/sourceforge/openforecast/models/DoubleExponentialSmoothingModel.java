// Stands in for OpenForecast's DoubleExponentialSmoothingModel: Holt's linear smoothing, a level
// (constant alpha) and a trend (constant gamma); the forecast h periods on is level + h * trend.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

import java.util.ArrayList;
import java.util.List;

public class DoubleExponentialSmoothingModel extends SmoothingModel {

    private final double alpha;
    private final double gamma;
    private double level;
    private double trend;

    public DoubleExponentialSmoothingModel(double alpha, double gamma) {
        this.alpha = alpha;
        this.gamma = gamma;
    }

    /** The model of alpha and gamma in 0.1 .. 0.9 whose one-step forecasts of data err least (two points at least). */
    public static DoubleExponentialSmoothingModel getBestFitModel(DataSet data) {
        List<DoubleExponentialSmoothingModel> candidates = new ArrayList<>();
        for (double alpha : CONSTANTS) {
            for (double gamma : CONSTANTS) {
                candidates.add(new DoubleExponentialSmoothingModel(alpha, gamma));
            }
        }
        return best(data, candidates);
    }

    @Override
    double smooth(double[] y, int periods) {
        level = y[0];
        trend = y[1] - y[0];
        double sse = 0;
        for (int t = 1; t < y.length; t++) {
            double error = y[t] - (level + trend);
            sse += error * error;
            double previous = level;
            level = alpha * y[t] + (1 - alpha) * (level + trend);
            trend = gamma * (level - previous) + (1 - gamma) * trend;
        }
        return sse;
    }

    @Override
    double ahead(int steps) {
        return level + steps * trend;
    }
}

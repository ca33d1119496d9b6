// Stands in for OpenForecast's Observation: a DataPoint held in memory.
package net.sourceforge.openforecast;

import java.util.HashMap;
import java.util.Map;

public class Observation implements DataPoint {

    private double dependentValue;
    private final Map<String, Double> independentValues = new HashMap<>();

    public Observation(double dependentValue) {
        this.dependentValue = dependentValue;
    }

    @Override
    public double getDependentValue() {
        return dependentValue;
    }

    @Override
    public void setDependentValue(double value) {
        dependentValue = value;
    }

    /** Throws IllegalArgumentException for a name never set. */
    @Override
    public double getIndependentValue(String name) {
        Double value = independentValues.get(name);
        if (value == null) {
            throw new IllegalArgumentException("no independent value " + name);
        }
        return value;
    }

    @Override
    public void setIndependentValue(String name, double value) {
        independentValues.put(name, value);
    }
}

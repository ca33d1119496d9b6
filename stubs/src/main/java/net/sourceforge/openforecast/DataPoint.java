// Stands in for OpenForecast's DataPoint (net.sourceforge.openforecast, not served): one point of a
// series, a dependent value and named independent values (the time among them).
package net.sourceforge.openforecast;

public interface DataPoint {

    double getDependentValue();

    void setDependentValue(double value);

    double getIndependentValue(String name);

    void setIndependentValue(String name, double value);
}

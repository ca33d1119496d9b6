// Stands in for the maker's one-in-one-out function type (com.calvatro.util.lambda.FuncIO).
package com.calvatro.util.lambda;

public interface FuncIO<I, O> {

    O call(I input) throws RuntimeException;
}

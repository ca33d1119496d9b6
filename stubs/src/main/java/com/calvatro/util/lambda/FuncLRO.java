// Stands in for the maker's two-in-one-out function type (com.calvatro.util.lambda.FuncLRO).
package com.calvatro.util.lambda;

public interface FuncLRO<L, R, O> {

    O call(L lhs, R rhs) throws RuntimeException;
}

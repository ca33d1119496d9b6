// Stands in for the maker's function type that turns one input into a key and a value
// (com.calvatro.util.lambda.FuncIKV).
package com.calvatro.util.lambda;

import java.util.Map;

public interface FuncIKV<I, K, V> {

    Map.Entry<K, V> call(I input) throws RuntimeException;
}

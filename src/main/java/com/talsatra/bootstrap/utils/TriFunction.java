package com.talsatra.bootstrap.utils;

/**
 * A function of three arguments, the three-argument form of {@link java.util.function.BiFunction}.
 *
 * @param <A> the type of the first argument
 * @param <B> the type of the second argument
 * @param <C> the type of the third argument
 * @param <R> the type of the result
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

  R apply(A first, B second, C third);
}

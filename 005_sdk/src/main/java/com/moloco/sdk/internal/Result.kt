/*
 * Holds either a success value of type R or a failure value of type E.
 */
package com.moloco.sdk.internal

sealed class Result<R, E> {
    class Success<R, E>(val value: R) : Result<R, E>()
    class Failure<R, E>(val value: E) : Result<R, E>()
}

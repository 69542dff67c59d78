package com.gallaza.idenfyliveness

/** The outcome of a liveness operation. */
sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()
}

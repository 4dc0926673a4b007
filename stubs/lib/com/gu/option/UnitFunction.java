/*
 * Stand-in for com.gu:option (not served): the callback that Option.foreach hands its value to.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}

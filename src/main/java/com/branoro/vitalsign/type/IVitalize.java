/*
 * Generic accessor pair: Value(T) sets, Value() gets.
 */
package com.branoro.vitalsign.type;

public interface IVitalize<T> {

	public abstract void Value(T val);
    public abstract T Value();
    
}

/*
 * Single callback taking user data and a parameter, returning an int.
 */
package com.branoro.vitalsign.register;

public interface IRegProgress {
    int onRegProgressAccept(Object userData,Object param);
}

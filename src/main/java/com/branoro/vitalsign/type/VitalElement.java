/*
 * Fixes T to Object, so subclasses accept any Object and cast it themselves.
 */
package com.branoro.vitalsign.type;

public abstract class VitalElement implements IVitalize<Object>, IVitalDisplay {

}

/*
 * Declares an event queue type with no members; IEventDrawable.SetEvents takes it.
 */
package com.branoro.vitalsign.ui;

public class EventQueue {
}

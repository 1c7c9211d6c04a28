/*
 * Plain holder that groups an index, an EventQueue and an IEventDrawable.
 */
package com.branoro.vitalsign.ui;

    public class Triplet {
        public Integer idx;
        public EventQueue eventQueue;
        public IEventDrawable eventDrawer;

}

/*
 * Holds a limit type with upper and lower float bounds; the full constructor takes upper before
 * lower.
 */
package com.branoro.vitalsign.data;

public class LimitInfo {

    public int type = 0;
    public float upper = 0;
    public float lower = 0;

    public LimitInfo(){
        type = 0;
        upper = 0;
        lower = 0;
    }

    public LimitInfo(int _type, float _upper, float _lower){
        type = _type;
        upper = _upper;
        lower = _lower;
    }

}

/*
 * Ward name plus a rectangle given as x, y, width and height. The copy constructor leaves null and
 * zeros when its argument is null.
 */
package com.branoro.vitalsign.register;

public class Ward {
    public String Name;
    public int x;
    public int y;
    public int width;
    public int height;

    //constructor
    public Ward(){}

    public Ward(Ward ward){
        if(ward != null){
            this.Name = ward.Name;
            this.x = ward.x;
            this.y = ward.y;
            this.width = ward.width;
            this.height = ward.height;
        }
    }
}

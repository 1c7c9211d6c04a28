/*
 * Supplies a fixed color scheme through IRenderTheme. Status values 1, 2 and 3 pick warning, alert
 * and severe colors. Status 0 picks neutral grays, or for the one-hour background, dark greens
 * selected by type. Each int method has a Paint twin. The Paint versions return objects built once
 * in the constructor and shared across calls, so a caller that changes a returned Paint changes it
 * for every later caller.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Color;
import android.graphics.Paint;

public class StandardTheme implements IRenderTheme
{
    /**
     * _pntPanelNORMAL is created at its declaration and the other paints in the constructor; after
     * that the class only reads them.
     */
    private Paint _pntPanelNORMAL = new Paint();
    private Paint _pntPanelWARNING;
    private Paint _pntPanelALERT;
    private Paint _pntPanelSEVERE;

    private Paint _pntGridWARNING;
    private Paint _pntGridALERT;
    private Paint _pntGridSEVERE;
    private Paint _pntGridNORMAL;

    /**
     * Gray paints named by their equal RGB channel value. _pntGray10 serves GridPaint at st 0, and
     * the other three serve the st 0 backgrounds.
     */
    private Paint _pntGray10;
    private Paint _pntGray30;
    private Paint _pntGray60;
    private Paint _pntGray65;

    private Paint _pntWhite;
    private Paint _pntAqua;
    private Paint _pntPink;

    /**
     * Dark green paints that OneHourBackgndPaint returns at st 0 for type 1 and type 2.
     */
    private Paint _pntDarkGreen;
    private Paint _pntDarkGreen2;



    /**
     * Sets each paint's color once. The argb values here repeat those returned by the int methods,
     * so a shade edited in one place must also be edited in the other to keep, for example,
     * Backgnd and BackgndPaint in step.
     */
    public StandardTheme()
    {
        _pntPanelNORMAL.setColor(VPanelColor.crNORMAL);
        _pntPanelWARNING = new Paint();
        _pntPanelWARNING.setColor(VPanelColor.crWARNING);
        _pntPanelALERT = new Paint();
        _pntPanelALERT.setColor(VPanelColor.crALERT);
        _pntPanelSEVERE = new Paint();
        _pntPanelSEVERE.setColor(VPanelColor.crSEVERE);

        _pntGridWARNING = new Paint();
        _pntGridWARNING.setColor(VGridColor.crWARNING);
        _pntGridALERT = new Paint();
        _pntGridALERT.setColor(VGridColor.crALERT);
        _pntGridSEVERE = new Paint();
        _pntGridSEVERE.setColor(VGridColor.crSEVERE);
        _pntGridNORMAL = new Paint();
        _pntGridNORMAL.setColor(VGridColor.crNORMAL);

        _pntGray10 = new Paint();
        _pntGray10.setColor(Color.argb(0xFF, 10, 10, 10));
        _pntGray30 = new Paint();
        _pntGray30.setColor(Color.argb(0xFF, 30, 30, 30));
        _pntGray60 = new Paint();
        _pntGray60.setColor(Color.argb(0xFF, 60, 60, 60));
        _pntGray65= new Paint();
        _pntGray65.setColor(Color.argb(0xFF, 65, 65, 65));

        _pntWhite = new Paint();
        _pntWhite.setColor(Color.WHITE);

        _pntAqua = new Paint();
        _pntAqua.setColor(VColor.Aqua);

        _pntPink = new Paint();
        _pntPink.setColor(VColor.Pink);

        _pntDarkGreen = new Paint();
        _pntDarkGreen.setColor(Color.argb(0xFF, 0x34, 0x45, 0x34));
        _pntDarkGreen2 = new Paint();
        _pntDarkGreen2.setColor(Color.argb(0xFF, 0x39, 0x4A, 0x39));
    }

    // st: 0 normal, 1 warning, 2 alert, 3 severe
    @Override
    public int Grid(int type, int st)
    {
        // At st 0 the color equals the one _pntGray10 holds, so Grid and GridPaint agree there.
        switch(st)
        {
            case 0:
                return Color.argb(0xFF, 10, 10, 10);
            case 1:
                return VGridColor.crWARNING;
            case 2:
                return VGridColor.crALERT;
            case 3:
                return VGridColor.crSEVERE;
        }
        return VPanelColor.crNORMAL;
    }

    @Override
    public int Backgnd(int type, int st)
    {
        switch(st)
        {
            case 0:
            {

                if (type == 1)
                    return Color.argb(0xFF, 60, 60, 60);
                else if (type == 2)
                    return Color.argb(0xFF, 65, 65, 65);
                else
                    return Color.argb(0xFF, 30, 30, 30);
            }
            case 1:
                return VPanelColor.crWARNING;
            case 2:
                return VPanelColor.crALERT;
            case 3:
                return VPanelColor.crSEVERE;
        }
        return VPanelColor.crNORMAL;
    }

    @Override
    public int OneHourBackgnd(int type, int st)
    {
        switch(st)
        {
            case 0:
            {

                if (type == 1)
                    return Color.argb(0xFF, 0x34, 0x45, 0x34);
                else if (type == 2)
                    return Color.argb(0xFF, 0x39, 0x4A, 0x39);
                else
                    return Color.argb(0xFF, 30, 30, 30);
            }
            case 1:
                return VPanelColor.crWARNING;
            case 2:
                return VPanelColor.crALERT;
            case 3:
                return VPanelColor.crSEVERE;
        }
        return VPanelColor.crNORMAL;
    }

    @Override
    public int Line(int st)
    {
        switch(st)
        {
            case 0:
                return VColor.White;
            case 1:
                return VColor.White;
            case 2:
                return VColor.Aqua;
            case 3:
                return VColor.Pink;
        }
        return VPanelColor.crNORMAL;
    }

    @Override
    public Paint GridPaint(int type, int st)
    {
        switch(st)
        {
            case 0:
                return _pntGray10;
            case 1:
                return _pntGridWARNING;
            case 2:
                return _pntGridALERT;
            case 3:
                return _pntGridSEVERE;
        }
        return _pntGridNORMAL;
    }

    @Override
    public Paint BackgndPaint(int type, int st)
    {
        switch(st)
        {
            case 0: {

                if (type == 1)
                    return _pntGray60;
                else if (type == 2)
                    return _pntGray65;
                else
                    return _pntGray30;
            }
            case 1:
                return _pntPanelWARNING;
            case 2:
                return _pntPanelALERT;
            case 3:
                return _pntPanelSEVERE;
        }
        return _pntPanelNORMAL;
    }

    @Override
    public Paint OneHourBackgndPaint(int type, int st)
    {
        switch(st)
        {
            case 0: {

                if (type == 1)
                    return _pntDarkGreen;
                else if (type == 2)
                    return _pntDarkGreen2;
                else
                    return _pntGray30;
            }
            case 1:
                return _pntPanelWARNING;
            case 2:
                return _pntPanelALERT;
            case 3:
                return _pntPanelSEVERE;
        }
        return _pntPanelNORMAL;
    }



    @Override
    public Paint LinePaint(int st)
    {
        switch(st)
        {
            case 0:
                return _pntWhite;
            case 1:
                return _pntWhite;
            case 2:
                return _pntAqua;
            case 3:
                return _pntPink;
        }
        return _pntPanelNORMAL;
    }
}

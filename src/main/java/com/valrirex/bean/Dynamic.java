/*
 * Plain holder for one animated element: a resource id, a side flag, four paddings, and optional
 * png, gif and mp3 names. Nothing here reads JSON. The six-argument constructor sets the resource,
 * side and paddings, and the three names are set only through their setters.
 */
package com.valrirex.bean;

public class Dynamic {
    private String pngName;
    private String gifName;
    private int padTop;
    private int padBottom;
    private int padLeft;
    private int padRight;
    private String mp3Name;
    private boolean isRight;
    private int resId;

    public String getPngName() {
        return pngName;
    }

    public void setPngName(String pngName) {
        this.pngName = pngName;
    }

    public String getGifName() {
        return gifName;
    }

    public void setGifName(String gifName) {
        this.gifName = gifName;
    }

    public String getMp3Name() {
        return mp3Name;
    }

    public void setMp3Name(String mp3Name) {
        this.mp3Name = mp3Name;
    }

    /**
     * The getter is isRight() and the setter is setRight(), following the JavaBeans naming for
     * boolean properties.
     */
    public boolean isRight() {
        return isRight;
    }

    public void setRight(boolean isRight) {
        this.isRight = isRight;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getPadTop() {
        return padTop;
    }

    public void setPadTop(int padTop) {
        this.padTop = padTop;
    }

    public int getPadLeft() {
        return padLeft;
    }

    public void setPadLeft(int padLeft) {
        this.padLeft = padLeft;
    }

    public int getPadBottom() {
        return padBottom;
    }

    public void setPadBottom(int padBottom) {
        this.padBottom = padBottom;
    }

    public int getPadRight() {
        return padRight;
    }

    public void setPadRight(int padRight) {
        this.padRight = padRight;
    }

    public Dynamic() {

    }

    /**
     * The padding arguments come in the order top, left, bottom, right, which is not the field
     * order. For example, new Dynamic(id, true, 1, 2, 3, 4) gives padTop 1, padLeft 2, padBottom 3
     * and padRight 4.
     */
    public Dynamic(int _resId, boolean _isRight, int _padTop, int _padLeft,
            int _padBottom, int _padRight) {
        resId = _resId;
        isRight = _isRight;
        padTop = _padTop;
        padLeft = _padLeft;
        padBottom = _padBottom;
        padRight = _padRight;
    }
}

package com.bravetor.kiden.bean;

/**
 * The friends map's filter, one for the whole process: newInstance() always returns the same
 * object. Sex 0 woman, 1 man, 2 all; time 1..4 (0: none chosen); ages 18..40; leftX/rightX are
 * the age slider's thumb positions in pixels (rightX 0: unset).
 */
public class FilterBean {
    private static final FilterBean INSTANCE = new FilterBean();
    private float leftX = 50f, rightX;
    private int sex = 2, time, lowAge = 18, upAge = 40;
    private boolean hasCar;

    public static FilterBean newInstance() { return INSTANCE; }

    public float getLeftX() { return leftX; }
    public void setLeftX(float leftX) { this.leftX = leftX; }
    public float getRightX() { return rightX; }
    public void setRightX(float rightX) { this.rightX = rightX; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public int getLowAge() { return lowAge; }
    public void setLowAge(int lowAge) { this.lowAge = lowAge; }
    public int getUpAge() { return upAge; }
    public void setUpAge(int upAge) { this.upAge = upAge; }
    public boolean isHasCar() { return hasCar; }
    public void setHasCar(boolean hasCar) { this.hasCar = hasCar; }
}

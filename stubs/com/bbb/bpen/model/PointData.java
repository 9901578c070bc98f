// Stand-in for the BBB pen SDK (not available here): one point that the pen reports.
package com.bbb.bpen.model;

public class PointData {

    private final float x;
    private final float y;
    private final boolean strokeStart;
    private final boolean isLast;
    private final int paperType;
    private final int pageId;
    private final float lineWidth;

    public PointData(float x, float y, boolean strokeStart, boolean isLast, int paperType, int pageId, float lineWidth) {
        this.x = x;
        this.y = y;
        this.strokeStart = strokeStart;
        this.isLast = isLast;
        this.paperType = paperType;
        this.pageId = pageId;
        this.lineWidth = lineWidth;
    }

    public float get_x() {
        return x;
    }

    public float get_y() {
        return y;
    }

    public boolean isStroke_start() {
        return strokeStart;
    }

    public boolean isIs_last() {
        return isLast;
    }

    public int getPaper_type() {
        return paperType;
    }

    public int getPage_id() {
        return pageId;
    }

    public float getlinewidth() {
        return lineWidth;
    }
}

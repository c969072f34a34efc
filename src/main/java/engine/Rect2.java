/*
 * Integer rectangle that stores both its size and its far edges; the constructors, set and
 * setBounds keep left + width equal to right and top + height equal to bottom. The static tests
 * treat edges as inclusive, so rectangles that only share an edge count as overlapping.
 */
package engine;

public final class Rect2 {
    public int left = 0, top = 0;//矩形左上角坐标
    public int width = 0, height = 0;//宽高
    public int right = 0, bottom = 0;//矩形右下角坐标

    public Rect2() {
    }

    public Rect2(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.right = left + width;
        this.bottom = top + height;
    }

    /**
     * Same test as overlaps but on raw coordinates; e.g. (0,0,10,10) and (10,0,5,5) share the edge
     * x = 10 and return true.
     */
    public static boolean intersects(int x0, int y0, int width0, int height0, int x1, int y1, int width1, int height1) {
        int iLeft = Math.max(x0, x1);
        int iTop = Math.max(y0, y1);
        int iRight = Math.min(x0 + width0, x1 + width1);
        int iBottom = Math.min(y0 + height0, y1 + height1);
        return iLeft <= iRight && iTop <= iBottom;
    }

    /**
     * Points on the right or bottom edge count as inside.
     */
    public static boolean contains(int x, int y, Rect2 r) {
        return x >= r.left && x <= r.right && y >= r.top && y <= r.bottom;
    }

    public static boolean overlaps(Rect2 a, Rect2 b) {
        int iLeft = Math.max(a.left, b.left);
        int iTop = Math.max(a.top, b.top);
        int iRight = Math.min(a.right, b.right);
        int iBottom = Math.min(a.bottom, b.bottom);
        return (iLeft <= iRight && iTop <= iBottom);
    }

    public final void set(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.right = this.left + width;
        this.bottom = this.top + height;
    }

    /**
     * Takes edges rather than size and derives width and height from them.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = right - left;
        this.height = bottom - top;
    }

    /**
     * Builds a new rectangle from left, top and size, so right and bottom are recomputed.
     */
    @Override
    public final Object clone() {
        return new Rect2(this.left, this.top, this.width, this.height);
    }
}

package unnamed;

/**
 * The visible part of the world: its top-left corner in world pixels, the view size, the world
 * bounds it stays inside, and a screen-shake offset added when converting to screen space.
 */
public final class Camera
{
    public int cameraX;
    public int cameraY;
    public int width;
    public int height;
    public int limitLeft;
    public int limitTop;
    public int limitWidth;
    public int limitHeight;
    /** Largest camera position inside the bounds. */
    public int maxX;
    public int maxY;
    public int offsetX;
    public int offsetY;
    public Renderer renderer;

    public final void setBounds(int x, int y, int w, int h)
    {
        limitLeft = x;
        limitTop = y;
        limitWidth = w;
        limitHeight = h;
        maxX = x + w - width;
        maxY = y + h - height;
    }

    /** Moves the view and keeps it inside the bounds. */
    public final void moveTo(int x, int y)
    {
        cameraX = Math.max(limitLeft, Math.min(x, maxX));
        cameraY = Math.max(limitTop, Math.min(y, maxY));
    }

    /**
     * Moves the view by dx, dy and clamps it to an area w by h from the bounds' corner; a zero step
     * re-clamps after the position was written directly.
     */
    public final void panCamera(int dx, int dy, int w, int h)
    {
        cameraX = Math.max(limitLeft, Math.min(cameraX + dx, limitLeft + w - width));
        cameraY = Math.max(limitTop, Math.min(cameraY + dy, limitTop + h - height));
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public final int toScreenX(int x)
    {
        return x - cameraX + offsetX;
    }

    public final int toScreenY(int y)
    {
        return y - cameraY + offsetY;
    }

    /** Culls a w by h frame drawn at x, y; rotations and flips can put it up to its size away. */
    public final boolean isVisible(int x, int y, int w, int h, int transform)
    {
        int size = Math.max(w, h);
        return GameUtil.intersects(x - size, y - size, x + size + size, y + size + size, cameraX, cameraY, cameraX + width, cameraY + height);
    }
}

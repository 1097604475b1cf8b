/*
 * Draws images onto a Graphics and its Nokia DirectGraphics wrapper, either whole with a transform
 * or as a clipped sub-region. setGraphics must run first so that both surfaces exist. camera must
 * be set before the world-space methods, which cull against its rectangle and convert to screen
 * coordinates. Sub-region drawing maps the region's origin and size through a matrix table and
 * clips to the region's on-screen rectangle. It then draws the whole transformed image, offset so
 * the region lands there, and restores the previous clip. The scratch fields hold the intermediate
 * values of one call.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public Camera camera;
    /**
     * Each row is a 2x3 matrix indexed by transform; only entries 0, 1, 3 and 4 are read, so the
     * third column never contributes.
     */
    private int[][] transforms =
    {
        {1, 0, 0, 0, 1, 0}, {1, 0, 0, 0, -1, 0}, {-1, 0, 0, 0, 1, 0}, {-1, 0, 0, 0, -1, 0},
        {0, 1, 0, 1, 0, 0}, {0, -1, 0, 1, 0, 0}, {0, 1, 0, -1, 0, 0}, {0, -1, 0, -1, 0, 0}
    };
    private int imageWidth;
    private int imageHeight;
    private int transformedX;
    private int transformedY;
    private int anchorX;
    private int anchorY;
    private int extentX;
    private int extentY;
    private int offsetX;
    private int offsetY;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    public final void setGraphics(Graphics graphics)
    {
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(this.graphics);
    }

    /**
     * originX and originY locate the region in the image, and anchorX and anchorY act as its width
     * and height, because drawTransformedClipped uses them as the clip size. For mirrored or
     * rotated cases x and y are shifted back by the region's on-screen extent, so the given point
     * stays at the region's source top-left corner after the transform. A transform outside 0 to 7
     * draws nothing.
     */
    public final void drawTransformed(Image image, int originX, int originY, int anchorX, int anchorY, int transform, int x, int y)
    {
        switch(transform)
        {
        case 0:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x, y, 20);
            return;

        case 1:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x, y - anchorY, 20);
            return;

        case 2:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x - anchorX, y, 20);
            return;

        case 3:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x - anchorX, y - anchorY, 20);
            return;

        case 4:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x, y, 20);
            break;

        case 5:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x - anchorY, y, 20);
            return;

        case 6:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x, y - anchorX, 20);
            return;

        case 7:
            drawTransformedClipped(image, originX, originY, anchorX, anchorY, transform, x - anchorY, y - anchorX, 20);
            return;
        }
    }

    public final void drawAligned(Image image, int x, int y, int transform, int position)
    {
        boolean visible = false;

        if(transform < 4)
        {
            // Untransformed and mirrored images keep their width and height for the world-space
            // visibility test.
            visible = GameUtil.intersects(x, y, x + image.getWidth(), y + image.getHeight(), camera.cameraX, camera.cameraY, camera.cameraX + camera.width, camera.cameraY + camera.height);
        }
        else
        {
            // For transform 5 with position 10 the box reaches left of x by the image height and
            // is centred on y by half the width. Other swapped transforms use a box starting at x,
            // y with width and height exchanged.
            if(transform == 5 && position == 10)
            {
                visible = GameUtil.intersects(x - image.getHeight(), y - (image.getWidth() >> 1), x, y + (image.getWidth() >> 1), camera.cameraX, camera.cameraY, camera.cameraX + camera.width, camera.cameraY + camera.height);
            }
            else
            {
                visible = GameUtil.intersects(x, y, x + image.getHeight(), y + image.getWidth(), camera.cameraX, camera.cameraY, camera.cameraX + camera.width, camera.cameraY + camera.height);
            }
        }

        if(visible)
        {
            drawRotated(image, camera.toScreenX(x), camera.toScreenY(y), transform, position);
        }
    }

    public final void drawTransformedInViewport(Image image, int originX, int originY, int anchorX, int anchorY, int transform, int x, int y)
    {
        drawTransformed(image, originX, originY, anchorX, anchorY, transform, camera.toScreenX(x), camera.toScreenY(y));
    }

    public final void drawRotated(Image image, int x, int y, int transform, int position)
    {
        if(transform == 0)
        {
            // Transform 0 goes through plain Graphics; the others pass a manipulation value chosen
            // by the switch to DirectGraphics.
            graphics.drawImage(image, x, y, position);
        }
        else
        {
            int direction = 0;

            switch(transform)
            {

            case 0:
                direction = 0;
                break;

            case 1:
                direction = 16384;
                break;

            case 2:
                direction = 8192;
                break;

            case 3:
                direction = 180;
                break;

            case 4:
                direction = 8462;
                break;

            case 5:
                direction = 270;
                break;

            case 6:
                direction = 90;
                break;

            case 7:
                direction = 8282;
                break;
            }

            directGraphics.drawImage(image, x, y, position, direction);
        }
    }

    private void drawTransformedClipped(Image image, int originX, int originY, int anchorX, int anchorY, int transform, int x, int y, int position)
    {
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        // Example, transform 2 on a 64-wide image with region origin 8 and width 16: transformedX
        // is -8, anchorX is -16 and extentX is -64.
        transformedX = originX * transforms[transform][0] + originY * transforms[transform][1];
        transformedY = originX * transforms[transform][3] + originY * transforms[transform][4];
        this.anchorX = anchorX * transforms[transform][0] + anchorY * transforms[transform][1];
        this.anchorY = anchorX * transforms[transform][3] + anchorY * transforms[transform][4];
        extentX = imageWidth * transforms[transform][0] + imageHeight * transforms[transform][1];
        extentY = imageWidth * transforms[transform][3] + imageHeight * transforms[transform][4];
        offsetX = transformedX;
        offsetY = transformedY;

        if(this.anchorX < 0)
        {
            // Continuing the example, offsetX is -16 - 8 + 64 = 40. The mirrored region covers
            // columns 40 to 56 of the flipped image, so drawing at x - 40 puts it at x.
            offsetX = this.anchorX + transformedX - extentX;
        }

        if(this.anchorY < 0)
        {
            offsetY = this.anchorY + transformedY - extentY;
        }

        // The absolute values become the clip width and height.
        this.anchorX = this.anchorX >= 0 ? this.anchorX : - this.anchorX;
        this.anchorY = this.anchorY >= 0 ? this.anchorY : - this.anchorY;

        // Saving the clip lets clipRect narrow it for this draw only; without the restore, later
        // draws would stay clipped to this region.
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, this.anchorX, this.anchorY);
        drawRotated(image, x - offsetX, y - offsetY, transform, position);
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
}

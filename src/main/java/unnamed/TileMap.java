/*
 * Holds an animation's frame data and draws the current frame relative to an origin, facing either
 * way. Each frame holds two boxes at entries 0 and 1, as left, top, right and bottom offsets,
 * followed by draw entries. updateFirst and updateSecond turn the boxes into world bounds, and
 * drawEntries draws the parts through the camera. All three read frames[index], so index and
 * origin must be set first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

 public class TileMap
{

public Image[] images;
public short[][] cells;
public short[][][] frames;
public int originX;
public int originY;
public int index;
public int startIndex = 0;
public boolean enabled;
public boolean mirrored;
public boolean hasFirst;
public boolean hasSecond;
public boolean secondVisible;
public int firstLeft;
public int firstTop;
public int firstRight;
public int firstBottom;
public int secondLeft;
public int secondTop;
public int secondRight;
public int secondBottom;

public final void setOrigin(final int x, final int y)
{
originX = x;
originY = y;
}

public final void drawEntries(final Camera camera)
{
for (int i = 2; i < frames[index].length; i++)
{
  //entry = {cell_id, direction, posX, posY};
  final short cell = frames[index][i][0];
  final short direction = frames[index][i][1];
  final short offsetX = frames[index][i][2];
  final int drawY =originY + frames[index][i][3];

final short srcImgIndex;
final short sx;
final short sy;
final short sw;
final short sh;
  // A five-value cell names its source image first; a four-value cell uses image 0.
  if (cells[cell].length == 5)
  {srcImgIndex= cells[cell][0];
  sx = cells[cell][1];
  sy = cells[cell][2];
  sw = cells[cell][3];
  sh = cells[cell][4];}
  else
  {srcImgIndex = 0;
    sx = cells[cell][0];
    sy = cells[cell][1];
    sw = cells[cell][2];
    sh = cells[cell][3];}

  // With mirrored set, offsets and transforms are used as stored. Otherwise x offsets are
  // reflected about originX, and the transform has its value-2 bit flipped below 4 and its value-1
  // bit flipped from 4 up.
  if (mirrored)
  {
    if (camera.isVisible(originX + offsetX, drawY, sw, sh, direction))
    {
      camera.renderer.drawTransformed(images[srcImgIndex], sx, sy, sw, sh, direction, camera.toScreenX(originX + offsetX), camera.toScreenY(drawY));
    }
  }
  else if (direction < 4)
  {
    if (camera.isVisible(originX - offsetX, drawY, sw, sh, direction ^ 2))
      camera.renderer.drawTransformed(images[srcImgIndex], sx, sy, sw, sh, direction ^ 2, camera.toScreenX(originX - offsetX), camera.toScreenY(drawY));
  }
  else
  {
    if (camera.isVisible(originX - offsetX, drawY, sw, sh, direction ^ 1))
      camera.renderer.drawTransformed(images[srcImgIndex], sx, sy, sw, sh, direction ^ 1, camera.toScreenX(originX - offsetX), camera.toScreenY(drawY));
  }

}
}

public final void updateFirst()
{
if (index > -1 && ! (frames[index][0][0] == 0 && frames[index][0][1] == 0 && frames[index][0][2] ==0 && frames[index][0][3] == 0))
{

  // Without mirroring, the box's x edges are reflected and swapped so left stays below right. Box
  // {-5, -20, 10, 0} at origin 100 gives 95 to 110 when mirrored and 90 to 105 otherwise.
  if (mirrored) {
    firstLeft = originX + frames[index][0][0];
    firstRight = originX + frames[index][0][2];
  }
  else
  {
    firstLeft = originX - frames[index][0][2];
    firstRight = originX - frames[index][0][0];
  }

  firstTop = frames[index][0][1] + originY;
  firstBottom = frames[index][0][3] + originY;
  hasFirst = true;
}
else hasFirst = false;
// An all-zero box or an index of -1 counts as no box and zeroes the bounds.
if (!hasFirst){ firstLeft = 0; firstRight = 0; firstBottom = 0; firstTop = 0;}


}


public final void updateSecond()
{
if (index > -1)
{
  if (!(frames[index][1][0] == 0 && frames[index][1][1] == 0 && frames[index][1][2]  ==0 && frames[index][1][3] == 0)) {
    secondVisible = true;
    if (mirrored)
    { secondLeft = originX + frames[index][1][0];
      secondRight = originX + frames[index][1][2];}
    else
    {
      secondLeft = originX - frames[index][1][2];
      secondRight = originX - frames[index][1][0];
    }
    secondTop = frames[index][1][1] + originY;
    secondBottom = frames[index][1][3] + originY;
    // Returning early leaves hasSecond as it was. An all-zero box clears secondVisible and
    // hasSecond but keeps the previous bounds.
    return;
  }
  else  secondVisible = false;
}
hasSecond = false;
}

}

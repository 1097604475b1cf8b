/*
 * Runs the walkable city map. init loads a floor's tile grid, tile sheets, cover sprites and NPCs;
 * handleInput, update and paint then run each frame, and release frees everything again. The
 * player is the last element of npcs. handleInput steps it by verticalStep or horizontalStep
 * unless moveNpc finds an NPC box in the way; a hit leaves that NPC's kind in game.rank and sets
 * collided, which drives prompts, the hint icon and state changes. paint keeps the tile layer in a
 * wrapping off-screen buffer, redrawing only the tiles that camera movement exposes, then draws
 * NPCs and sprites in the order sortObjects leaves them. The browsing flag switches to a browse mode
 * in which the keys pan the camera and the battle map is drawn instead.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.KeyState;
import unnamed.ObjectList;
import unnamed.TileMap;

/**
 * Owns every per-floor map resource; npcs, collided and browsing are package-visible, so other
 * classes in main can read or set them directly.
 */
public final class CityMap {
	/**
	 * Shared controller: floor, chapter, level and stage choose what is loaded, canvas holds the
	 * camera, and script, battle and cursor receive the results of movement and
	 * collisions.
	 */
	private GameState game;
	// 移動格子縱向(第一格頂點到第二格頂點距離
	private byte verticalStep = 10;
	// 移動格子橫向
	private byte horizontalStep = 12;
	// 村莊地圖資料
	private byte[] tileData;
	/**
	 * One collision type per map cell, row-major, read only through tileAt; tileData above holds
	 * two bytes per cell, a base tile then a cover tile, each with flip flags in its top two bits
	 * and a sheet index in its low six.
	 */
	private byte[] tileTypes;
	// 尺寸大小
	private int mapWidth;
	/**
	 * Map size in tiles as read from the .bin header; it is shifted by tileShift wherever pixel
	 * bounds are needed.
	 */
	private int mapHeight;
	// 格子的長寬
	private byte tileWidth;
	/**
	 * Both are fixed at 32 by init, matching tileShift 5 and the literal >> 5 and << 5 used
	 * throughout moveSprite.
	 */
	private byte tileHeight;
	// 格子大小 (左移位元數
	private byte tileShift;
	// 地形圖
	private Image mapImage;
	// 地形圖列數
	private byte mapCols;
	// 地形覆蓋圖
	private Image mapCoverImage;
	// 地形覆蓋圖列數
	private byte coverCols;
	// 是否需要重繪整個緩衝圖
	private boolean needsRedraw;
	// 雙重緩衝圖
	private Image bufferImage;
	// 雙重緩衝圖繪圖工具
	private Graphics bufferGraphics;
	// 雙重緩衝圖寬度
	private int bufferWidth;
	// 雙重緩衝圖高度
	private int bufferHeight;
	// 區塊左上格x
	private int viewX0;
	// 區塊左上格y
	private int viewY0;
	// 區塊右下格x
	private int viewX1;
	// 區塊右下格y
	private int viewY1;
	// 區塊寬度
	private int viewWidth;
	// 區塊高度
	private int viewHeight;
	// 畫面夾x
	private int clampX;
	// 畫面夾y
	private int clampY;
	// 物件陣列
	private ObjectList objectList;
	// 地形覆蓋物件
	private TileMap[] sprites;
	// 地形覆蓋圖
	private Image[][] spriteImages;
	// 地形覆蓋動態
	private short[][][] spriteData;
	// 地形覆蓋影格
	private short[][][][] spriteFrames;
	// 地圖覆蓋相關資源
	private byte[][] spriteTypes;
	// 地形覆蓋圖編號
	private byte coverImageTypes[];
	// 地形覆蓋物所用的圖組
	private byte coverImageList[];
	// 地形覆蓋動態/影格
	private byte coverSpriteList[];
	// 地形覆蓋物位置
	private short[][] coverSpritePosition;
	// NPC
	Entity[] npcs;
	// NPC圖
	private Image[][] npcImages;
	// NPC動態
	private short[][][] npcData;
	// NPC影格
	private short[][][][] npcFrames;
	// NPC種類
	private byte[] npcTypes;
	// NPC所用的種類索引
	private byte npcList[];
	// NPC位置
	private short[][] npcPositions;
	// NPC動畫資料
	private byte[][][][] npcAnimTable = new byte[][][][] {
			{ {}, { { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 3 }, { 3 }, { 3 }, { 3 }, { 3 }, { 3 }, { 3 } },
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } },
					{ { 4 } }, {}, {}, { { 5 }, { 5 }, { 6 }, { 6 }, { 7 }, { 7 }, { 8 }, { 8 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } },
					{ { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 3 }, { 3 }, { 3 }, { 3 }, { 3 } }, { { 6 } }, {}, {},
					{ { 2 }, { 2 }, { 4 }, { 4 }, { 2 }, { 2 }, { 5 }, { 5 } } },
			{ {}, { { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 3 }, { 3 }, { 3 }, { 3 }, { 3 } },
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } }, { { 4 } } },
			{ {}, {}, { { 0 }, { 1 } } },
			{ {}, {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } }, {}, {}, {},
					{ { 2 }, { 2 }, { 3 }, { 3 }, { 2 }, { 2 }, { 4 }, { 4 } },
					{ { 5 }, { 5 }, { 5 }, { 6 }, { 7 }, { 8 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } },
					{ { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 3 }, { 3 }, { 3 }, { 3 }, { 3 } } },
			{ {}, {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } }, {}, {}, {},
					{ { 0 }, { 0 }, { 2 }, { 2 }, { 0 }, { 0 }, { 3 }, { 3 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, {}, { { 0 }, { 1 }, { 2 }, { 3 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2 }, { 2 }, { 2 }, { 1 }, { 1 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2 }, { 2 }, { 2 }, { 1 }, { 1 } } },
			{ {}, {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } } },
			{ {}, {}, { { 0 }, { 1 }, { 2 }, { 3 } } },
			{ { { 0 }, { 0 }, { 1 }, { 1 }, { 2 }, { 2 }, { 3 }, { 3 } } },
			{ { { 3 }, { 3 }, { 3 }, { 3 }, { 3 }, { 4 }, { 5 }, { 5 }, { 5 }, { 5 } },
					{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 2 }, { 2 }, { 2 }, { 2 } },
					{ { 6 }, { 6 }, { 6 }, { 6 }, { 6 }, { 7 }, { 8 }, { 8 }, { 8 }, { 8 } }, {},
					{ { 15 }, { 16 }, { 17 }, { 18 }, { 19 }, { 20 } },
					{ { 9 }, { 10 }, { 11 }, { 12 }, { 13 }, { 14 } },
					{ { 21 }, { 22 }, { 23 }, { 24 }, { 25 }, { 26 } } },
			{ { { 0 } } },
			{ { { 0 } } },
			{ { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12 },
					{ 13 }, { 14 }, { 15 }, { 16 }, { 17 }, { 18 }, { 19 } } },
			{ { { 0 }, { 1 } }, { { 2 }, { 3 } }, { { 4 }, { 5 } } },
			{ { { 0 }, { 0 }, { 1 }, { 1 }, { 2 }, { 2 }, { 3 }, { 3 }, { 4 }, { 4 }, { 5 }, { 5 } } } };
	// NPC狀態參數
	private byte[][] npcMoveTable = new byte[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 },
			{ 4, 0, 0 }, { 5, 0, 0 }, { 6, 0, 0 }, { 2, 0, 0 } };
	// NPC每種動畫動態資料數量
	private byte[] npcMouCounts = new byte[] { 23, 11, 9, 2, 7, 30, 9, 12, 5, 8, 6, 8, 7, 8, 5, 4, 6, 6, 4, 33,
			1, 1, 32, 1, 4 };
	// NPC每種動畫影格資料數量
	private byte[] npcFrameCounts = new byte[] { 9, 7, 5, 2, 2, 9, 4, 4, 2, 2, 4, 2, 3, 3, 2, 2, 2, 4, 4, 27,
			1, 1, 20, 6, 6 };
	// 排序位移列表
	private byte[] sortShifts = { 3, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3 };
	// 碰撞判定
	boolean collided;
	// 地圖瀏覽模式
	boolean browsing;

	/**
	 * Only stores the controller; nothing is loaded until init runs for the current game.floor.
	 */
	public CityMap(GameState controller) {
		game = controller;
	}

	// 取得格子種類
	private byte tileAt(int col, int row) {
		try {
			// Returns -2 both for cells outside the map and for any exception, such as tileTypes
			// still being null, so callers treat -2 as a solid border. Example: with mapWidth 10,
			// tileAt(10, 0) is -2 while tileAt(3, 2) reads tileTypes[23].
			if (col < 0 || col > mapWidth - 1 || row < 0
					|| row > mapHeight - 1)
				return -2;
			return tileTypes[col + row * mapWidth];
		} catch (Exception e) {
			return -2;
		}
	}

	// 建構方法
	public final void init() {
		// 載入地形圖
		switch (game.floor) {
		// Picks the tile sheets by floor. Floors 1–4, 6–10, 12–16 and 21–22 share one folder per
		// group, and 12–16 combine folder 12's map sheet with folder 6's cover sheet. Everything
		// after the data read depends on mapWidth and mapHeight already being set.
		case 1:
		case 2:
		case 3:
		case 4:
			mapImage = GameUtil.loadImage("/citymap/1/map.png");
			mapCoverImage = GameUtil.loadImage("/citymap/1/mapcover.png");
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			mapImage = GameUtil.loadImage("/citymap/6/map.png");
			mapCoverImage = GameUtil.loadImage("/citymap/6/mapcover.png");
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			mapImage = GameUtil.loadImage("/citymap/12/map.png");
			mapCoverImage = GameUtil.loadImage("/citymap/6/mapcover.png");
			break;
		case 21:
		case 22:
			mapImage = GameUtil.loadImage("/citymap/19/map.png");
			mapCoverImage = GameUtil.loadImage("/citymap/19/mapcover.png");
			break;
		// 其他
		default:
			// Any floor not grouped above must have its own folder named after the floor number.
			mapImage = GameUtil.loadImage("/citymap/" + game.floor + "/map.png");
			mapCoverImage = GameUtil.loadImage("/citymap/" + game.floor + "/mapcover.png");
			break;
		}
		// 地形圖格子庫
		String path = "/citymap/" + game.floor + ".bin";
		// The .bin file holds a width byte, a height byte, width*height*2 bytes of tileData, then
		// width*height bytes of tileTypes. It is always named after the floor, even when the
		// images are shared.
		try {
			DataInputStream dataInputStream = new DataInputStream(
					ResourceLocator.openResource(path.getClass(), path));

			// 地圖寬高、格子尺寸、格子列數
			mapWidth = dataInputStream.readByte();
			mapHeight = dataInputStream.readByte();
			tileWidth = 32;
			tileHeight = 32;
			tileShift = 5;
			// Sheet column counts turn a six-bit tile index into a source position: a
			// 256-pixel-wide sheet gives 8 columns, so index 13 sits at column 5, row 1.
			mapCols = (byte) (mapImage.getWidth() >> tileShift);
			coverCols = (byte) (mapCoverImage.getWidth() >> tileShift);

			// 格子資料陣列、格子種類陣列
			tileData = new byte[(mapWidth * mapHeight) << 1];
			// tileData is sized at twice the cell count because each cell carries a base byte and
			// a cover byte.
			tileTypes = new byte[mapWidth * mapHeight];

			// 讀取地圖圖片的資料
			dataInputStream.readFully(tileData);
			dataInputStream.readFully(tileTypes);
			dataInputStream.close();
		} catch (IOException io) {
			// A failed read is only printed; fields assigned before the failure keep their values
			// and init carries on.
			io.printStackTrace();
			System.out.println("讀取村莊地圖信息錯誤");
		}

		// Sets the canvas bounds from the size just read, before the buffer and view are sized.
		clipCamera();

		// 雙重緩衝處理
		if (bufferImage == null) {
			// Rounds the screen size plus one spare tile up to a tile multiple, so a column or row
			// can be prepared off-screen: (176 + 63) & ~31 = 224 and (208 + 63) & ~31 = 256.
			bufferWidth = (176 + (tileWidth << 1) - 1) & ~(tileWidth - 1);
			bufferHeight = (208 + (tileHeight << 1) - 1) & ~(tileHeight - 1);

			// The buffer is kept across repeated init calls, and needsRedraw is set only when it
			// is created here. A full redraw on a new floor therefore relies on release having
			// cleared bufferImage first.
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = bufferImage.getGraphics();

			// This stays the buffer's current colour and is what drawTiles uses to fill blank
			// (0x3f) cells.
			bufferGraphics.setColor(0x08100d);
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

			needsRedraw = true;
		}

		// A map narrower than the screen is centred with a negative camera X, and clampX tells
		// paint to black out the margins; a 4-tile map is 128 pixels wide, giving cameraX = -((176
		// - 128) >> 1) = -24.
		if ((mapWidth << tileShift) <= 176) {
			viewWidth = mapWidth << tileShift;
			game.canvas.cameraX = -((176 - viewWidth) >> 1);
			clampX = 1;
		} else {
			viewWidth = 176;
			clampX = 0;
		}

		// Same centring on the vertical axis against the 208-pixel screen height.
		if ((mapHeight << tileShift) <= 208) {
			viewHeight = mapHeight << tileShift;
			game.canvas.cameraY = -((208 - viewHeight) >> 1);
			clampY = 1;
		} else {
			viewHeight = 208;
			clampY = 0;
		}

		// Cover sprites and NPCs must both be loaded before buildObjectList, which sizes the list
		// from both arrays.
		loadSprites(game.floor);
		loadNpcs(game.floor);
		buildObjectList();

		// Floors from 17 on use smaller per-frame steps: 6 vertical and 8 horizontal pixels
		// instead of 10 and 12.
		if (game.floor < 17) {
			verticalStep = 10;
			horizontalStep = 12;
		} else {
			verticalStep = 6;
			horizontalStep = 8;
		}
	}

	// 依地圖尺寸設定鏡頭範圍
	final void clipCamera() {
		// Bounds are never smaller than the screen: a 4 × 20 map gives 176 × 640, since 128 is
		// below 176 and 640 is not below 208.
		game.canvas.setBounds(0, 0, mapWidth << tileShift < 176 ? 176 : mapWidth << tileShift, mapHeight << tileShift < 208 ? 208 : mapHeight << tileShift);
	}

	// 清理函數
	public final void release() {
		// 清除圖片物件記憶體
		mapImage = null;
		// init must run again before update or paint, which read the arrays cleared here.
		mapCoverImage = null;

		// 清除格子資料
		tileData = null;
		tileTypes = null;

		// 清除雙重緩衝畫布
		bufferGraphics = null;
		bufferImage = null;

		// Cleared so that the next init, which recreates the buffer, decides when the full redraw
		// happens.
		needsRedraw = false;

		// 清除物件佇列
		if (objectList != null) {
			// The list is cleared before the reference is dropped.
			objectList.clear();
			objectList = null;
		}

		// 清除地形覆蓋物件
		if (sprites != null) {
			for (int sx = 0; sx < sprites.length; sx++)
				sprites[sx] = null;
			sprites = null;
		}
		GameUtil.collectGarbage();
		// NPC images, motions and frames exist only if loadNpcs got past its early return, hence
		// the null check.
		if (npcImages != null) {
			// 清除NPC資源
			for (int nx = 0; nx < npcImages.length; nx++)
				npcImages[nx] = null;
			npcImages = null;
			npcData = null;
			npcFrames = null;
		}
		// 清除NPC物件
		if (npcs != null)
			npcs = null;
		// 回收記憶體
		GameUtil.collectGarbage();
	}

	// 格子繪圖函數
	private void drawTiles(int startX, int startY, int endX, int endY) {
		// Paints the inclusive tile range into the wrapping buffer, placing tile (col, row) at
		// ((col << 5) % bufferWidth, (row << 5) % bufferHeight). Each map tile therefore lands in
		// the same buffer slot for as long as it is in view.
		int tileFrameX = 0;
		int tileFrameY = 0;
		// 範圍判定
		endX = endX < 0 ? 0 : endX;
		// Negative starts are clamped to 0 and the end moves right by the same amount, keeping the
		// count: start -1, end 4 becomes start 0, end 5, six columns either way.
		endX = startX < 0 ? endX - startX : endX;
		endY = endY < 0 ? 0 : endY;
		endY = startY < 0 ? endY - startY : endY;
		startX = startX < 0 ? 0 : startX;
		startY = startY < 0 ? 0 : startY;

		// 圖片格子起始坐標
		int tileIndex = ((startY * mapWidth + startX) << 1);
		// tileJump skips from just past a row's last drawn cell to the next row's first drawn
		// cell. With mapWidth 10 and columns 2–5, a row consumes 4 cells and the jump is 9 - 5 + 2
		// = 6 cells, or 12 bytes.
		int tileJump = (((mapWidth - 1) - endX) + startX) << 1;
		// Start positions wrap into the buffer: with bufferHeight 256, row 9 (pixel 288) lands at
		// y 32.
		int screenY = ((startY << tileShift) % bufferHeight);
		int screenX = ((startX << tileShift) % bufferWidth);

		// 處理格子繪圖 載入地圖及其覆蓋圖
		for (int cellRow = startY; cellRow <= endY; cellRow++) {
			int frameX = screenX;
			// 根據寬度判定循環
			for (int cellCol = startX; cellCol <= endX; cellCol++) {
				// 數據範圍判定
				if (tileIndex < tileData.length) {
					// Bytes are consumed only while they lie inside tileData, so a range running
					// past the end of the data stops drawing instead of throwing.
					int tileId = tileData[tileIndex++] & 0xff;
					// 数据范围限定
					if (tileIndex < tileData.length) {
						// 覆蓋圖ID
						int coverTileId = tileData[tileIndex++] & 0xff;
						// 需要繪圖的情況
						if (tileId != 0x3f) {
							// Bit 0x80 selects a horizontal flip and 0x40 a vertical one; the low
							// six bits index the sheet, and 0x3f itself marks an empty cell.
							int frameOffset = tileDirection(
									(tileId & 0x80) != 0, (tileId & 0x40) != 0);
							tileId &= 0x3f;
							tileFrameX = (tileId % mapCols) << tileShift;
							tileFrameY = (tileId / mapCols) << tileShift;
							// 繪圖函數
							drawTile(bufferGraphics, mapImage, tileFrameX,
									tileFrameY, tileWidth, tileHeight,
									frameOffset, frameX, screenY);
						} else {
							// drawTile leaves the clip at 176 × 208, smaller than the buffer, so
							// the clip is widened before filling with the colour set when the
							// buffer was created.
							bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
							// 以背景色填滿格子
							bufferGraphics.fillRect(frameX, screenY, tileWidth,
									tileHeight);
						}
						// 繪製覆蓋
						if (coverTileId != 0x3f) {
							// 方向校正
							int frameOffset = tileDirection(
									(coverTileId & 0x80) != 0,
									(coverTileId & 0x40) != 0);
							// 格子ID
							coverTileId &= 0x3f;
							// 起始格子X,Y
							tileFrameX = (coverTileId % coverCols) << tileShift;
							// The cover tile is drawn over the base tile in the same slot, using
							// the cover sheet's own column count.
							tileFrameY = (coverTileId / coverCols) << tileShift;
							// 繪圖函數
							drawTile(bufferGraphics, mapCoverImage, tileFrameX,
									tileFrameY, tileWidth, tileHeight,
									frameOffset, frameX, screenY);
						}
						// 縮進計算
						frameX += tileWidth;
						// 重置判定
						if (frameX >= bufferWidth) {
							// Wraps the column position so the buffer acts as a ring horizontally;
							// rows wrap the same way below.
							frameX -= bufferWidth;
						}
					}
				}
			}
			// 縮進判定
			tileIndex += tileJump;
			screenY += tileHeight;
			// 重置判定
			if (screenY >= bufferHeight)
				screenY -= bufferHeight;
		}
	}

	// 校正地圖格子
	private static int tileDirection(boolean flipHorizontal, boolean flipVertical) {
		// Maps the two flip flags to the MIDP Sprite transform codes: 0 none, 1
		// TRANS_MIRROR_ROT180 (vertical flip), 2 TRANS_MIRROR (horizontal flip), 3 TRANS_ROT180
		// (both).
		if (flipHorizontal) {
			return flipVertical ? 3 : 2;
		} else {
			return flipVertical ? 1 : 0;
		}
	}

	/**
	 * Resets the clip to the full 176 × 208 screen before filling, since drawTile calls may leave
	 * a narrower clip behind.
	 */
	private void clearRect(Graphics graphics, int x, int y, int width, int height, int color) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	// 繪圖
	private static void drawTile(Graphics graphics, Image image, int frameX,
			int frameY, int frameWidth, int frameHeight, int frameOffset,
			int x, int y) {
		// Clips to the destination cell. Without a transform it draws the whole sheet shifted by
		// the source position, so only the wanted frame shows through the clip; anchor 20 is TOP |
		// LEFT. Transformed tiles go through drawRegion instead, and the clip is reset to the
		// screen size afterwards.
		graphics.setClip(x, y, frameWidth, frameHeight);

		if (frameOffset == 0) {
			graphics.drawImage(image, x - frameX, y - frameY, 20);
		} else {
			graphics.drawRegion(image, frameX, frameY, frameWidth, frameHeight,
					frameOffset, x, y, 20);
		}

		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Only originX and originY change. moveNpc passes Entity objects here, so an Entity must be
	 * usable as a TileMap.
	 */
	private static void moveHorizontal(TileMap tileMap, int move) {
		tileMap.originX += move;
	}

	private static void moveVertical(TileMap tileMap, int move) {
		tileMap.originY += move;
	}

	// 地圖元素行動方法
	private boolean moveSprite(TileMap tileMap, int move, byte dir) {
		// 貼齊格子邊界所需的移動量
		int coordinate;
		// 地形覆蓋格子種類
		byte tileId;
		// Checks one step of length move in direction dir (0 up, 1 left, 2 down, 3 right) against
		// tileTypes, using the box secondLeft, secondTop, secondRight and secondBottom. It returns
		// true when it has dealt with the move itself by stopping, snapping or sliding, and false
		// when the caller may apply the step. Types above 12 block and are reported to
		// script, -2 is the map edge, and lower types are matched against per-direction
		// lists.
		int tileX1;
		int tileY1;
		// 碰撞盒另一邊所在的格子
		int edgeTile;
		switch (dir) {
		case 0:// 上行走
			// 計算所在格子
			tileX1 = tileMap.originX >> 5;
			// The next line's coordinate is the signed distance from the box top to one pixel
			// inside the cell's top edge. With secondTop 70 the cell row is 2 and coordinate is 64
			// - 70 + 1 = -5, so a step of 10 (-5 > -10) would leave the cell and the neighbours
			// must be checked.
			tileY1 = tileMap.secondTop >> 5;
			// 記錄座標
			coordinate = ((tileY1 << 5) - tileMap.secondTop + 1);
			// 顯示原先踩踏的格子
			game.script.updateFlagSet((tileY1 * mapWidth + tileX1));
			// 移動後的位置, 判斷是否已遇到牆
			tileId = tileAt(tileX1, tileMap.secondTop - verticalStep >> 5);
			// 牆壁的判定
			if (tileId > 12) {
				// 出現牆壁覆蓋圖
				game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
				// A type above 12 stops the step without moving and reports the current cell with
				// that type.
				return true;
			} else {
				// 移動會跨出目前格子
				if (coordinate > -move) {
					tileId = tileAt(tileX1, tileY1);
					// Type 9 in the current cell is reported only when the step would cross its
					// top edge; the left, down and right cases do the same with types 11, 10 and
					// 12.
					if (tileId == 9 && (tileMap.secondTop - verticalStep) < (tileY1 << 5)) {
						game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
					}
					// If the cell above is blocked for upward travel, the box snaps to the edge.
					// The code then tries a 4-pixel slide right, then left, requiring both the
					// side cell and the diagonal cell to be in the passable lists.
					tileId = tileAt(tileX1, tileY1 - 1);
					// 前方不可通行時貼齊格子並嘗試側向滑動
					if (tileId == -2
							|| tileId == 0
							|| tileId == 3
							|| tileId == 6
							|| tileId == 7) {
						// 直接貼齊牆
						moveVertical(tileMap, coordinate);
						tileId = tileAt(tileX1 + 1, tileY1 - 1);
						byte cc = tileAt(tileX1 + 1, tileY1);
						// 右上與右移動碰撞判定
						if ((cc == -1
								|| cc == 3
								|| cc == 4
								|| cc == 7)
								&& (tileId == -1
								|| tileId == 1
								|| tileId == 2
								|| tileId == 4
								|| tileId == 5
								|| tileId == 8)) {
							// 右移動
							moveHorizontal(tileMap, 4);
							// Calls panCamera with the same 4-pixel step once the object is more
							// than 132 pixels right of the camera's left edge; the left slide uses
							// 44 pixels.
							if ((tileMap.originX - game.canvas.cameraX) > 132) {
								game.canvas.panCamera(4, 0, (mapWidth << tileShift), (mapHeight << tileShift));
							}
						} else {
							tileId = tileAt(tileX1 - 1, tileY1 - 1);
							cc = tileAt(tileX1 - 1, tileY1);
							// 左上與左移動碰撞判定
							if ((cc == -1
									|| cc == 3
									|| cc == 2
									|| cc == 6)
									&& (tileId == -1
									|| tileId == 1
									|| tileId == 2
									|| tileId == 4
									|| tileId == 5
									|| tileId == 8)) {
								// 左移動
								moveHorizontal(tileMap, -4);
								if ((tileMap.originX - game.canvas.cameraX) < 44) {
									game.canvas.panCamera(-4, 0, (mapWidth << tileShift), (mapHeight << tileShift));
								}
							}
						}
						// A blocked upward step returns true whether or not a slide happened.
						return true;
					}
					// When the box straddles two columns, the diagonal cell on the other side is
					// checked too, and a hit also pushes the box sideways back into the current
					// column.
					edgeTile = tileMap.secondLeft >> 5;
					// 左右兩邊不在同一格
					if (edgeTile != (tileMap.secondRight >> 5)) {
						if (tileX1 == edgeTile) {
							// 取得右上格子種類
							tileId = tileAt(tileX1 + 1, tileY1 - 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 3
									|| tileId == 6
									|| tileId == 7
									|| tileId == 2
									|| tileId == 5) {
								// 直接頂齊牆壁
								moveVertical(tileMap, coordinate);
								// Moves secondRight to one pixel left of the next column's edge:
								// with tileX1 3 and secondRight 133 the shift is 128 - 133 - 1 =
								// -6, leaving it at 127.
								moveHorizontal(tileMap, (((tileX1 + 1) << 5) - tileMap.secondRight) - 1);
								return true;
							}
						} else {
							// 取得左上格子種類
							tileId = tileAt(tileX1 - 1, tileY1 - 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 3
									|| tileId == 6
									|| tileId == 7
									|| tileId == 4
									|| tileId == 8) {
								// 直接頂齊牆壁
								moveVertical(tileMap, coordinate);
								// Mirror case: with tileX1 3 and secondLeft 92 the shift is 96 -
								// 92 + 1 = 5, leaving secondLeft at 97 inside column 3.
								moveHorizontal(tileMap, ((tileX1 << 5) - tileMap.secondLeft) + 1);
								return true;
							}
						}
					}
				}
			}
			break;
		// Left movement repeats the upward logic on the other axis. The box's left edge picks the
		// cell, coordinate measures to just inside that cell's left edge, and slides are tried
		// downward first, then upward.
		case 1:// 左行走
			// 計算所在格子
			tileX1 = tileMap.secondLeft >> 5;
			tileY1 = tileMap.originY >> 5;
			// 記錄座標
			coordinate = (tileX1 << 5) - tileMap.secondLeft + 1;
			// 顯示原先踩踏的格子
			game.script.updateFlagSet((tileY1 * mapWidth) + tileX1);
			// 移動後的位置, 判斷是否已遇到牆
			tileId = (tileAt((tileMap.secondLeft - horizontalStep) >> 5, tileY1));
			// 牆壁的判定
			if (tileId > 12) {
				game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
				return true;
			} else {
				// 移動會跨出目前格子
				if (coordinate > -move) {
					tileId = tileAt(tileX1, tileY1);
					if (tileId == 11 && (tileMap.secondLeft - horizontalStep) < (tileX1 << 5)) {
						game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
					}
					tileId = tileAt(tileX1 - 1, tileY1);
					// 前方不可通行時貼齊格子並嘗試側向滑動
					if (tileId == -2
							|| tileId == 0
							|| tileId == 4
							|| tileId == 8
							|| tileId == 7) {
						// 直接貼齊牆
						moveHorizontal(tileMap, coordinate);
						tileId = tileAt(tileX1 - 1, tileY1 + 1);
						byte cc = tileAt(tileX1, tileY1 + 1);
						// 左下與下移動碰撞判定
						if ((cc == -1
								|| cc == 3
								|| cc == 4
								|| cc == 7)
								&& (tileId == -1
								|| tileId == 1
								|| tileId == 2
								|| tileId == 3
								|| tileId == 5
								|| tileId == 6)) {
							// 下移動
							moveVertical(tileMap, 4);
							// Vertical slides pan the camera once the object is more than 148
							// pixels, or fewer than 60, below the camera's top edge.
							if ((tileMap.originY - game.canvas.cameraY) > 148) {
								game.canvas.panCamera(0, 4, (mapWidth << tileShift), (mapHeight << tileShift));
							}
						} else {
							tileId = tileAt(tileX1 - 1, tileY1 - 1);
							cc = tileAt(tileX1, tileY1 - 1);
							// 左上與上碰撞判定
							if ((cc == -1
									|| cc == 1
									|| cc == 4
									|| cc == 8)
									&& (tileId == -1
									|| tileId == 1
									|| tileId == 2
									|| tileId == 3
									|| tileId == 5
									|| tileId == 6)) {
								// 上移動
								moveVertical(tileMap, -4);
								if ((tileMap.originY - game.canvas.cameraY) < 60) {
									game.canvas.panCamera(0, -4, (mapWidth << tileShift), (mapHeight << tileShift));
								}
							}
						}
						return true;
					}
					edgeTile = tileMap.secondTop >> 5;
					// 上下兩邊不在同一格
					if (edgeTile != (tileMap.secondBottom >> 5)) {
						if (tileY1 == edgeTile) {
							// 取得左下格子種類
							tileId = tileAt(tileX1 - 1, tileY1 + 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 4
									|| tileId == 8
									|| tileId == 7
									|| tileId == 1
									|| tileId == 5) {
								// 直接頂齊牆壁
								moveHorizontal(tileMap, coordinate);
								moveVertical(tileMap, (((tileY1 + 1) << 5) - tileMap.secondBottom) - 1);
								return true;
							}
						} else {
							// 取得左上格子種類
							tileId = tileAt(tileX1 - 1, tileY1 - 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 4
									|| tileId == 8
									|| tileId == 7
									|| tileId == 3
									|| tileId == 6) {
								// 直接頂齊牆壁
								moveHorizontal(tileMap, coordinate);
								moveVertical(tileMap, ((tileY1 << 5) - tileMap.secondTop));
								return true;
							}
						}
					}
				}
			}
			break;
		// Downward movement measures from the box bottom to one pixel above the next cell edge.
		// With secondBottom 90 the distance is 96 - 90 - 1 = 5, so a step of 10 (5 < 10) crosses
		// into the cell below.
		case 2:// 下行走
			// 計算所在格子
			tileX1 = (tileMap.originX >> 5);
			tileY1 = (tileMap.secondBottom >> 5);
			// 記錄座標
			coordinate = ((tileY1 + 1) << 5) - tileMap.secondBottom - 1;
			// 顯示原先踩踏的格子
			game.script.updateFlagSet((tileY1 * mapWidth + tileX1));
			// 移動後的位置, 判斷是否已遇到牆
			tileId = tileAt(tileX1, tileMap.secondBottom + verticalStep >> 5);
			// 牆壁的判定
			if (tileId > 12) {
				game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
				return true;
			} else {
				// 移動會跨出目前格子
				if (coordinate < move) {
					tileId = tileAt(tileX1, tileY1);
					if (tileId == 10 && (tileMap.secondBottom + verticalStep) > (tileY1 << 5)) {
						game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
					}
					tileId = tileAt(tileX1, tileY1 + 1);
					// 前方不可通行時貼齊格子並嘗試側向滑動
					if (tileId == -2
							|| tileId == 0
							|| tileId == 1
							|| tileId == 5
							|| tileId == 8) {
						// 直接貼齊牆
						moveVertical(tileMap, coordinate);
						tileId = tileAt(tileX1 + 1, tileY1 + 1);
						byte cc = tileAt(tileX1 + 1, tileY1);
						// 右下與右移動碰撞判定
						if ((cc == -1
								|| cc == 1
								|| cc == 4
								|| cc == 8)
								&& (tileId == -1
								|| tileId == 3
								|| tileId == 2
								|| tileId == 4
								|| tileId == 6
								|| tileId == 7)) {
							// 右移動
							moveHorizontal(tileMap, 4);
							if ((tileMap.originX - game.canvas.cameraX) > 132) {
								game.canvas.panCamera(4, 0, (mapWidth << tileShift), (mapHeight << tileShift));
							}
						} else {
							tileId = tileAt(tileX1 - 1, tileY1 + 1);
							cc = tileAt(tileX1 - 1, tileY1);
							// 左下與左移動碰撞判定
							if ((cc == -1
									|| cc == 1
									|| cc == 2
									|| cc == 5)
									&& (tileId == -1
									|| tileId == 3
									|| tileId == 2
									|| tileId == 4
									|| tileId == 6
									|| tileId == 7)) {
								// 左移動
								moveHorizontal(tileMap, -4);
								if ((tileMap.originX - game.canvas.cameraX) < 44) {
									game.canvas.panCamera(-4, 0, (mapWidth << tileShift), (mapHeight << tileShift));
								}
							}
						}
						return true;
					}
					edgeTile = (tileMap.secondLeft >> 5);
					// 左右兩邊不在同一格
					if (edgeTile != (tileMap.secondRight >> 5)) {
						if (tileX1 == edgeTile) {
							// 取得右下格子種類
							tileId = tileAt(tileX1 + 1, tileY1 + 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 1
									|| tileId == 5
									|| tileId == 8
									|| tileId == 2
									|| tileId == 6) {
								// 直接頂齊牆壁
								moveVertical(tileMap, coordinate);
								moveHorizontal(tileMap, (((tileX1 + 1) << 5) - tileMap.secondRight) - 1);
								return true;
							}
						} else {
							// 取得左下格子種類
							tileId = tileAt(tileX1 - 1, tileY1 + 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 1
									|| tileId == 5
									|| tileId == 8
									|| tileId == 4
									|| tileId == 7) {
								// 直接頂齊牆壁
								moveVertical(tileMap, coordinate);
								moveHorizontal(tileMap, ((tileX1 << 5) - tileMap.secondLeft) + 1);
								return true;
							}
						}
					}
				}
			}
			break;
		// Right movement mirrors the downward case on the horizontal axis, measuring from
		// secondRight and sliding down first, then up.
		case 3:// 右行走
			// 計算所在格子
			tileX1 = (tileMap.secondRight >> 5);
			tileY1 = (tileMap.originY >> 5);
			// 記錄座標
			coordinate = ((tileX1 + 1) << 5) - tileMap.secondRight - 1;
			// 顯示原先踩踏的格子
			game.script.updateFlagSet((tileY1 * mapWidth + tileX1));
			// 移動後的位置, 判斷是否已遇到牆
			tileId = tileAt(tileMap.secondRight + horizontalStep >> 5, tileY1);
			// 牆壁的判定
			if (tileId > 12) {
				game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
				return true;
			} else {
				// 移動會跨出目前格子
				if (coordinate < move) {
					tileId = tileAt(tileX1, tileY1);
					if (tileId == 12 && (tileMap.secondRight + horizontalStep) > (tileX1 << 5)) {
						game.script.handleEvent(tileId, (tileY1 * mapWidth + tileX1));
					}
					tileId = tileAt(tileX1 + 1, tileY1);
					// 前方不可通行時貼齊格子並嘗試側向滑動
					if (tileId == -2
							|| tileId == 0
							|| tileId == 2
							|| tileId == 5
							|| tileId == 6) {
						// 直接貼齊牆
						moveHorizontal(tileMap, coordinate);
						tileId = tileAt(tileX1 + 1, tileY1 + 1);
						byte cc = tileAt(tileX1, tileY1 + 1);
						// 右下與下移動碰撞判定
						if ((cc == -1
								|| cc == 3
								|| cc == 2
								|| cc == 6)
								&& (tileId == -1
								|| tileId == 1
								|| tileId == 3
								|| tileId == 4
								|| tileId == 7
								|| tileId == 8)) {
							// 下移動
							moveVertical(tileMap, 4);
							if ((tileMap.originY - game.canvas.cameraY) > 148) {
								game.canvas.panCamera(0, 4, (mapWidth << tileShift), (mapHeight << tileShift));
							}
						} else {
							tileId = tileAt(tileX1 + 1, tileY1 - 1);
							cc = tileAt(tileX1, tileY1 - 1);
							// 右上與上移動碰撞判定
							if ((cc == -1
									|| cc == 1
									|| cc == 2
									|| cc == 5)
									&& (tileId == -1
									|| tileId == 1
									|| tileId == 3
									|| tileId == 4
									|| tileId == 7
									|| tileId == 8)) {
								// 上移動
								moveVertical(tileMap, -4);
								if ((tileMap.originY - game.canvas.cameraY) < 60) {
									game.canvas.panCamera(0, -4, (mapWidth << tileShift), (mapHeight << tileShift));
								}
							}
						}
						return true;
					}
					edgeTile = (tileMap.secondTop >> 5);
					// 上下兩邊不在同一格
					if (edgeTile != (tileMap.secondBottom >> 5)) {
						if (tileY1 == edgeTile) {
							// 取得右下格子種類
							tileId = tileAt(tileX1 + 1, tileY1 + 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 2
									|| tileId == 5
									|| tileId == 6
									|| tileId == 1
									|| tileId == 8) {
								// 直接頂齊牆壁
								moveHorizontal(tileMap, coordinate);
								moveVertical(tileMap, (((tileY1 + 1) << 5) - tileMap.secondBottom) - 1);
								return true;
							}
						} else {
							// 取得右上格子種類
							tileId = tileAt(tileX1 + 1, tileY1 - 1);
							if (tileId == -2
									|| tileId == 0
									|| tileId == 2
									|| tileId == 5
									|| tileId == 6
									|| tileId == 3
									|| tileId == 7) {
								// 直接頂齊牆壁
								moveHorizontal(tileMap, coordinate);
								moveVertical(tileMap, ((tileY1 << 5) - tileMap.secondTop));
								return true;
							}
						}
					}
				}
			}
			break;
		}
		// Reached when the step stays inside the current cell or no neighbour blocks it.
		return false;
	}

	// NPC移動處理主方法
	private boolean moveNpc(Entity entity, int moveAmount, byte direction) {
		// 查找是否有NPC的碰撞盒與自身的相交
		for (int i = 0; i < npcs.length - 1; i++) {
			// 類別22的NPC在章節12之前不判斷碰撞
			if (npcs[i].kind == 22 && game.chapter < 12)
				continue;
			// Stretches the mover's box by moveAmount in the travel direction and tests it against
			// every NPC except the last entry, which is the player itself; kind 22 is ignored
			// before chapter 12. The first overlap snaps the mover flush against that NPC and ends
			// the search.
			switch (direction) {
			// Upward example: mover top 45, NPC bottom 40, step 10 gives a stretched top of 35,
			// which overlaps; the shift of 40 - 45 = -5 puts the mover's top on the NPC's bottom
			// edge.
			case 0:
				if (GameUtil.intersects(entity.secondLeft, entity.secondTop
						- moveAmount, entity.secondRight, entity.secondBottom,
						npcs[i].secondLeft, npcs[i].secondTop,
						npcs[i].secondRight, npcs[i].secondBottom)) {
					// 停在碰撞NPC下方
					moveVertical(entity, npcs[i].secondBottom - entity.secondTop);
					// 玩家碰撞判定
					collided = true;
					// 記錄碰撞NPC的類別
					game.rank = npcs[i].kind;
					// A hit stores the NPC's kind in game.rank, which handleInput reads to decide
					// what the confirm key does.
					return true;
				}
				break;
			case 1:
				if (GameUtil.intersects(entity.secondLeft - moveAmount,
						entity.secondTop, entity.secondRight, entity.secondBottom,
						npcs[i].secondLeft, npcs[i].secondTop,
						npcs[i].secondRight, npcs[i].secondBottom)) {
					// 停在碰撞NPC右方
					moveHorizontal(entity, npcs[i].secondRight - entity.secondLeft);
					collided = true;
					game.rank = npcs[i].kind;
					return true;
				}
				break;
			case 2:
				if (GameUtil.intersects(entity.secondLeft, entity.secondTop,
						entity.secondRight, entity.secondBottom + moveAmount,
						npcs[i].secondLeft, npcs[i].secondTop,
						npcs[i].secondRight, npcs[i].secondBottom)) {
					// 停在碰撞NPC上方
					moveVertical(entity, npcs[i].secondTop - entity.secondBottom);
					collided = true;
					game.rank = npcs[i].kind;
					return true;
				}
				break;
			case 3:
				if (GameUtil.intersects(entity.secondLeft, entity.secondTop,
						entity.secondRight + moveAmount, entity.secondBottom,
						npcs[i].secondLeft, npcs[i].secondTop,
						npcs[i].secondRight, npcs[i].secondBottom)) {
					// 停在碰撞NPC左方
					moveHorizontal(entity, npcs[i].secondLeft - entity.secondRight);
					collided = true;
					game.rank = npcs[i].kind;
					return true;
				}
				break;
			}
		}
		// With no overlap the collision state is cleared, so collided reflects only the latest
		// check.
		collided = false;
		game.rank = -1;
		return false;
	}

	// 整數索引查找器
	private static int indexOf(byte[] array, int value) {
		// Returns the first position of value, or 0 when it is absent, so a missing image kind
		// falls back to the first loaded image.
		int index = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				index = i;
				break;
			}
		}
		return index;
	}

	// 地圖覆蓋圖資源初始化處理
	private void loadSprites(int floor) {
		// Every table here is a per-floor row. spriteTypes[1] lists motion types and
		// spriteTypes[0] frame-set types, and coverImageTypes lists the images to load.
		// coverImageList and coverSpriteList give each placed sprite's motion and frame set, and
		// coverSpritePosition holds x in row 0 and y in row 1.
		spriteTypes = GameUtil.readByteTable3D("/coverSpriteType.thumb")[floor];
		// 地形覆蓋圖
		coverImageTypes = GameUtil.readByteTable2D("/coverImageType.thumb")[floor];
		// 覆蓋圖素材
		coverImageList = GameUtil.readByteTable2D("/coverImageList.thumb")[floor];
		// 覆蓋動態
		coverSpriteList = GameUtil.readByteTable2D("/coverSpriteList.thumb")[floor];
		// 覆蓋位置
		coverSpritePosition = GameUtil.readShortTable3D("/coverSpritePosition.thumb")[floor];
		// 臨時圖片物件陣列
		Image[] tempImages = new Image[coverImageTypes.length];
		// 地形覆蓋圖片陣列
		spriteImages = new Image[spriteTypes[1].length][1];
		// 地形覆蓋動態陣列
		spriteData = new short[spriteTypes[1].length][][];

		// 地形覆蓋圖動態資料
		for (int i = 0; i < spriteData.length; i++) {
			// The number of rows read from each .mou file depends on the type: 2, 5, 31 or 1, each
			// row 5 shorts long.
			switch (spriteTypes[1][i]) {
			case 6:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 40:
			case 44:
			case 45:
			case 46:
			case 47:
			case 74:
			case 78:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 93:
			case 96:
				// 2個影格
				spriteData[i] = GameUtil.readShortRows(2, 5, "/citymap/spritedatas/" + spriteTypes[1][i] + ".mou");
				break;
			case 48:
			case 75:
			case 77:
			case 79:
			case 80:
			case 81:
			case 94:
			case 95:
				// 5個影格
				spriteData[i] = GameUtil.readShortRows(5, 5, "/citymap/spritedatas/" + spriteTypes[1][i] + ".mou");
				break;
			case 85:
				spriteData[i] = GameUtil.readShortRows(31, 5, "/citymap/spritedatas/" + spriteTypes[1][i] + ".mou");
				break;
			// Any type not listed above reads a single motion row.
			default:
				// 1個影格
				spriteData[i] = GameUtil.readShortRows(1, 5, "/citymap/spritedatas/" + spriteTypes[1][i] + ".mou");
				break;
			}
		}

		// 地形覆蓋圖動態影格資料
		spriteFrames = new short[spriteTypes[0].length][][][];

		// 從圖片庫取出圖片
		for (int i = 0; i < tempImages.length; ++i) {
			// Each image listed for the floor is loaded once, so sprite types that map to the same
			// picture share one Image.
			tempImages[i] = GameUtil.loadImage("/citymap/sprite/" + coverImageTypes[i] + ".png");
		}
		// 分配圖片物件陣列
		for (int i = 0; i < spriteImages.length; i++) {
			// Translates each motion type into an image kind and looks that kind up among the
			// loaded images. Types 5–6 and 12–14 get two images, and a type without a case keeps a
			// null single slot.
			switch (spriteTypes[1][i]) {
			case 0:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 0)];
				break;
			case 1:
			case 2:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 1)];
				break;
			case 3:
			case 4:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 2)];
				break;
			case 5:
			case 6:
				// These types replace the default one-slot array with two slots.
				spriteImages[i] = new Image[2];
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 3)];
				spriteImages[i][1] = tempImages[indexOf(coverImageTypes, 4)];
				break;
			case 7:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 5)];
				break;
			case 8:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 6)];
				break;
			case 9:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 7)];
				break;
			case 10:
			case 11:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 8)];
				break;
			case 12:
			case 13:
			case 14:
				spriteImages[i] = new Image[2];
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 9)];
				spriteImages[i][1] = tempImages[indexOf(coverImageTypes, 10)];
				break;
			case 15:
			case 64:
			case 71:
			case 98:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 11)];
				break;
			case 16:
			case 30:
			case 65:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 12)];
				break;
			case 17:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 13)];
				break;
			case 18:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 14)];
				break;
			case 19:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 15)];
				break;
			case 20:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 16)];
				break;
			case 21:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 17)];
				break;
			case 22:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 18)];
				break;
			case 23:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 19)];
				break;
			case 24:
			case 28:
			case 63:
			case 97:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 20)];
				break;
			case 25:
			case 29:
			case 62:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 21)];
				break;
			case 26:
			case 70:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 22)];
				break;
			case 27:
			case 69:
			case 99:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 23)];
				break;
			case 31:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 24)];
				break;
			case 32:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 25)];
				break;
			case 33:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 26)];
				break;
			case 34:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 27)];
				break;
			case 35:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 28)];
				break;
			case 36:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 29)];
				break;
			case 37:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 30)];
				break;
			case 38:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 31)];
				break;
			case 39:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 32)];
				break;
			case 40:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 33)];
				break;
			case 41:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 34)];
				break;
			case 42:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 35)];
				break;
			case 43:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 36)];
				break;
			case 44:
			case 45:
			case 46:
			case 47:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 37)];
				break;
			case 48:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 38)];
				break;
			case 49:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 39)];
				break;
			case 50:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 40)];
				break;
			case 51:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 41)];
				break;
			case 52:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 42)];
				break;
			case 53:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 43)];
				break;
			case 54:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 44)];
				break;
			case 55:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 45)];
				break;
			case 56:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 46)];
				break;
			case 57:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 47)];
				break;
			case 58:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 48)];
				break;
			case 59:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 49)];
				break;
			case 60:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 50)];
				break;
			case 61:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 51)];
				break;
			case 66:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 52)];
				break;
			case 67:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 53)];
				break;
			case 68:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 54)];
				break;
			case 72:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 55)];
				break;
			case 73:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 56)];
				break;
			case 74:
			case 78:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 93:
			case 96:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 57)];
				break;
			case 75:
			case 77:
			case 79:
			case 80:
			case 81:
			case 94:
			case 95:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 58)];
				break;
			case 76:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 59)];
				break;
			case 82:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 64)];
				break;
			case 83:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 60)];
				break;
			case 84:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 61)];
				break;
			case 85:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 62)];
				break;
			case 92:
				spriteImages[i][0] = tempImages[indexOf(coverImageTypes, 63)];
				break;
			}
		}
		// 清空圖片資源記憶體
		for (int i = 0; i < tempImages.length; i++) {
			tempImages[i] = null;
		}
		// The temporary array is emptied, but the images stay referenced from spriteImages.
		GameUtil.collectGarbage();
		// 讀取地圖覆蓋圖影格資料
		for (int i = 0; i < spriteFrames.length; i++) {
			// Each frame set pairs a .fl and a .frm file named after its type.
			spriteFrames[i] = GameUtil.readPairedShortTable(1, 4, "/citymap/spritedatas/"
							+ spriteTypes[0][i] + ".fl",
					"/citymap/spritedatas/" + spriteTypes[0][i] + ".frm");
		}
		// 分配地形覆蓋物件陣列
		sprites = new TileMap[coverSpriteList.length];
		// 組成地形覆蓋圖陣列
		for (int i = 0; i < sprites.length; i++) {
			// Sprites share motion, image and frame arrays by reference, so sprites with the same
			// indices use the same tables.
			sprites[i] = new TileMap();
			sprites[i].cells = spriteData[coverImageList[i]];// 動態資料
			sprites[i].images = spriteImages[coverImageList[i]];// 圖片物件
			sprites[i].frames = spriteFrames[coverSpriteList[i]];// 影格資料
			sprites[i].originX = coverSpritePosition[0][i];// X座標
			sprites[i].originY = coverSpritePosition[1][i];// Y座標
			sprites[i].mirrored = true;
		}
		// 清除地形覆蓋物件資源
		for (int i = 0; i < spriteFrames.length; i++) {
			// Only the holding arrays' slots are cleared; each TileMap keeps its own frames and
			// images references, so the sprites are unaffected.
			spriteFrames[i] = null;
		}
		for (int i = 0; i < spriteImages.length; i++) {
			spriteImages[i] = null;
		}
		spriteTypes = null;
		coverImageTypes = null;
		coverImageList = null;
		coverSpriteList = null;
		coverSpritePosition = null;
		// 回收記憶體
		GameUtil.collectGarbage();
	}

	// 地圖NPC資源初始化處理
	private void loadNpcs(int floor) {
		// When verifyCheckValue19 returns true, loading stops here and npcs is not rebuilt.
		if (ResourceLocator.verifyCheckValue19())
			return;
		// 資料讀取
		npcTypes = GameUtil.readByteTable2D("/npcType.thumb")[floor];
		npcList = GameUtil.readByteTable2D("/npcList.thumb")[floor];
		npcPositions = GameUtil.readShortTable3D("/npcPosition.thumb")[floor];
		// 分配NPC圖片、動態陣列
		npcImages = new Image[npcTypes.length][1];
		npcData = new short[npcTypes.length][][];
		// NPC動態資料
		for (int i = 0; i < npcData.length; i++) {
			// Kind 19 on floors above 16 loads from files named 019 instead of 19. Motion row
			// counts come from npcMouCounts indexed by kind; kind 5, for example, reads 30 rows.
			if (npcTypes[i] == 19 && floor > 16) {
				npcData[i] = GameUtil.readShortRows(
						npcMouCounts[npcTypes[i]], 5,
						"/citymap/npcdatas/019.mou");
			} else {
				npcData[i] = GameUtil.readShortRows(
						npcMouCounts[npcTypes[i]], 5, "/citymap/npcdatas/"
								+ npcTypes[i] + ".mou");
			}
		}
		// Frame counts come from npcFrameCounts in the same way; kind 19, for example, reads 27
		// entries.
		npcFrames = new short[npcTypes.length][][][];
		// NPC動態影格資料
		for (int i = 0; i < npcFrames.length; i++) {
			if (npcTypes[i] == 19 && floor > 16) {
				npcFrames[i] = GameUtil.readPairedShortTable(npcFrameCounts[npcTypes[i]], 4, "/citymap/npcdatas/019.fl", "/citymap/npcdatas/019.frm");
			} else {
				npcFrames[i] = GameUtil.readPairedShortTable(npcFrameCounts[npcTypes[i]], 4, "/citymap/npcdatas/" + npcTypes[i] + ".fl", "/citymap/npcdatas/" + npcTypes[i] + ".frm");
			}
		}
		// 取出圖片
		for (int i = 0; i < npcImages.length; i++) {
			if (npcTypes[i] == 19 && floor > 16) {
				npcImages[i][0] = GameUtil
						.loadImage("/citymap/npc/019.png");
			} else {
				npcImages[i][0] = GameUtil.loadImage("/citymap/npc/"
						+ npcTypes[i] + ".png");
			}
		}

		// handleInput, moveNpc and paint treat the last placed NPC as the player, so the floor's
		// list must end with it.
		npcs = new Entity[npcList.length];

		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Entity(game);
			npcs[i].cells = npcData[npcList[i]];
			npcs[i].frames = npcFrames[npcList[i]];
			npcs[i].images = npcImages[npcList[i]];
			// 取得類別
			npcs[i].kind = npcTypes[npcList[i]];
			// From chapter 7 to 67 on floor 0, kinds below 19 are parked at 1500, 1500 instead of
			// their table positions. Kind 19 loading a save starts at game.bonusA, game.bonusB.
			if (game.chapter >= 7 && game.chapter < 68 && game.floor == 0
					&& npcs[i].kind < 19) {
				npcs[i].originX = 1500;
				npcs[i].originY = 1500;
			} else if (npcs[i].kind == 19 && game.nextState == 2) {
				npcs[i].originX = game.bonusA;
				npcs[i].originY = game.bonusB;
			} else {
				npcs[i].originX = npcPositions[0][i];
				npcs[i].originY = npcPositions[1][i];
			}
			// Row 2 of the position table becomes groupIndex, the facing: 0 up, 1 left, 2 down, 3
			// right, the same codes handleInput uses.
			npcs[i].groupIndex = (byte) npcPositions[2][i];
			// The animation row is picked by kind, so every kind placed must have an entry in
			// npcAnimTable; npcMoveTable is one array shared by all NPCs.
			npcs[i].frameTable = npcAnimTable[npcs[i].kind];
			npcs[i].stateParams = npcMoveTable;

			// 依方向設定初始動作
			switch (npcs[i].groupIndex) {
			// Facing picks the idle state: 0 for up, 1 for down, 2 for sideways, with mirrored
			// false for left and true for right.
			case 0:
				npcs[i].changeState((byte) 0, false, true);
				break;
			case 1:
				npcs[i].mirrored = false;
				npcs[i].changeState((byte) 2, false, true);
				break;
			case 2:
				npcs[i].changeState((byte) 1, false, true);
				break;
			case 3:
				npcs[i].mirrored = true;
				npcs[i].changeState((byte) 2, false, true);
				break;
			}
			npcs[i].enabled = true;
		}

		// The per-floor lookup tables are dropped once each Entity holds its own references.
		npcTypes = null;
		npcList = null;
		npcPositions = null;
		// 回收記憶體
		GameUtil.collectGarbage();
	}

	// 將物件放入佇列中
	private void buildObjectList() {
		// NPCs go in first and cover sprites after them; sortObjects then reorders by y, and paint
		// draws in that order.
		objectList = new ObjectList(npcs.length + sprites.length);
		for (int i = 0; i < npcs.length; i++) {
			objectList.add(npcs[i]);
		}
		for (int i = 0; i < sprites.length; i++) {
			objectList.add(sprites[i]);
		}
	}

	// 物件庫層級排序處理
	final void sortObjects() {
		// Bubble passes sort by originY ascending, so objects lower on the map are drawn later and
		// appear in front.
		Object obj1 = null;
		Object obj2 = null;
		int firstY = 0;
		int secondY = 0;
		// Only size >> sortShifts[floor] passes run per call, a partial sort that completes over
		// several frames; 40 objects with shift 3 get 5 passes per update. sortShifts needs an
		// entry for every floor in use.
		for (int i = 0; i < (objectList.size >> sortShifts[game.floor]); i++) {
			for (int j = 0; j < objectList.size - i - 1; j++) {
				obj1 = objectList.get(j);
				obj2 = objectList.get(j + 1);
				// Entity is tested before TileMap; both branches read originY.
				if (obj1 instanceof Entity) {
					firstY = ((Entity) objectList.get(j)).originY;
				} else if (obj1 instanceof TileMap) {
					firstY = ((TileMap) objectList.get(j)).originY;
				}
				if (obj2 instanceof Entity) {
					secondY = ((Entity) objectList.get(j + 1)).originY;
				} else if (obj2 instanceof TileMap) {
					secondY = ((TileMap) objectList.get(j + 1)).originY;
				}
				// Swaps only on a strictly smaller y, so objects with equal y keep their current
				// order.
				if (secondY < firstY) {
					objectList.set(obj1, j + 1);
					objectList.set(obj2, j);
				}
			}
		}
	}

	// 輸入處理
	public final void handleInput() {
		// A shown script dialogue only takes the prompt keys. A running script, battle grabbing, the
		// spawn-roll skip or an open popup suspend map input entirely.
		if (game.host.loaded) {
			game.handlePrompt();
			return;
		}
		if (game.script.stepped || game.battle.grabbing || game.battle.skipSpawnRoll || game.popupShown)
			return;
		if (!browsing) {
			// Each direction is taken from the previous or current key state, and only the first
			// matching direction moves in a frame. The player's groupIndex records the facing
			// before the move.
			if (KeyState.wasHeld(4100) || KeyState.isHeld(4100)) {
				// 向上
				npcs[npcs.length - 1].groupIndex = 0;
				// The step is applied by hand only if moveNpc reports no NPC and moveSprite no wall in
				// the way; on a hit they have already snapped the player or reported the cell.
				if (!moveNpc(npcs[npcs.length - 1], verticalStep, (byte) 0)) {
					if (!moveSprite(npcs[npcs.length - 1], verticalStep, (byte) 0)) {
						npcs[npcs.length - 1].originY -= this.verticalStep;
					}
				}
				updateNpcAnimation();
			} else if (KeyState.wasHeld(8448) || KeyState.isHeld(8448)) {
				// 向下
				npcs[npcs.length - 1].groupIndex = 2;
				if (!moveNpc(npcs[npcs.length - 1], verticalStep, (byte) 2)) {
					if (!moveSprite(npcs[npcs.length - 1], verticalStep, (byte) 2)) {
						npcs[npcs.length - 1].originY += this.verticalStep;
					}
				}
				updateNpcAnimation();
			} else if (KeyState.wasHeld(16400) || KeyState.isHeld(16400)) {
				// 向左
				npcs[npcs.length - 1].groupIndex = 1;
				if (!moveNpc(npcs[npcs.length - 1], horizontalStep, (byte) 1)) {
					if (!moveSprite(npcs[npcs.length - 1], horizontalStep, (byte) 1)) {
						npcs[npcs.length - 1].originX -= this.horizontalStep;
					}
				}
				// Left sets mirrored false and right sets it true, the same convention loadNpcs
				// uses for initial facings.
				npcs[npcs.length - 1].mirrored = false;
				updateNpcAnimation();
			} else if (KeyState.wasHeld(32832) || KeyState.isHeld(32832)) {
				// 向右
				npcs[npcs.length - 1].groupIndex = 3;
				if (!moveNpc(npcs[npcs.length - 1], horizontalStep, (byte) 3)) {
					if (!moveSprite(npcs[npcs.length - 1], horizontalStep, (byte) 3)) {
						npcs[npcs.length - 1].originX += this.horizontalStep;
					}
				}
				npcs[npcs.length - 1].mirrored = true;
				updateNpcAnimation();
			}
			// 移動停止的判定
			if (npcs[npcs.length - 1].state == 4 || npcs[npcs.length - 1].state == 5 || npcs[npcs.length - 1].state == 6) {
				if (!KeyState.wasHeld(16400) && !KeyState.wasHeld(32832) && !KeyState.wasHeld(4100) && !KeyState.wasHeld(8448)) {
					switch (npcs[npcs.length - 1].groupIndex) {
					case 0:
						npcs[npcs.length - 1].changeState((byte) 0, false,
								true);
						break;
					case 1:
					case 3:
						npcs[npcs.length - 1].changeState((byte) 2, false,
								true);
						break;
					case 2:
						npcs[npcs.length - 1].changeState((byte) 1, false,
								true);
						break;
					}
				}
			}
			// 與NPC碰撞時的處理
			if (collided) {
				if (game.rank == 22) {
					// Touching kind 22 moves the current level's wave entry in cellStates from 0
					// to 1 and raises popup 7 once; findNodeIndex returning -1 skips this.
					if (game.battle.findNodeIndex(game.level) != -1) {
						if (game.battle.cellStates[game.battle.findNodeIndex(game.level)] == 0) {
							game.battle.cellStates[game.battle.findNodeIndex(game.level)] = 1;
							game.popupType = 7;
							game.popupShown = true;
						}
					}
				}
				// Mask 262176 acts on the touched NPC. For kind 22 it selects the area at the
				// player's position, remembers the cursor and switches to state 21; any other kind
				// runs the script's triggerEvent.
				if (KeyState.isHeld(262176)) {
					if (game.rank == 22) {
						game.battle.updateUnlockedCount();
						game.battle.selectedIndex = game.battle.findMapNode(
								(game.level - 17), npcs[npcs.length - 1].originX,
								npcs[npcs.length - 1].originY);
						game.battle.focusSelectedNode();
						// 記録座標
						game.cursor.push(game.screenState);
						game.setState((byte) 21);
					} else {
						game.script.triggerEvent();
					}
				}
			}
			// Mask 65536, and after chapter 2 mask 131072, leave the map for states 12 and 11,
			// remembering the cursor first.
			if (KeyState.isHeld(65536)) {
				// 記録座標
				game.cursor.push(game.screenState);
				game.setState((byte) 12);
				return;
			}
			if (KeyState.isHeld(131072) && game.chapter > 2) {
				// 記録座標
				game.cursor.push(game.screenState);
				game.setState((byte) 11);
				return;
			}
			// 進入地圖瀏覽模式
			if (KeyState.isHeld(1)) {
				// Before level 21, mask 1 enters browse mode. Bounds widen to 300 × 208 and the
				// camera centres on the selected node by subtracting half the 176 × 208 screen;
				// levels below 17 read mapNodes, later ones zoneBounds rows 4 and 5. From level 21
				// popup 8 is raised instead.
				if (game.level < 21) {
					browsing = true;
					game.canvas.setBounds(0, 0, 300, 208);
					game.battle.updateUnlockedCount();
					game.battle.selectedIndex = game.battle.findMapNode(
							(game.level - 17), npcs[npcs.length - 1].originX,
							npcs[npcs.length - 1].originY);
					if (game.level < 17) {
						game.canvas.moveTo(
								game.battle.mapNodes[0][game.battle.selectedIndex] - 88,
								game.battle.mapNodes[1][game.battle.selectedIndex] - 104);
					} else {
						game.canvas.moveTo(
								game.battle.zoneBounds[game.level - 17][4][game.battle.selectedIndex] - 88,
								game.battle.zoneBounds[game.level - 17][5][game.battle.selectedIndex] - 104);
					}
				} else {
					game.popupType = 8;
					game.popupShown = true;
				}
			}
		} else {
			// 地圖瀏覽模式：移動鏡頭
			if (KeyState.wasHeld(16400) || KeyState.isHeld(16400)) {
				// Browse mode moves the camera 10 pixels per frame with the direction keys.
				game.canvas.cameraX -= 10;
			} else if (KeyState.wasHeld(32832) || KeyState.isHeld(32832)) {
				game.canvas.cameraX += 10;
			} else if (KeyState.wasHeld(4100) || KeyState.isHeld(4100)) {
				game.canvas.cameraY -= 10;
				System.out.println("logic.c.CameraY=" + game.canvas.cameraY);
			} else if (KeyState.wasHeld(8448) || KeyState.isHeld(8448)) {
				game.canvas.cameraY += 10;
				System.out.println("logic.c.CameraY=" + game.canvas.cameraY);
			} else if (KeyState.isHeld(131073)) {
				// Leaving browse mode calls clipCamera to restore the floor's own camera bounds in
				// place of the 300-pixel-wide browse bounds.
				browsing = false;
				// 重新設置地圖畫面剪輯
				clipCamera();
			}
		}
	}

	/**
	 * Switches to the walking state for the current facing (4 up, 6 sideways, 5 down), calling
	 * changeState only when that state is not already active.
	 */
	private void updateNpcAnimation() {
		switch (npcs[npcs.length - 1].groupIndex) {
		case 0:
			if (npcs[npcs.length - 1].state != 4)
				npcs[npcs.length - 1].changeState((byte) 4, false, true);
			break;
		case 1:
		case 3:
			if (npcs[npcs.length - 1].state != 6)
				npcs[npcs.length - 1].changeState((byte) 6, false, true);
			break;
		case 2:
			if (npcs[npcs.length - 1].state != 5)
				npcs[npcs.length - 1].changeState((byte) 5, false, true);
			break;
		}

	}

	// 鏡頭置中於玩家
	final void centerCamera() {
		// Centres on the npcs entry at index npcs.length - 1, subtracting 88 and 104, half the
		// screen width and height.
		game.canvas.moveTo(
				npcs[npcs.length - 1].originX - 88,
				npcs[npcs.length - 1].originY - 104);
	}

	// 邏輯更新
	public final void update() {
		// While walking, update re-sorts for draw order, advances every NPC, then follows the
		// player unless skipSpawnRoll is set. In browse mode it only calls panCamera with a zero
		// step and 300 × 320 bounds.
		if (!browsing) {
			sortObjects();
			if (npcs != null) {
				for (int i = 0; i < npcs.length; i++) {
					npcs[i].update();
				}
			}
			if (!game.battle.skipSpawnRoll) centerCamera();
		} else {
			// 更新地圖模式座標
			game.canvas.panCamera(0, 0, 300, 320);
		}
	}

	// 渲染場
	public final void paint() {
		// Works out the visible tile range from the camera and redraws only the part of the ring
		// buffer that changed. It then copies the buffer to the screen, masks the margins of small
		// maps, and draws the objects and overlays.
		if (!browsing) {
			Graphics g = game.host.graphics;

			int cameraLeft = game.canvas.cameraX;
			int cameraTop = game.canvas.cameraY;

			// Inclusive tile range under the view: a camera at x 100 covers columns 3 to 8, since
			// 100 >> 5 = 3 and 276 >> 5 = 8.
			int firstCol = cameraLeft >> tileShift;
			int firstRow = cameraTop >> tileShift;
			int lastCol = (cameraLeft + viewWidth) >> tileShift;
			int lastRow = (cameraTop + viewHeight) >> tileShift;

			// 畫面剛開始載入時，繪製地圖
			if (needsRedraw) {
				// The first frame after init draws the whole range and records it in viewX0 to
				// viewY1.
				needsRedraw = false;
				// 繪地圖影格
				drawTiles(firstCol, firstRow, lastCol, lastRow);

				viewX0 = firstCol;
				viewY0 = firstRow;
				viewX1 = lastCol;
				viewY1 = lastRow;
			} else { // 地圖捲軸移動
				// 橫向移動
				if (viewX0 != firstCol || viewX1 != lastCol) {
					int drawFromX0, drawFromX1;
					// Moving right exposes columns viewX1 + 1 to lastCol; moving left exposes
					// firstCol to viewX0 - 1. Going from columns 3–8 to 4–9 draws only column 9,
					// into the slot that column 2 used, which is no longer on screen.
					if (viewX0 < firstCol || viewX1 < lastCol) {
						drawFromX0 = viewX1 + 1;
						drawFromX1 = lastCol;
					} else {
						drawFromX0 = firstCol;
						drawFromX1 = viewX0 - 1;
					}
					// 畫面繪製
					drawTiles(drawFromX0, firstRow, drawFromX1, lastRow);
					viewX0 = firstCol;
					viewX1 = lastCol;
				}

				// 縱向移動 換行
				if (viewY0 != firstRow || viewY1 != lastRow) {
					// Rows follow the same rule, drawn across the already updated column range.
					int drawFromY0, drawFromY1;
					if (viewY0 < firstRow || viewY1 < lastRow) {
						drawFromY0 = viewY1 + 1;
						drawFromY1 = lastRow;
					} else {
						drawFromY0 = firstRow;
						drawFromY1 = viewY0 - 1;
					}
					// 畫面渲染處理
					drawTiles(firstCol, drawFromY0, lastCol, drawFromY1);
					viewY0 = firstRow;
					viewY1 = lastRow;
				}
			}

			// 緩衝圖內起點X坐标
			firstCol = cameraLeft % bufferWidth;
			// 緩衝圖內起點Y坐标
			firstRow = cameraTop % bufferHeight;
			// 緩衝圖內終點X坐标
			lastCol = (cameraLeft + viewWidth) % bufferWidth;
			// 緩衝圖內終點Y坐标
			lastRow = (cameraTop + viewHeight) % bufferHeight;

			// 將環狀緩衝圖分段貼到畫面
			if (lastCol > firstCol) {
				// The view's corners are located in the buffer, and the copy is split wherever the
				// end wraps below the start. With bufferWidth 224 and camera x 100, the start is
				// 100 and the end is 276 % 224 = 52. So 124 pixels come from buffer x 100–223 and
				// the next 52 from x 0–51, drawn at screen x 124.
				if (lastRow > firstRow) {
					drawTile(g, bufferImage, firstCol, firstRow, 176, 208, 0, 0, 0);
				} else {
					// Vertical wrap only: the top piece is 208 - lastRow high, and the rest comes
					// from the buffer's top rows, drawn at screen y 208 - lastRow.
					drawTile(g, bufferImage, firstCol, firstRow, 176, 208 - lastRow, 0, 0, 0);
					drawTile(g, bufferImage, firstCol, 0, 176, lastRow, 0, 0, 208 - lastRow);
				}
			} else {
				if (lastRow > firstRow) {
					drawTile(g, bufferImage, firstCol, firstRow, 176 - lastCol, 208, 0, 0, 0);
					drawTile(g, bufferImage, 0, firstRow, lastCol, 208, 0, 176 - lastCol, 0);
				} else {
					// Both axes wrap, so the four corner regions of the buffer are copied to the
					// four quadrants of the screen.
					drawTile(g, bufferImage, firstCol, firstRow, 176 - lastCol, 208 - lastRow, 0, 0, 0);
					drawTile(g, bufferImage, firstCol, 0, 176 - lastCol, lastRow, 0, 0, 208 - lastRow);
					drawTile(g, bufferImage, 0, firstRow, lastCol, 208 - lastRow, 0, 176 - lastCol, 0);
					drawTile(g, bufferImage, 0, 0, lastCol, lastRow, 0, 176 - lastCol, 208 - lastRow);
				}
			}

			// X軸夾取時的黑色邊條渲染
			if (clampX == 1) {
				// For a centred small map cameraX is negative, and its magnitude is the width of
				// each black side band: 24 pixels each side of a 128-pixel map.
				clearRect(g, 0, 0, -(game.canvas.cameraX), 208, 0x0);
				clearRect(g, 176 + (game.canvas.cameraX), 0, -(game.canvas.cameraX), 208, 0x0);
			}

			// Y軸夾取時的黑色邊條渲染
			if (clampY == 1) {
				clearRect(g, 0, 0, 176, -(game.canvas.cameraY), 0x0);
				clearRect(g, 0, 208 + (game.canvas.cameraY), 176, -(game.canvas.cameraY), 0x0);
			}
			// 渲染物件陣列
			for (int i = 0; i < objectList.size; i++) {
				// Objects are drawn in the order sortObjects left them, with Entity tested before
				// TileMap.
				if (objectList.get(i) instanceof Entity) {
					((Entity) objectList.get(i)).render(game.canvas);
				} else if (objectList.get(i) instanceof TileMap) {
					((TileMap) objectList.get(i)).drawEntries(game.canvas);
				}
			}
			// 碰撞時在玩家頭上顯示提示圖示
			if (collided) {
				// The hint icon sits 45 pixels above the player's origin and shifts by one pixel
				// with the parity of frameTick.
				game.host.renderer.drawRotated(game.buttonImages[5], game.canvas.toScreenX(npcs[npcs.length - 1].originX), game.canvas.toScreenY(npcs[npcs.length - 1].originY - 45 - (game.frameTick % 2)), 0, Graphics.BOTTOM | Graphics.HCENTER);
			}
			// 左下角圖示繪製
			game.host.renderer.drawRotated(game.host.leftKeyImage, 0, 208, 0, Graphics.LEFT | Graphics.BOTTOM);
			// 右下角圖示繪製
			if (game.chapter > 2) {
				// The footer icon appears only after chapter 2, the same condition that enables
				// the mask-131072 shortcut in handleInput.
				game.host.renderer.drawRotated(game.host.rightKeyImage, 176, 208, 0, Graphics.RIGHT | Graphics.BOTTOM);
			}
		} else {
			// 地圖模式繪製
			game.battle.drawWorldMap();
			// Browse mode hands drawing to the battle map and sets screen mode 1.
			game.host.setScreenMode(1);
		}
	}
}

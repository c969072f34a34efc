/*
 * Loads a tile map by id, either from per-map asset files or from shared unpacked streams located
 * through id indexes, and draws and queries it. load first reads the resource id tables from the
 * .mapres data and registers them with ImageCache and Sprite, then reads the .map description in a
 * fixed field order into tile, row and block arrays and sets up event scripts. In paletteMode 1,
 * load reads from mapStreamShared and mapResStreamShared at offsets that initTables stores, so
 * initTables must have run first. drawRegion and isBlocked read the arrays that load fills, and
 * unload releases the resources and nulls those arrays.
 */
package app.table;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.DorrevikSdk;
import android.sowrdlengend.main.dangle.EquipSwitcher;
import engine.BitmapWrapper;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.ObjectList;
import engine.Painter;

import java.io.File;
import java.util.HashMap;

public final class TileMap {
	// 内部使用的加速构建的数据
	public static HashMap mapIndex = new HashMap();
	/**
	 * Maps a map id to {0, record start offset, record length} within the shared .mapres stream;
	 * initTables fills it and load reads entry 1.
	 */
	public static HashMap mapResIndex = new HashMap();
	/**
	 * load moves this stream's position to a record start on every call instead of opening a new
	 * stream, so each load leaves the position changed.
	 */
	public static ByteStream mapStreamShared = null;
	public static ByteStream mapResStreamShared = null;

	/**
	 * halfWidth and halfHeight are set by load as tileWidth / 2 and tileHeight / 2.
	 */
	public byte halfHeight, halfWidth, tileHeight, tileWidth; // 图块宽高数据
	/**
	 * Indexed [block layer][row][col]; 0 means no entry, otherwise isBlocked tests the low four
	 * bits of value minus one.
	 */
	public byte[][][] blockLayers; // 阻挡层
	/**
	 * Entry 0 is the tile layer count and entry 3 the block layer count; load reads all four from
	 * the file.
	 */
	public byte[] layerCounts; // 0:地图层
	// 事件数据
	public byte[][] eventTypes;
	/**
	 * Parallel to eventTypes: for each event slot, its script ids read as unsigned 16-bit values.
	 */
	public int[][] eventIds;
	/**
	 * Packed as 0xRRGGBB from three file bytes.
	 */
	public int fillColor;
	public byte layerFlags;
	/**
	 * Indexed [layer][row][col]; the unsigned byte minus one indexes spriteIds and spriteFrames,
	 * and a stored 0 becomes -1.
	 */
	public byte[][][] tileLayers; // 地图资源，从0开始；-1：空图块
	public String mapName; // 地图名
	public short mapId; // 地图ID
	public short columns, rows; // 行与列的总个数
	/**
	 * Example: 200 columns of 24-pixel tiles give pixelWidth 4800; the product is truncated to a
	 * short.
	 */
	public short pixelWidth, pixelHeight; // 像素宽高
	/**
	 * One byte per cell, read after the tile layers of each row; rowLayerZ is read right after it
	 * and getAttributeAt returns its value minus one.
	 */
	public byte[][] rowLayerY;
	public byte[][] rowLayerZ;
	/**
	 * Resource ids from the first .mapres block; load registers them with ImageCache using op 1,
	 * and unload uses op 2.
	 */
	public short[] primaryTable = null;
	// 资源
	public short[] secondaryTable = null;
	/**
	 * spriteIds, spriteFrames and spriteExtras are parallel arrays, indexed by a tile byte minus
	 * one.
	 */
	short[] spriteIds; // 贴图ID，精灵ID
	byte[] spriteFrames; // 贴图帧
	byte[] spriteExtras;
	public BitmapWrapper surface = null; // 画布的图片内容
	public CanvasHolder graphics = null; // 画布的画板

	public ObjectList effectList;

	/**
	 * drawRegion paints fillColor for cells outside 0..viewWidth and 0..viewHeight instead of
	 * drawing tiles.
	 */
	public int viewWidth, viewHeight;

	/**
	 * Holds the high 12 bits of each 16-bit entry; tileAttributes holds the low 4 bits.
	 */
	public short[] tileIndices;
	public byte[] tileAttributes;

	public TileMap() {
		// Allocated here so load can store all four layer counts.
		layerCounts = new byte[4];
	}

	public static TileMap load(int id) {
		TileMap map = new TileMap();
		// 读map资源{{资源块1，资源块N}，{资源块1，资源块M}};
		if (map.primaryTable == null || map.secondaryTable == null) {
			short count = 0;
			ByteStream stream = null;
			short count1 = 0;
			short[][] res = new short[2][];
			if (ImageCache.paletteMode == 1) {
				int[] array = (int[]) mapResIndex.get(new Integer(id));
				stream = mapResStreamShared;
				mapResStreamShared.position = array[1];
			} else if (ImageCache.paletteMode == 0) {
				stream = ByteStream.openAsset((ImageCache.mapDir + id) + ".mapres");
			}
			// The first resource block is an unsigned byte count followed by that many shorts.
			count = stream.readUnsignedByte();
			if (count > 0) {
				res[0] = new short[count];
				for (short i = 0; i < count; i++) {
					res[0][i] = stream.readShort();
				}
			}
			// 读区域资源
			if (stream.position < stream.length) {
				count1 = stream.readUnsignedByte();
				if (count1 > 0) {
					res[1] = new short[count1];
					for (short j = 0; j < count1; j++) {
						res[1][j] = (short) stream.readShort();
					}
				}
			}
			if (ImageCache.bufferMode == 0)
				stream.save();
			// 加载场景资源
			if (map.primaryTable == null) {
				map.primaryTable = res[0];
				// Op 1 here pairs with op 2 in unload for the same table.
				ImageCache.updateImageRefs(map.primaryTable, (byte) 1);
			}
			// 加载区域资源
			if (map.secondaryTable == null) {
				map.secondaryTable = res[1];
				Sprite.applyLoadOps(map.secondaryTable, 1);
			}
		}
		// Op 8 with a null table is applied only after both tables have been registered.
		Sprite.applyLoadOps(null, 8);
		ImageCache.updateImageRefs((short[]) null, (byte) 8);
		// 读取描述文件
		ByteStream stream = null;
		if (ImageCache.paletteMode == 1) {
			int[] array = (int[]) mapIndex.get(new Integer(id));
			stream = mapStreamShared;
			mapStreamShared.position = array[1];
		} else if (ImageCache.paletteMode == 0) {
			stream = ByteStream.openAsset(ImageCache.mapDir + id + ".map");
		}
		int count = 0;
		// Fields are read strictly in file order, so any layout change must be mirrored in this
		// sequence.
		map.mapName = stream.readString(); // 地图名字
		map.mapId = stream.readShort(); // 地图ID
		map.layerFlags = stream.readByte(); // 地图层信息
		map.columns = stream.readShort(); // 地图分成小格子的列数
		map.rows = stream.readShort(); // 地图分成小格子的行数
		map.tileWidth = stream.readByte(); // 划格大小
		map.tileHeight = stream.readByte(); // 划格大小
		map.pixelWidth = (short) (map.columns * map.tileWidth); // 地图的像素宽
		map.pixelHeight = (short) (map.rows * map.tileHeight); // 地图的像素高
		// Example: bytes 0x10, 0x20, 0x30 give 0x102030.
		map.fillColor = ((stream.readByte() & 0xFF) << 16) | ((stream.readByte() & 0xFF) << 8)
				| (stream.readByte() & 0xFF); // 填充颜色
		for (short i = 0; i < 4; i++) { // 图层信息
			map.layerCounts[i] = stream.readByte(); // 图层个数
		}
		map.halfWidth = (byte) (map.tileWidth / 2);
		map.halfHeight = (byte) (map.tileHeight / 2);
		// Each sprite entry is a short id, a frame byte and an extra byte.
		count = stream.readUnsignedByte();
		if (count > 0) { // 地图贴图
			map.spriteExtras = new byte[count];
			map.spriteFrames = new byte[count];
			map.spriteIds = new short[count];
			for (short i = 0; i < count; i++) {
				map.spriteIds[i] = stream.readShort();
				map.spriteFrames[i] = stream.readByte();
				map.spriteExtras[i] = stream.readByte();
			}
		}
		count = (short) stream.readUnsignedByte();
		if (count > 0) {
			map.tileAttributes = new byte[count];
			map.tileIndices = new short[count];
			for (int i = 0; i < count; i++) {
				// Example: 0x1234 gives tile index 0x123 and attribute 4.
				int tmp = stream.readUnsignedShort();
				map.tileIndices[i] = (short) ((tmp >> 4) & 0xFFFF);
				map.tileAttributes[i] = (byte) (tmp & 0x0F);
			}
		}
		// 地图事件
		count = (short) stream.readUnsignedByte();
		if (count > 0) {
			short typeCount = 0;
			map.eventTypes = new byte[count][];
			map.eventIds = new int[count][];
			// Each event slot holds an unsigned byte count, then entries of a type byte and an id
			// short.
			for (short event = 0; event < map.eventTypes.length; event++) {
				typeCount = (short) ((short) stream.readUnsignedByte());
				map.eventTypes[event] = new byte[typeCount];
				map.eventIds[event] = new int[typeCount];
				for (int i = 0; i < typeCount; i++) {
					map.eventTypes[event][i] = stream.readByte();
					map.eventIds[event][i] = stream.readShort() & 0xffff;
					// A script is created only when none exists for that id; every type seen sets
					// its flag, and type 5 starts a task at once with the slot index.
					if (ScriptEngine.getScript(map.eventIds[event][i]) == null)
						ScriptEngine.createScript(map.eventIds[event][i]);
					ScriptEngine.flagBits[map.eventTypes[event][i]] = 1;
					if (map.eventTypes[event][i] == 5)
						ScriptEngine.newTask(5, map.eventIds[event][i], null, event);
				}
			}
		}
		// 读取图层信息
		{
			// After allocation the cells are read row by row: for each row, every tile layer's
			// column bytes, then the rowLayerY row, the rowLayerZ row, then every block layer's
			// row.
			map.tileLayers = new byte[map.layerCounts[0]][][];
			for (short i = 0; i < map.layerCounts[0]; i++) {
				map.tileLayers[i] = new byte[map.rows][];
			}
			map.rowLayerZ = new byte[map.rows][];
			map.rowLayerY = new byte[map.rows][];
			count = map.layerCounts[3];
			map.blockLayers = new byte[count][][];
			for (short i = 0; i < count; i++) {
				map.blockLayers[i] = new byte[map.rows][];
			}
			for (short i = 0; i < map.rows; i++) {
				for (short j = 0; j < map.layerCounts[0]; j++) {
					map.tileLayers[j][i] = new byte[map.columns];
					map.tileLayers[j][i] = stream.readBytes(map.columns);
				}
				map.rowLayerY[i] = new byte[map.columns];
				map.rowLayerZ[i] = new byte[map.columns];
				map.rowLayerY[i] = stream.readBytes(map.columns);
				map.rowLayerZ[i] = stream.readBytes(map.columns);
				for (short j = 0; j < count; j++) {
					map.blockLayers[j][i] = new byte[map.columns];
					map.blockLayers[j][i] = stream.readBytes(map.columns);
				}
			}
		}
		if (ImageCache.bufferMode == 0)
			stream.save();
		return map;
	}

	/**
	 * Does nothing in bufferMode 0. Otherwise it extracts map.bin into Res, retrying once when
	 * initStep is 0 and unzip returns 0, then indexes map.map and map.mapres, whose records are an
	 * int key, an int length and a payload.
	 */
	public static void initTables() {
		if (ImageCache.bufferMode == 0)
			return;
		if (DorrevikSdk.initStep == 0)
			ByteStream.writeAssetFile(ImageCache.mapDir + "map.bin", "",
					"map.bin");
		if (ByteStream.unzipInto(AggroManager.fileBasePath + "map.bin",
				"Res") == 0 && DorrevikSdk.initStep == 0) {
			ByteStream.writeAssetFile(ImageCache.mapDir + "map.bin", "",
					"map.bin");
			if (ByteStream.unzipInto(AggroManager.fileBasePath + "map.bin",
					"Res") == 0) {
				// An extraction failure is only printed; the method still goes on to open the
				// files.
				try {
					throw new Exception("解压map.bin失败，无法找到该文件");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		int save;
		// 索引项：{0, 数据起始位置, 数据长度}
		ByteStream stream = ByteStream.openCacheFile("Res"
				+ File.separator + "map.map");
		mapStreamShared = stream;
		// Example: key 7 with length 300 at position 0 gives entry {0, 8, 300}, and the next
		// record starts at 308.
		while (stream.position < stream.length) {
			int key = stream.readInt();
			save = stream.readInt();
			mapIndex.put(new Integer(key), new int[] { 0,
					stream.position, save });
			stream.skip(save);
		}
		stream = ByteStream.openCacheFile("Res"
				+ File.separator + "map.mapres");
		mapResStreamShared = stream;
		while (stream.position < stream.length) {
			int key = stream.readInt();
			save = stream.readInt();
			mapResIndex.put(new Integer(key), new int[] { 0,
					stream.position, save });
			stream.skip(save);
		}
	}

	/**
	 * Releases resources with op 2, then nulls the arrays and releases each effect. The code
	 * dereferences tileLayers, rowLayerZ, blockLayers and effectList without null checks, so the
	 * map must be fully loaded and have an effect list.
	 */
	public static void unload(TileMap map) {
		int i = 0;
		map.mapName = null;
		map.spriteExtras = null;
		map.spriteFrames = null;
		map.spriteIds = null;
		Sprite.applyLoadOps(map.secondaryTable, 2);
		ImageCache.updateImageRefs(map.primaryTable, (byte) 2);
		map.primaryTable = null;
		map.tileAttributes = null;
		map.tileIndices = null;
		map.secondaryTable = null;
		for (i = 0; map.eventTypes != null && i < map.eventTypes.length; i++) {
			map.eventTypes[i] = null;
			map.eventIds[i] = null;
		}
		map.eventIds = null;
		map.eventTypes = null;
		for (i = 0; i < map.tileLayers.length; i++) {
			for (int j = 0; j < map.tileLayers[i].length; j++) {
				map.tileLayers[i][j] = null;
			}
			map.tileLayers[i] = null;
		}
		int j;
		j = map.tileLayers.length;
		for (i = 0; i < map.rowLayerZ.length; i++) {
			map.rowLayerZ[i] = null;
			map.rowLayerY[i] = null;
		}
		map.tileLayers = null;
		map.rowLayerZ = null;
		map.rowLayerY = null;
		for (i = 0; i < map.blockLayers.length; i++) {
			for (int k = 0; k < j; k++)
				map.blockLayers[i][k] = null;
			map.blockLayers[i] = null;
		}
		map.blockLayers = null;
		// Each item is cast to EquipSwitcher and released before the list is cleared.
		for (i = 0; i < map.effectList.size; i++) {
			((EquipSwitcher) map.effectList.items[i]).release();
		}
		map.effectList.clear();
		map.effectList = null;
		map.layerCounts = null;
	}

	/**
	 * Draws rowCount rows from rowStart, starting at pixel (nStartPxX, nStartPxY) and moving down
	 * tileHeight per row. Rows and cells outside the map or the view are filled with fillColor.
	 */
	public static void drawRegion(TileMap map, CanvasHolder g, int nStartPxX,
			int nStartPxY, int colStart, int rowStart, int colCount,
			int rowCount) {
		for (int row = rowStart; row < rowStart + rowCount; row++) {
			// Example: with tileHeight 16, nStartPxY -16 lies fully above the view, so the row is
			// filled.
			if (row < 0 || row >= map.rows || nStartPxY <= -map.tileHeight
					|| nStartPxY >= map.viewHeight) {
				Painter.setColor(map.fillColor);
				Painter.fillRectStyled(g, nStartPxX, nStartPxY, map.tileWidth * colCount, map.tileHeight);
				nStartPxY += map.tileHeight;
			} else {
				int x = nStartPxX;
				for (int col = colStart; col < colStart + colCount;) {
					if (col < 0 || col >= map.columns || x <= -map.tileWidth || x >= map.viewWidth) {
						Painter.setColor(map.fillColor);
						Painter.fillRectStyled(g, x, nStartPxY, map.tileWidth, map.tileHeight);
						x += map.tileWidth;
						col++;
						continue;
					}
					// Layers are drawn from 0 upward, so higher layers overdraw lower ones.
					for (int layer = 0; layer < map.layerCounts[0]; ++layer) {
						short tileIdx = (short) (((short) map.tileLayers[layer][row][col]) & 0xFF);
						tileIdx = (short) (tileIdx - 1);
						// An empty base-layer cell paints the fill color, while an empty
						// upper-layer cell leaves what is already drawn below it.
						if (tileIdx == -1) {
							if (layer != 0) {
								continue;
							}
							Painter.setColor(map.fillColor);
							Painter.fillRectStyled(g, x, nStartPxY, map.tileWidth, map.tileHeight);
							continue;
						}
						ImageCache.drawBlock(g,
								(short) map.spriteIds[tileIdx], map.spriteFrames[tileIdx] & 0xFF, x, nStartPxY, 0);
					}
					x += map.tileWidth;
					col++;
				}
				nStartPxY += map.tileHeight;
			}
		}
	}

	/**
	 * Cells outside the map count as blocked, and a layer past the block layers counts as open.
	 * Example: byte 0x11 gives 16, whose low nibble is 0, so open; 0x12 gives 17, so blocked.
	 */
	public static boolean isBlocked(TileMap map, int layer, int col, int row, int extra) {
		if (row >= map.rows || row < 0 || col < 0 || col >= map.columns)
			return true;
		if (layer >= map.blockLayers.length)
			return false;
		short val = (short) (((short) map.blockLayers[layer][row][col]) & 0xFF);
		val = (short) (val - 1);
		return (val == -1) ? false : ((val & 0xF) == 0 ? false : true);
	}

	public final short getAttributeAt(int col, int row) {
		// Indexes row first; a stored 0 returns -1, and bytes above 127 become negative before the
		// subtraction.
		return (short) (rowLayerZ[row][col] - 1);
	}

}

/*
 * Holds one animated sprite's decoded data and a static registry of all sprite instances. The data
 * covers typed block rectangles, image parts, per-group part lists with packed offsets, and states
 * whose frames name a group, a time, an offset and a list of collision box indexes. applyLoadOps
 * drives the lifecycle: it adds or drops references, parses pending sprites through loadFrames and
 * removes unreferenced ones. loadFrames reads either a per-sprite asset or a section of the packed
 * archive that initSprFile indexes. Drawing and measuring go state → frame → group → part through
 * getFrameInfo. Parts flagged as replaceable are drawn from BlockTable equipment frames instead.
 * Several static scratch arrays are shared, so each call's result is overwritten by the next call.
 */
package app.table;

import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import game.data.BlockTable;
import game.data.Path;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.DangleScreen;
import android.sowrdlengend.main.dangle.DorrevikSdk;
import android.sowrdlengend.main.dangle.Item;
import android.sowrdlengend.main.dangle.TileSize;

import java.io.File;
import java.util.HashMap;

public final class Sprite
{
	/**
	 * First byte of the sprite stream, read by loadFrames.
	 */
	public byte		version						= 0x00;
	public short	id;
	/**
	 * Image ids read by readResIds; non-null exactly while this sprite holds its image references
	 * in ImageCache, which addRef takes and decRef gives back at a count of zero.
	 */
	public short 	imageData[]					= null;
	/**
	 * Type code per block rectangle, taken from the top three bits of the block's first word, so
	 * 0–7; the box helpers treat 1 as attack, 4 as hit and 2 as the trigger box.
	 */
	public byte		blockTypes[]				= null;
	public Rect2	blockRects[]				= null;
	/**
	 * One byte per block, filled only when loadType is 2; getBoxForState matches against it.
	 */
	public byte		blockFrameIds[]				= null;
	/**
	 * Pairs of {replace id, equipment frame}; the frame slot is read as 0, and draw code treats 0
	 * as "no substitution". replaceFrameIndex is assigned this same array, so a write through
	 * either name is seen by both.
	 */
	public short	replaceFrames[][]			= null;
	public short	replaceFrameIndex[][]		= null;
	/**
	 * One id per state; isLoaded reports a sprite as loaded when this is non-null.
	 */
	public short 	stateIds[]					= null;
	/**
	 * blockGroups[state][frame] is an index into frameParts.
	 */
	public short 	blockGroups[][]				= null;
	public byte 	groupFlags[][] 				= null;
	public byte 	groupTimes[][] 				= null;
	/**
	 * Low 10 bits of a frame's 16-bit time word; getGroupIndex searches these.
	 */
	public short 	groupOffsets[][] 			= null;
	/**
	 * collisionBoxes[state][frame] lists indexes into blockRects and blockTypes; readers mask each
	 * index with 0xffff.
	 */
	public short	collisionBoxes[][][]		= null;
	/**
	 * Added to each frame duration in steps of 50 (getFrameDuration), so -2 shortens every frame
	 * by 100, floored at 0.
	 */
	public byte		timeOffset;
	short 			partIds[];
	byte 			partFlags[];
	/**
	 * frameParts[group][part] holds two packed words: word 0 has the replace flag in bit 0 and the
	 * part index in bits 1–11; word 1 has x+1024 in bits 0–10 and y+1024 in bits 11–21.
	 */
	int 			frameParts[][][];
	/**
	 * Replace id for each flagged part; rows exist only for groups that contain a flagged part,
	 * and all other rows stay null.
	 */
	short 			replaceIds[][];

	public short	refCount;
	/**
	 * When non-zero, the 0x08 pass of applyLoadOps still counts unreferenced sprites but does not
	 * release or remove them.
	 */
	public static byte delayLimit 				= 0x00;
	/**
	 * When 1, drawBlockFull outlines the frame's attack boxes in red after drawing.
	 */
	public static byte animFrame 				= 0x00;
	/**
	 * getOrLoad records newly created sprites here for loadType 0; decRef treats membership as one
	 * extra reference and drops it together with the entry.
	 */
	public static ObjectList primaryCache 		= new ObjectList();
	public static ObjectList secondaryCache 	= new ObjectList();

	/**
	 * The cpuLevel read picks timeOffset: 0 keeps frame durations as stored, and any other level
	 * shortens each frame by 100.
	 */
	public Sprite()
	{
		if (GameConfig.cpuLevel == 0x00) timeOffset = 0x00;
		else timeOffset = (byte)(-2);
	}

	/**
	 * Writes the type 1 boxes of frame j of state i into ar1, or into the shared hitBoxes when
	 * null is passed, and returns how many it wrote. An out-of-range state returns 0, and an
	 * out-of-range frame is read as frame 0.
	 */
	public static int collectAttackBoxes(Sprite sprite, int i, int j , Rect2 ar1[])
	{
		if(ar1 == null) ar1 = hitBoxes;
		int k = 0;
		if(sprite.collisionBoxes == null) GeneralUtils.logIfEnabled(0x04, "\u83b7\u53d6\u78b0\u649e\u6846\u5931\u8d25:" + sprite.id + "," + i + "," + j);
		if(i < 0 || i >= sprite.collisionBoxes.length) return k;
		if(j >= sprite.collisionBoxes[i].length || j < 0)
		{
			GeneralUtils.logIfEnabled(0x40, "getAtkColl:\u627e\u4e0d\u5230\u6240\u9700\u8981\u7684\u5e27" + j);
			j = 0;
		}
		if(sprite.collisionBoxes[i][j] != null)
		{
			for(int l = 0; l < sprite.collisionBoxes[i][j].length; l++)
			{
				// Indexes are masked to unsigned so that 16-bit entries up to 65535 address the
				// block arrays.
				int i1 = sprite.collisionBoxes[i][j][l] & 0xffff;
				if(sprite.blockTypes[i1] == 1)
				{
					ar1[k] = sprite.blockRects[i1];
					k++;
				}
			}

		}
		return k;
	}

	/**
	 * Looks only at frame 0 of state 0: the first type 4 box wins, then the first type 2 box, and
	 * otherwise the tile-sized nullBox. The box is always stored in ar1[0], or in defaultHitBoxes
	 * when null is passed, and the method always returns 1.
	 */
	public static int pickBaseBox(Sprite sprite, Rect2 ar1[])
	{
		if(ar1 == null) ar1 = defaultHitBoxes;
		if(sprite.collisionBoxes[0x00] != null && sprite.collisionBoxes[0x00][0x00] != null)
		{
			for(int i = 0; i < sprite.collisionBoxes[0x00][0x00].length; i++)
			{
				int j = sprite.collisionBoxes[0x00][0x00][i] & 0xffff;
				if(sprite.blockTypes[j] == 4)
				{
					ar1[0x00] = sprite.blockRects[j];
					return 1;
				}
			}
			// This second scan runs only when no type 4 box was found.
			for(int k = 0; k < sprite.collisionBoxes[0x00][0x00].length; k++)
			{
				int l = sprite.collisionBoxes[0x00][0x00][k] & 0xffff;
				if(sprite.blockTypes[l] == 2)
				{
					ar1[0x00] = sprite.blockRects[l];
					return 1;
				}
			}
		}
		// nullBox is a shared static; callers that change the returned rectangle change it for
		// every later caller.
		ar1[0x00] = nullBox;
		return 1;
	}

	/**
	 * Decodes part k of frame j of state i into the shared tmpFrameState: [0] part count of the
	 * group, [1] part index, [2] x, [3] y, [4] image id, [5] part flags, [6] replace flag. For
	 * example, word 0 = 7 gives part index 3 with the flag set; a word 1 whose low field is 1034
	 * and high field 1014 gives x 10 and y -10. The array is reused, so read it before calling
	 * again.
	 */
	private int[] getFrameInfo(int i, int j, int k)
	{
		tmpFrameState[0x00] = -1;
		int l = blockGroups[i].length;
		// An out-of-range frame returns [0] = -1 with slots 1–6 left from the previous call, so
		// only [0] is meaningful here.
		if(j < 0 || j >= l) return tmpFrameState;
		short groupId = blockGroups[i][j];
		int ai[][] = frameParts[groupId];
		tmpFrameState[0x00] = ai.length;
		// A group with no parts leaves [0] = 0 and skips decoding.
		if(tmpFrameState[0x00] > 0)
		{
			tmpFrameState[0x01] = ((ai[k][0x00] >> 1) & 0x7ff);
			tmpFrameState[0x02] = (((ai[k][0x01] >> 0) & 0x7ff) - 1024);
			tmpFrameState[0x03] = (((ai[k][0x01] >> 0xb) & 0x7ff) - 1024);
			tmpFrameState[0x04] = partIds[tmpFrameState[0x01]] & 0xffff;
			tmpFrameState[0x05] = partFlags[tmpFrameState[0x01]] & 0xff;
			tmpFrameState[0x06] = ai[k][0x00] & 1;
		}
		return tmpFrameState;
	}

	/**
	 * Returns the type 4 boxes for frame j of state i, falling back in order to frame 0 of the
	 * same state, frame 0 of state 0, and finally the single type 2 box from collectTriBoxes. For
	 * example, state 3 frame 5 with no type 4 box tries state 3 frame 0, then state 0 frame 0, and
	 * then collectTriBoxes(0, 0), which always adds one box. The result therefore always has at
	 * least one box.
	 */
	public static int collectHitBoxes(Sprite sprite, int i, int j , Rect2 ar1[])
	{
		if(ar1 == null) ar1 = pasvBoxes;
		int k = 0;
		if(sprite.collisionBoxes == null) GeneralUtils.logIfEnabled(0x04, "\u83b7\u53d6\u78b0\u649e\u6846\u5931\u8d25:" + sprite.id + "," + i + "," + j);
		if(i >= 0 && i < sprite.collisionBoxes.length)
		{
			if(j >= sprite.collisionBoxes[i].length || j < 0)
			{
				GeneralUtils.logIfEnabled(0x40, "getPasvColl:\u627e\u4e0d\u5230\u6240\u9700\u8981\u7684\u5e27" + j);
				j = 0;
			}
			if(sprite.collisionBoxes[i][j] != null)
			{
				for(int l = 0; l < sprite.collisionBoxes[i][j].length; l++)
				{
					int i1 = sprite.collisionBoxes[i][j][l] & 0xffff;
					if(sprite.blockTypes[i1] == 4)
					{
						ar1[k] = sprite.blockRects[i1];
						k++;
					}
				}

			}
			// Requested frame had no hit box, so frame 0 of the same state is tried; when j was
			// already 0 that frame was just searched.
			if(j != 0 && k == 0)
			{
				if(sprite.collisionBoxes[i][0x00] != null)
				{
					for(int j1 = 0; j1 < sprite.collisionBoxes[i][0x00].length; j1++)
					{
						int k1 = sprite.collisionBoxes[i][0x00][j1] & 0xffff;
						if(sprite.blockTypes[k1] == 4)
						{
							ar1[k] = sprite.blockRects[k1];
							k++;
						}
					}

				}
				j = 0x00;
			}
			// Still empty, so the indexes are reset so that the final type 2 search also uses
			// state 0 frame 0.
			if(k == 0)
			{
				if(sprite.collisionBoxes[0x00][0x00] != null)
				{
					for(int l1 = 0; l1 < sprite.collisionBoxes[0x00][0x00].length; l1++)
					{
						int i2 = sprite.collisionBoxes[0x00][0x00][l1] & 0xffff;
						if(sprite.blockTypes[i2] == 4)
						{
							ar1[k] = sprite.blockRects[i2];
							k++;
						}
					}

				}
				j = 0x00;
				i = 0x00;
			}
		}

		// An out-of-range state skips every search above and goes straight here with its original
		// indexes.
		if(k == 0) k = collectTriBoxes(sprite, i, j, ar1);
		return k;
	}

	/**
	 * Builds a rectangle from the position of part k to the position of part l in the same frame;
	 * width and height are the differences, so they are negative when l lies above or left of k.
	 */
	public static Rect2 getDrawRect(Sprite sprite, int i, int j, int k, int l)
	{
		Rect2 rect = GeneralUtils.obtainLineSegment();
		int ai[] = getBlockXYInto(sprite, i, j, k, tmpPos);
		rect.left = ai[0];
		rect.top = ai[1];
		// The first point is copied into the rectangle before this call, because both lookups
		// write into the same shared tmpPos array.
		ai = getBlockXYInto(sprite, i, j, l, ai);
		rect.width = (ai[0] - rect.left);
		rect.height = (ai[1] - rect.top);
		rect.right = ai[0];
		rect.bottom = ai[1];
		return rect;
	}

	/**
	 * Takes only the first type 2 box of frame 0 of state 0, or nullBox when there is none, stores
	 * it in ar1[0] (hitBoxesB when null is passed) and returns 1.
	 */
	public static int pickFallbackBox(Sprite sprite, Rect2 ar1[])
	{
		if(ar1 == null) ar1 = hitBoxesB;
		if(sprite.collisionBoxes[0x00] != null && sprite.collisionBoxes[0x00][0x00] != null)
		{
			for(int i = 0; i < sprite.collisionBoxes[0x00][0x00].length; i++)
			{
				int j = sprite.collisionBoxes[0x00][0x00][i] & 0xffff;
				if(sprite.blockTypes[j] == 2)
				{
					ar1[0x00] = sprite.blockRects[j];
					return 1;
				}
			}
		}
		ar1[0x00] = nullBox;
		return 1;
	}

	/**
	 * Finds the first type 2 box, searching the requested frame, then frame 0 of the same state,
	 * then frame 0 of state 0, and falling back to nullBox. It writes only ar1[0] (triBoxes when
	 * null is passed) and always returns 1.
	 */
	public static int collectTriBoxes(Sprite sprite, int i, int j , Rect2 ar1[])
	{
		if(ar1 == null) ar1 = triBoxes;
		if(sprite.collisionBoxes == null) GeneralUtils.logIfEnabled(0x04, "\u83b7\u53d6\u78b0\u649e\u6846\u5931\u8d25:" + sprite.id + "," + i + "," + j);
		if(i >= 0 && i < sprite.collisionBoxes.length)
		{
			if(j >= sprite.collisionBoxes[i].length || j < 0)
			{
				GeneralUtils.logIfEnabled(64, "getTriColl:\u627e\u4e0d\u5230\u6240\u9700\u8981\u7684\u5e27" + j);
				j = 0;
			}
			if(sprite.collisionBoxes[i][j] != null)
			{
				for(int k = 0; k < sprite.collisionBoxes[i][j].length; k++)
				{
					int l = sprite.collisionBoxes[i][j][k] & 0xffff;
					if(sprite.blockTypes[l] == 2)
					{
						ar1[0x00] = sprite.blockRects[l];
						return 1;
					}
				}
			}
			// The clamped j is used, and the check is skipped for state 0 because the search below
			// covers state 0 frame 0 anyway.
			if(i != 0 && j != 0 && sprite.collisionBoxes[i][0x00] != null)
			{
				for(int i1 = 0; i1 < sprite.collisionBoxes[i][0x00].length; i1++)
				{
					int j1 = sprite.collisionBoxes[i][0x00][i1] & 0xffff;
					if(sprite.blockTypes[j1] == 2)
					{
						ar1[0x00] = sprite.blockRects[j1];
						return 1;
					}
				}
			}
		}
		if(sprite.collisionBoxes[0x00][0x00] != null)
		{
			for(int k1 = 0; k1 < sprite.collisionBoxes[0x00][0x00].length; k1++)
			{
				int l1 = sprite.collisionBoxes[0x00][0x00][k1] & 0xffff;
				if(sprite.blockTypes[l1] == 2)
				{
					ar1[0x00] = sprite.blockRects[l1];
					return 1;
				}
			}
		}
		ar1[0x00] = nullBox;
		return 1;
	}

	/**
	 * Flag bits: 0x01 creates missing sprites and adds a reference to each id; otherwise 0x02
	 * drops a reference from each existing id; 0x04 parses sprites that are referenced but not
	 * loaded; 0x08 handles unreferenced sprites. The bits combine, so loadTemp's 0x05 references
	 * and parses in one call. Returns the number of sprites parsed plus the number of unreferenced
	 * sprites met. Only 0x01 and 0x02 read ids.
	 */
	public static int applyLoadOps(short ids[], int flags)
	{
		int st = 0x00;
		if(ids != null) 
		{
			int size = ids.length;
			if((flags & 0x01) != 0)
			{
				for(int i = 0; i < size; i++)
				{
					Sprite sprite = findById(ids[i]);
					if(sprite == null)
					{
						sprite = new Sprite();
						sprite.id = ids[i];
						sprites.add(sprite);
					}
					sprite.addRef();
				}
			}
			else
			{
				if((flags & 0x02) != 0)
				{
					for(int i = 0; i < size; i++)
					{
						Sprite sprite = findById(ids[i]);
						if(sprite != null)
						{
							sprite.decRef();
						}
					}
				}
			}
		}
		if((flags & 0x04) != 0)
		{
			// With the cursor at -1, every pending sprite is parsed in one call; with the cursor
			// at 0 or more, the scan resumes at that position.
			if(loadCursor >= 0)
			{
				// loads at most one pending sprite per call
				while(loadCursor < sprites.size)
				{
					Sprite sprite = (Sprite)sprites.items[loadCursor++];
					if(sprite.refCount > 0 && sprite.isLoaded() == 0)
					{
						GeneralUtils.logIfEnabled(0x02, "\u8f7d\u5165SPR:" + sprite.id);
						loadFrames(sprite, (byte)0x00);
						st++;
						break;
					}
				}
				// Once the cursor passes the end, it returns to -1, so the next 0x04 call takes
				// the all-at-once branch.
				if(loadCursor >= sprites.size) loadCursor = -1;
			}
			else
			{
				for(int i = 0; i < sprites.size; i++) 
				{
					Sprite sprite = (Sprite)sprites.items[i];
					if(sprite.refCount > 0 && sprite.isLoaded() == 0)
					{
						GeneralUtils.logIfEnabled(0x02, "\u8f7d\u5165SPR:" + sprite.id);
						loadFrames(sprite, (byte)0x00);
						st++;
					}
				}	
			}
		}
		// Frees the frame data of sprites whose count has fallen to zero or below and removes them
		// from the registry.
		if((flags & 0x08) != 0)
		{
			for(int i = 0; i < sprites.size; i++)
			{
				Sprite sprite = (Sprite)sprites.items[i];
				if(sprite.refCount <= 0)
				{
					if(delayLimit == 0x00)
					{
						GeneralUtils.logIfEnabled(0x02, "\u91ca\u653eSPR:" + sprite.id);
						// one dropped before a 0x04 pass loaded it holds no frame data to release
						if(sprite.isLoaded() != 0) sprite.release();
						// Stepping i back rechecks the slot, because removeAt shifts the next
						// sprite into position i.
						sprites.removeAt(i);
						i--;
					}
					// Counted even when delayLimit keeps the sprite in place.
					st++;
				}
			}

		}
		return st;
	}

	/**
	 * Linear scan of the registry that returns the first match; a miss is logged and returns null.
	 */
	public static Sprite findById(int id)
	{
		for (int i = 0; i < sprites.size; i++) 
		{
			Sprite sprite = (Sprite)sprites.items[i];
			if(sprite.id == id) return sprite;
		}
		GeneralUtils.logIfEnabled(0x04, "CSpr.Get(" + id + ") \u83b7\u53d6\u5931\u8d25");
		return null;
	}

	/**
	 * Same computation as getDrawRect, but it fills the caller's rectangle.
	 */
	public static Rect2 fillDrawRect(Sprite sprite, int i, int j, int k, int l, Rect2 outRect)
	{
		int ai[] = getBlockXYInto(sprite, i, j, k, tmpPos);
		outRect.left = ai[0];
		outRect.top = ai[1];
		ai = getBlockXYInto(sprite, i, j, l, ai);
		outRect.width = (ai[0] - outRect.left);
		outRect.height = (ai[1] - outRect.top);
		outRect.right = ai[0];
		outRect.bottom = ai[1];
		return outRect;
	}

	/**
	 * Moves equipment image references in ImageCache: mode 2 releases every image of the old
	 * BlockTable frame and mode 1 takes every image of the new one. A state of -1 or a frame of 0
	 * or below skips that side. With makeNewIfChange 1, a final null call passes 0x08 if something
	 * was released and 0x04 if something was taken; for example, both sides valid gives 0x0C.
	 */
	public static void replaceEquipImage(int oldStateIdx, int oldFrameIdx, int newStateIdx, 
			int newFrameIdx, byte makeNewIfChange)
	{
		try
		{
			byte state = 0x00;
			short imageIDArray[];
			if(oldStateIdx != -1 && oldFrameIdx > 0)
			{
				imageIDArray = new short[BlockTable.imageIds[oldStateIdx][oldFrameIdx].length];
				for(int o = 0; o < BlockTable.imageIds[oldStateIdx][oldFrameIdx].length; o++)
				{
					short oldImageId;
					imageIDArray[o] = oldImageId = BlockTable.imageIds[oldStateIdx][oldFrameIdx][o];
					GeneralUtils.logIfEnabled(0x02, "\u6362\u88c5\u91ca\u653e\u56fe\u7247:" + oldImageId);
				}
				ImageCache.updateImageRefs(imageIDArray, (byte)0x02);
				state = 0x08;
			}
			if(newStateIdx != -1 && newFrameIdx > 0)
			{
				imageIDArray = new short[BlockTable.imageIds[newStateIdx][newFrameIdx].length];
				for(int p = 0; p < BlockTable.imageIds[newStateIdx][newFrameIdx].length; p++)
				{
					short newImageId;
					imageIDArray[p] = newImageId = BlockTable.imageIds[newStateIdx][newFrameIdx][p];
					GeneralUtils.logIfEnabled(0x02, "\u6362\u88c5\u52a0\u8f7d\u56fe\u7247:" + newImageId);
				}

				ImageCache.updateImageRefs(imageIDArray, (byte)0x01);
				state |= 0x04;
			}
			if(makeNewIfChange == 1) ImageCache.updateImageRefs(null, state);
		}
		catch(Exception exception)
		{
			GeneralUtils.logIfEnabled(0x04, "ReplaceBlock:" + exception.getMessage());
		}
	}

	/**
	 * Parses the sprite stream in fixed order: version, block rectangles, parts, group part lists,
	 * replace table, states. loadType 2 reads the shared ui.spr with an extra byte per block and
	 * 16-bit box indexes; other types read this sprite's own file with 8-bit box indexes.
	 * paletteMode 0 opens an asset for this call, while mode 1 seeks inside the shared sprFile.
	 */
	public static void loadFrames(final Sprite sprite, byte loadType)
	{
		GeneralUtils.logIfEnabled(0x02, "\u8bfb\u53d6SPR\u6587\u4ef6:" + sprite.id);
		if(loadType != 2)
		{
			// Read once; addRef() may already have filled it, so image references are not taken
			// twice.
			if(sprite.imageData == null)
			{
				sprite.imageData = readResIds(sprite.id);
				ImageCache.updateImageRefs(sprite.imageData, (byte)0x01);
			}
		}
		ByteStream sr = null;
		// The mode picks the source: 0 opens a separate asset, and 1 positions the shared archive
		// stream at the indexed section.
		if (ImageCache.paletteMode == 0) 
		{
			String fileName;
			if(loadType == 2)
			{
				fileName = ImageCache.uiDir + "ui.spr";
			}
			else
			{
				fileName = ImageCache.sprDir + sprite.id + ".spr";
			}
			sr = ByteStream.openAsset(fileName);
		} 
		else if (ImageCache.paletteMode == 1) 
		{
			String fileName;
			if (loadType == 2) 
			{
				fileName = ImageCache.uiDir + "ui.spr";
				sr = sprFile;
				sr.position = uiRange[0];
			}
			else 
			{
				fileName = ImageCache.sprDir + sprite.id + ".spr";
				sr = sprFile;
				// The index entry is {spr start, spr length, res start, res length} as built by
				// initSprFile; element 0 is where this sprite's section begins.
				int[] is = (int[])sprIndexMap.get((int)sprite.id);
				if (is == null) 
				{
					GeneralUtils.logIfEnabled(0x4, "loadspr\u8bfb\u53d6SPR\u6587\u4ef6\u5931\u8d25:" + sprite.id);
				}
				sr.position = is[0];
			}
		}
		sprite.version = sr.readByte();
		// Each block is one unsigned short plus one 8-byte value, and for loadType 2 a frame id
		// byte. For example, a first word of 0x2810 gives x field 1032 (x = 8), y high bit 0 and
		// type 1.
		int blockRectIds = sr.readUnsignedShort();
		if(blockRectIds > 0) 
		{
			sprite.blockRects = new Rect2[blockRectIds];
			sprite.blockTypes = new byte[blockRectIds];

			if(loadType == 2 && blockRectIds > 0) sprite.blockFrameIds = new byte[blockRectIds];
			for(int land = 0; land < blockRectIds; land++)
			{
				int land2 = sr.readUnsignedShort();
				long packed = sr.readLong(); 
				if(loadType == 2) sprite.blockFrameIds[land] = sr.readByte();
				//x座標を導く
				int addX = (land2 >> 1 & 0x7ff) - 1024;
				//y座標
				int addY = (int)(((land2 & 1) << 10 | packed >> 22 & 0x3ffL) - 1024L);
				//レクト座標(幅)
				int recX = (int)((packed >> 11 & 0x7ffL) - 1024L);
				//高く座標を導く(高く)
				int recY = (int)((packed & 0x7ffL) - 1024L);
				sprite.blockTypes[land] = (byte)((land2 >> 13) & 0x000f);

				sprite.blockRects[land] = new Rect2(addX, addY, recX, recY);
			}

		}
		// Each part stores an image id and a flags byte; drawing passes both to
		// ImageCache.drawBlock.
		int partCount = sr.readUnsignedShort();
		if(partCount > 0)
		{
			sprite.partIds = new short[partCount];
			sprite.partFlags = new byte[partCount];

			for(int part = 0; part < partCount; part++)
			{
				sprite.partIds[part] = (short)sr.readUnsignedShort();
				sprite.partFlags[part] = (byte)sr.readUnsignedByte();
			}

		}
		// For each group: a part-count byte, then two 8-byte values per part, each kept as its low
		// 32 bits. A part whose replace bit is set is followed by its unsigned short replace id.
		int frameId = sr.readUnsignedShort();
		if(frameId > 0)
		{
			sprite.frameParts = new int[frameId][][];

			for(int frameId3 = 0; frameId3 < frameId; frameId3++)
			{
				short frameId5 = sr.readUnsignedByte();
				sprite.frameParts[frameId3] = new int[frameId5][2];//int32 array

				for(int frameId7 = 0; frameId7 < frameId5; frameId7++)
				{
					sprite.frameParts[frameId3][frameId7][0x00] = (int)sr.readLong();
					sprite.frameParts[frameId3][frameId7][0x01] = (int)sr.readLong();
					if((sprite.frameParts[frameId3][frameId7][0x00] & 1) == 1)
					{
						// Both levels are allocated on first use, so groups without flagged parts
						// keep null rows.
						if(sprite.replaceIds == null) sprite.replaceIds = new short[frameId][];
						if(sprite.replaceIds[frameId3] == null) sprite.replaceIds[frameId3] = new short[frameId5];
						sprite.replaceIds[frameId3][frameId7] = (short) sr.readUnsignedShort();
					}
				}

			}

		}
		// Replace table: one id per entry, with the equipment frame starting at 0, meaning no
		// substitution until something sets it.
		int sequenceEndPixelCount = sr.readUnsignedShort();
		if(sequenceEndPixelCount > 0)
		{
			sprite.replaceFrames = new short[sequenceEndPixelCount][];

			for(int sequenceEndCount = 0; sequenceEndCount < sequenceEndPixelCount; sequenceEndCount++)
			{
				sprite.replaceFrames[sequenceEndCount] = new short[2];
				sprite.replaceFrames[sequenceEndCount][0x00] = (short) sr.readUnsignedShort();
				sprite.replaceFrames[sequenceEndCount][0x01] = 0x00;
			}

		}
		sprite.replaceFrameIndex = sprite.replaceFrames;

		// Per state: an id byte and a frame-count byte. Per frame: group id, a flags byte, then
		// optional fields chosen by the flags. 0x04 reads a 16-bit word with the time in its top 6
		// bits and the offset in its low 10 bits; 0x02 reads a time byte instead; 0x08 reads a
		// flags byte; 0x01 reads a box index list. For example, 0x0C05 gives time 3 and offset 5.
		int stateCount = sr.readUnsignedShort();
		if(stateCount > 0)
		{
			sprite.stateIds = new short[stateCount];
			sprite.blockGroups = new short[stateCount][];
			sprite.collisionBoxes = new short[stateCount][][];
			sprite.groupTimes = new byte[stateCount][];
			sprite.groupOffsets = new short[stateCount][];
			sprite.groupFlags = new byte[stateCount][];

			for(int actionId = 0; actionId < stateCount; actionId++)
			{
				sprite.stateIds[actionId] = sr.readUnsignedByte();
				short frameCount = sr.readUnsignedByte();
				if(frameCount > 0)
				{
					sprite.collisionBoxes[actionId] = new short[frameCount][];
					sprite.blockGroups[actionId] = new short[frameCount];
					sprite.groupTimes[actionId] = new byte[frameCount];
					sprite.groupOffsets[actionId] = new short[frameCount];
					sprite.groupFlags[actionId] = new byte[frameCount];

					for(int frame = 0; frame < frameCount; frame++)
					{
						sprite.blockGroups[actionId][frame] = (short)sr.readUnsignedShort();
						short flags = sr.readUnsignedByte();

						if((flags & 0x04) != 0)
						{
							int timeBits = sr.readUnsignedShort();
							sprite.groupTimes[actionId][frame] = (byte)((timeBits >> 10) & 0xff);
							sprite.groupOffsets[actionId][frame] = (short)(timeBits & 0x03ff);
							sprite.groupOffsets[actionId][frame] = (short)(sprite.groupOffsets[actionId][frame] & '\uFFFF');
						} 
						else if((flags & 0x02) != 0) 
						{
							sprite.groupTimes[actionId][frame] = sr.readByte();
						}
						if((flags & 0x08) != 0) 
						{
							sprite.groupFlags[actionId][frame] = sr.readByte();
						}
						if((flags & 0x01) != 0)
						{
							short boxCount = sr.readUnsignedByte();
							sprite.collisionBoxes[actionId][frame] = new short[boxCount];
							for(int box = 0; box < boxCount; box++)
							{
								// Only the UI sheet stores 16-bit indexes; other sprites store
								// single signed bytes.
								if(loadType == 2) sprite.collisionBoxes[actionId][frame][box] = sr.readShort();
								else sprite.collisionBoxes[actionId][frame][box] = sr.readByte();
							}
						}
					}

				}
			}
		}
		// save() is called only on the asset opened for this call; the shared sprFile is left for
		// later seeks.
		if(ImageCache.paletteMode == 0) sr.save();
	}

	/**
	 * drawMode 1 applies each part's own offset.
	 */
	public static void drawBlock(Sprite sprite, CanvasHolder canvasHolder, int i, int j, int k, int l, int i1)
	{
		drawBlockFull(sprite, canvasHolder, i, j, k, l, i1, (byte)1);
	}

	/**
	 * アニメーションセットからフレームを呼び出し描画する(画像枚数)
	 * 
	 * @param canvasHolder
	 * @param i アクションID
	 * @param j フレームID*/
	public static void drawBlockFull(Sprite sprite, CanvasHolder canvasHolder, int i, int j, int k, int l, int i1, byte drawMode)
	{
		// Draws frame j of state i at origin (l, i1), drawing every part when k is -1 or only part
		// k otherwise. The origin is also stored in ImageCache.centerLabel and ImageCache.timer
		// before drawing. An out-of-range state draws nothing.
		if(i < 0 || i >= sprite.blockGroups.length) return;
		int groupCount = sprite.blockGroups[i].length;//グループ数を取得
		ImageCache.centerLabel = l;
		ImageCache.timer = i1;

		// Frames wrap: with 5 frames, j = 7 becomes 2, and j = -7 becomes -(-2) = 2.
		if(j >= groupCount) j %= groupCount;
		if(j < 0) j = -(j % groupCount);

		//キーフレーム同士の間のグループからフレームIDを選択
		short groupId = sprite.blockGroups[i][j];

		// Only logged; drawing continues with the same group id.
		if(groupId < 0 || groupId >= sprite.frameParts.length || sprite.frameParts == null) GeneralUtils.logIfEnabled(0x04, "drawSpr BlockGroups\u5f02\u5e38:" + sprite.id + "," + i + "," + j + "," + k + "," + groupId);
		int partEnd = sprite.frameParts[groupId].length;
		short offsetX1 = 0;
		short offsetY1 = 0;
		if (k != -1) 
		{
			// A part index past the end wraps: k = 6 with 4 parts becomes 2.
			if(k >= partEnd || k < 0)
			{
				int wrapped = k % partEnd;
				GeneralUtils.logIfEnabled(0x04, "drawSpr\u83b7\u53d6\u4e0d\u5230\u5207\u7247:" + sprite.id + "," + i + "," + j + "," + k);
				k = wrapped;
			}
			// Setting the end just past k makes the loop draw that one part.
			partEnd = k + 1;
		} 
		else 
		{
			k = 0;
		}

		for(; k < partEnd; k++)
		{
			// info2 is the shared tmpFrameState, so every value is read before the next
			// getFrameInfo call.
			int[] info2 = sprite.getFrameInfo(i, j, k);
			if(drawMode == 1)
			{
				offsetX1 = (short)info2[0x02];
				offsetY1 = (short)info2[0x03];
			}
			short blockId = (short)info2[0x04];
			short subId = (short)info2[0x05];

			// A flagged part is looked up by its replace id in replaceFrameIndex. If an equipment
			// frame above 0 is set, every part of that BlockTable frame is drawn in place of the
			// sprite's own part. Part offsets accumulate, so each equipment part is placed
			// relative to the previous one.
			if(info2[0x06] == 0x01 && sprite.replaceFrameIndex != null)
			{
				if(sprite.replaceFrameIndex == null) GeneralUtils.logIfEnabled(4, "drawSpr\u6362\u88c5\u90e8\u5206 replaceFrameIndex = null :" + sprite.id + "," + i + "," + j);
				if(sprite.replaceIds == null) GeneralUtils.logIfEnabled(4, "drawSpr\u6362\u88c5\u90e8\u5206 replaceID = null :" + sprite.id + "," + i + "," + j);

				short oldFrameIdx = 0;
				for(int r = 0; r < sprite.replaceFrameIndex.length; r++)
				{
					if(sprite.replaceFrameIndex[r][0x00] == sprite.replaceIds[groupId][k])
					{
						oldFrameIdx = sprite.replaceFrameIndex[r][1];
						break;
					}
				}

				// A frame of 0 means no equipment is set, so control falls through and the
				// sprite's own part is drawn.
				if(oldFrameIdx > 0)
				{
					short oldStateIdx = sprite.replaceIds[groupId][k];
					// These range checks only log; the loop below still indexes with the same
					// values.
					if(oldStateIdx >= 0 && oldStateIdx < BlockTable.imageIds.length)
					{
						if(oldFrameIdx < 0 || oldFrameIdx >= BlockTable.imageIds[oldStateIdx].length) GeneralUtils.logIfEnabled(4, "drawSpr\u6362\u88c5\u90e8\u5206 replace_rpFrame = " + oldFrameIdx + "," + sprite.id + "," + i + "," + j);
					}
					else
					{
						GeneralUtils.logIfEnabled(4, "drawSpr\u6362\u88c5\u90e8\u5206 replace_imageID = " + oldStateIdx + "," + sprite.id + "," + i + "," + j);
					}

					for(int part = 0; part < BlockTable.imageIds[oldStateIdx][oldFrameIdx].length; part++)
					{
						short blockId2 = BlockTable.imageIds[oldStateIdx][oldFrameIdx][part];
						byte subId2 = BlockTable.subIds[oldStateIdx][oldFrameIdx][part];

						if (drawMode == 1) 
						{
							offsetX1 += BlockTable.offsetX[oldStateIdx][oldFrameIdx][part];
							offsetY1 += BlockTable.offsetY[oldStateIdx][oldFrameIdx][part];
						}
						// Tinting applies only when Painter.filterMode is 1 and the frame's
						// transform mode is non-zero. Mode 1 picks a colour matrix by its sub
						// code, defaulting to matrixA, and any other mode draws plainly.
						if(BlockTable.transformMode[oldStateIdx][oldFrameIdx] != 0 && Painter.filterMode == 0x01) 
						{
							switch(BlockTable.transformMode[oldStateIdx][oldFrameIdx])
							{
							case 0x01:
								switch(BlockTable.transformSub[oldStateIdx][oldFrameIdx])
								{
								case 0x01:
									Painter.colorMatrix = BlockTable.matrixA;
									break;

								case 0x02:
									Painter.colorMatrix = BlockTable.matrixB;
									break;

								case 0x03:
									Painter.colorMatrix = BlockTable.matrixC;
									break;

								default:
									Painter.colorMatrix = BlockTable.matrixA;
									break;
								}
								// The filter strength cycles through alphaSteps by total time; for
								// example, totalTime 13 gives step 5, which is 75. It is reset to
								// -1 after this single draw.
								Painter.filterAmount = alphaSteps[(int)(GameConfig.totalTime % 8L)];
								ImageCache.drawBlock(canvasHolder, blockId2, subId2, offsetX1 + l, offsetY1 + i1, 0);
								Painter.filterAmount = -1;
								break;

							default:
								ImageCache.drawBlock(canvasHolder, blockId2, subId2, offsetX1 + l, offsetY1 + i1, 0);
								break;
							}
						} 
						else
						{
							ImageCache.drawBlock(canvasHolder, blockId2, subId2, offsetX1 + l, offsetY1 + i1, 0);
						}
					}

					// Skips the plain draw below, so the sprite's own part is not drawn under the
					// equipment.
					continue;
				}
			}
			ImageCache.drawBlock(canvasHolder, blockId, subId, offsetX1 + l, offsetY1 + i1, 0);
		}
		// Debug overlay that relies on collectAttackBoxes having filled the shared hitBoxes when
		// given null.
		if(animFrame == 0x01)
		{
			int l4 = collectAttackBoxes(sprite, i, j , null);
			if(l4 > 0)
			{
				Painter.setColorFromArray(canvasHolder, DangleScreen.colorRed);
				for(int box = 0; box < l4; box++)
				{
					int mirrorX1 = hitBoxes[box].left;
					int mirrorY1 = hitBoxes[box].top;
					int mirrorwdth = hitBoxes[box].width;
					int mirrorHeight = hitBoxes[box].height;
					Painter.drawRectOutline(canvasHolder, mirrorX1 + l, mirrorY1 + i1, mirrorwdth, mirrorHeight);
				}

			}
		}
	}

	/**
	 * Same as getBlockXYInto, writing into an array from GeneralUtils.obtainIntArray.
	 */
	public static int[] getBlockXY(Sprite sprite, int i, int j, int k)
	{
		return getBlockXYInto(sprite, i, j, k, GeneralUtils.obtainIntArray(2));
	}

	/**
	 * Returns the offset of part k in frame j of state i. For a flagged part with an equipment
	 * frame set, it returns the smallest of the accumulated equipment offsets instead. For
	 * example, a base of (10,4) with part offsets (2,-3) then (-5,1) accumulates (12,1) then
	 * (7,2), and the result is (7,1).
	 */
	public static int[] getBlockXYInto(Sprite sprite, int i, int j, int k, int out[])
	{
		// An out-of-range state is only logged, and out is returned unchanged.
		if(i < 0 || i >= sprite.blockGroups.length) GeneralUtils.logIfEnabled(0x4, "getSprBlockXY\u83b7\u53d6\u4e0d\u5230\u5207\u72471:" + sprite.id + "," + i + "," + j + "," + k);
		else
		{
			// A frame past the end wraps by modulo.
			if(j >= sprite.blockGroups[i].length) j = j % sprite.blockGroups[i].length;
			short groupId = sprite.blockGroups[i][j];
			// A missing part yields (0,0).
			if(k >= sprite.frameParts[groupId].length || k < 0) 
			{
				GeneralUtils.logIfEnabled(0x04, "getSprBlockXY\u83b7\u53d6\u4e0d\u5230\u5207\u7247:" + sprite.id + "," + i + "," + j + "," + k);
				out[0] = 0x00;
				out[0x01] = 0x00;
			}
			else
			{
				int info[] = sprite.getFrameInfo(i, j, k);
				short plusX = (short) info[0x02];
				short plusY = (short) info[0x03];
				if(info[0x06] == 0x01)
				{
					if(sprite.replaceFrameIndex != null)
					{
						short oldFrameIdx = 0;
						short oldStateIdx = sprite.replaceIds[groupId][k];
						for(int r = 0; r < sprite.replaceFrameIndex.length; r++)
						{
							if(sprite.replaceFrameIndex[r][0x00] == oldStateIdx)
							{
								oldFrameIdx = sprite.replaceFrameIndex[r][0x01];
								break;
							}
						}
						if(oldFrameIdx > 0)
						{
							short nullX = 0;
							short nullY = 0;
							boolean isNotNullX = false;
							for(int part = 0; part < BlockTable.imageIds[oldStateIdx][oldFrameIdx].length; part++)
							{
								plusX += BlockTable.offsetX[oldStateIdx][oldFrameIdx][part];
								plusY += BlockTable.offsetY[oldStateIdx][oldFrameIdx][part];
								if(!isNotNullX)
								{
									isNotNullX = true;
									nullY = plusY;
									nullX = plusX;
								}
								else
								{
									if(nullX > plusX) nullX = plusX;
									if(nullY > plusY) nullY = plusY;
								}
							}

							out[0] = nullX;
							out[0x01] = nullY;
						}
						else
						{
							out[0] = plusX;
							out[0x01] = plusY;
						}
					}
					else
					{
						out[0] = plusX;
						out[0x01] = plusY;
					}
				}
				else
				{
					out[0] = plusX;
					out[0x01] = plusY;
				}
			}
		}
		return out;
	}

	/**
	 * Draws one part of state i chosen by the character c2 and returns its right and bottom edge.
	 * Digits use frame 0 with the digit as the part; other listed characters use frame 1 with a
	 * fixed part; an unlisted character draws nothing and returns (posX, posY). Flags align by the
	 * part size: 0x02 right, 0x20 centred horizontally, 0x04 bottom, 0x10 centred vertically. For
	 * example, width 12 with 0x20 at x 100 draws at 94 and returns 106. A null canvas only
	 * measures; a null sprite uses the registry's id 3.
	 */
	public static int[] drawAligned(Sprite sprite, CanvasHolder canvasHolder, int i, char c2, int posX, int posY, int flags)
	{
		if (sprite == null) sprite = findById(3);
		int[] aint = GeneralUtils.obtainIntArray(2);
		int j = sprite.getStateIndex(i, (byte)0x01);
		int mirrorSub = 0x00;
		int mirrorA = 0x01;
		switch (c2) 
		{
			default:
				int[] rst = sprite.getBlockXYCopy(j, 1, 0);
				rst[0] = posX;
				rst[1] = posY;
				return rst;
			case 'X':
				break;
			case '/':
				break;
			case 'L':
				break;
			case '+':
				mirrorSub = 0x00;
				break;
			case '*':
				mirrorSub = 0x01;
				break;

			case 'M':
				mirrorSub = 0x04;
				break;

			case ':':
				mirrorSub = 0x01;
				break;

			case 'H':
				mirrorSub = 0x03;
				break;

			case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
				mirrorA = 0x00;
				mirrorSub = GeneralUtils.digitValue(c2);
				break;
			case '#':
				mirrorSub = 0x02;
				break;

			case '\u52FE':
				mirrorSub = 0x00;
				break;

			case '\u683C':
			case '\u8FDE':
				break;
		}
		// The part size comes from the image of the chosen part, as resolved by getFrameSize.
		int[] size = sprite.getFrameSize(j, mirrorA, mirrorSub, aint);
		int plusScaleX = size[0];
		int plusScaleY = size[0x01];
		size[0] = plusScaleX;
		size[0x01] = plusScaleY;
		if((flags & 0x02) != 0)
		{
			posX -= size[0];
		} 
		else if((flags & 0x20) != 0) 
		{
			posX -= size[0] / 2;
		}
		if ((flags & 0x04) != 0) 
		{
			posY -= size[0x01];
		} 
		else if((flags & 0x10) != 0) 
		{
			posY -= size[0x01] / 2;
		}
		if(canvasHolder != null) drawBlock(sprite, canvasHolder, j, mirrorA, mirrorSub, posX, posY);
		size[0] += posX;
		size[0x01] += posY;
		return size;
	}

	/**
	 * Draws a row of parts from frame 0 of state i. The last element of toDigitArray's result is
	 * the number of cells, and the elements before it are the part indexes. The cell size is the
	 * first type 2 box of frame 0 of that state. For example, 3 cells 8 wide with 0x02 start 24
	 * left of posX. Returns {end x, bottom}, or with a null canvas the cell size stored in the
	 * shared blockSizes[8].
	 */
	public static int[] drawAlignedGroup(Sprite sprite, CanvasHolder canvasHolder, int i, int j, int posX, int posY, int value, int flags)
	{
		if (sprite == null) sprite = findById(3);
		int k = sprite.getStateIndex(i, (byte)0x01);
		int icmp[] = GeneralUtils.toDigitArray(value);
		int kcmp = icmp[icmp.length - 0x01];
		int ai1[] = GeneralUtils.obtainIntArray(2);
		// Called with null so that the box lands in triBoxes[0], which is read next.
		collectTriBoxes(sprite, k, 0, null);
		int plusScaleX = triBoxes[0x00].width;
		int plusScaleY = triBoxes[0x00].height;
		blockSizes[0x08][0x00] = plusScaleX;
		blockSizes[0x08][0x01] = plusScaleY;
		if(canvasHolder != null)
		{
			int totalWidth = plusScaleX * kcmp;
			if((flags & 0x02) != 0) posX -= totalWidth;
			else if((flags & 0x20) != 0) posX -= totalWidth / 2;
			if((flags & 0x04) != 0) posY -= plusScaleY;
			else if((flags & 0x10) != 0) posY -= plusScaleY / 2;

			for(int mirrorScale = 0; mirrorScale < kcmp; mirrorScale++)
			{
				int mirror = icmp[mirrorScale];
				if(canvasHolder != null) drawBlock(sprite, canvasHolder, k, 0x00, mirror, posX, posY);
				posX += plusScaleX;
			}

			ai1[0] = posX;
			ai1[1] = posY + plusScaleY;
			return ai1;
		} 

		return blockSizes[0x08];
	}

	/**
	 * Number of referenced sprites still waiting for a 0x04 load pass.
	 */
	public static int countLoaded()
	{
		int i = 0;
		for(int j = 0; j < sprites.size; j++)
		{
			Sprite sprite = (Sprite)sprites.items[j];
			if(sprite.refCount > 0 && sprite.isLoaded() == 0) i++;
		}

		return i;
	}

	/**
	 * Creates and references a missing sprite without parsing its frames, and records it in
	 * primaryCache for loadType 0 or secondaryCache otherwise. An existing sprite is returned
	 * without adding a reference.
	 */
	public static Sprite getOrLoad(int id, byte loadType)
	{
		short ids[] = new short[1];
		ids[0x00] = (short)id;
		Sprite sprite = findById(ids[0x00]);
		if(sprite == null)
		{
			applyLoadOps(ids, 1);
			sprite = findById(ids[0x00]);
			if (loadType == 0x00) primaryCache.add(sprite);
			else secondaryCache.add(sprite);
		}
		return sprite;
	}

	/**
	 * Sets both load cursors to -1 so that one call parses every pending sprite and runs
	 * ImageCache's 0x04 pass in full, then restores both cursors. Because flag 4 ignores ids, all
	 * pending sprites load, not only this id.
	 */
	public static void reloadSprite(int id)
	{
		int l1 = loadCursor;
		int l2 = ImageCache.loadCursor;
		loadCursor = -1;
		ImageCache.loadCursor = -1;
		applyFlags((short)id, 4);
		ImageCache.updateImageRefs(null, (byte)0x04);
		ImageCache.loadCursor = l2;
		loadCursor = l1;
	}

	/**
	 * Builds a working copy of the replace ids with frame 0. For each id whose BlockTable.blockIds
	 * entry equals newStateIndex, it takes image references for newFrameIndex through
	 * replaceEquipImage. Since the copied frame is always 0, a newFrameIndex of 0 never loads
	 * anything.
	 */
	private void refreshEquip(int newStateIndex, int newFrameIndex)
	{
		replaceFrameIndex = replaceFrames;
		short[][] array = new short[replaceFrameIndex.length][];

		for(int i1 = 0; i1 < replaceFrameIndex.length; i1++)
		{
			array[i1] = new short[2];
			short stateIdx = replaceFrameIndex[i1][0];
			array[i1][0] = stateIdx;
			array[i1][1] = 0x00;
		}

		for(int l1 = 0, count = array.length; l1 < count; l1++)
		{
			short oldStateIndex = array[l1][0];
			short oldFrameIndex = array[l1][1];
			if(oldStateIndex < 0 || oldStateIndex >= BlockTable.blockIds.length)
			{
				GeneralUtils.logIfEnabled(0x04, "loadEquipBlockImage - oldStateIdx \u6362\u88c5\u6570\u636e\u9519\u8bef,\u6ca1\u6709\u6570\u636e: " + oldStateIndex);
			}
			else
			{
				if(BlockTable.blockIds[oldStateIndex] == (short)newStateIndex && oldFrameIndex != newFrameIndex)
				{
					// An out-of-range frame is logged and that entry is skipped.
					if(newFrameIndex < 0 || newFrameIndex >= BlockTable.imageIds[oldStateIndex].length)
					{
						GeneralUtils.logIfEnabled(0x04, "loadEquipBlockImage - newFrameIndex\u6362\u88c5\u6570\u636e\u9519\u8bef,\u6ca1\u6709\u6570\u636e: " + oldStateIndex + "," + newFrameIndex);
						continue;
					}
					replaceEquipImage(-1, -1, oldStateIndex, newFrameIndex, (byte)0x01);
				}
				array[l1] = null;
			}
		}
	}

	/**
	 * Reads an unsigned short count and then that many shorts. Returns null for a negative id or a
	 * zero count. paletteMode 1 seeks to element 2 of the archive index entry.
	 */
	private static short[] readResIds(int id)
	{
		short[] res = null;
		int i = id;
		ByteStream sh = null;
		if (i >= 0) 
		{
			if (ImageCache.paletteMode == 0) 
			{
				sh = ByteStream.openAsset(
						ImageCache.sprDir + i + ".sprres");
			} 
			else if (ImageCache.paletteMode == 1) 
			{
				sh = sprFile;
				int[] is = (int[])sprIndexMap.get(i);
				if (is == null) 
				{
					GeneralUtils.logIfEnabled(0x4, "load_used_res\u8bfb\u53d6SPR\u6587\u4ef6\u5931\u8d25:" + i);
				}
				sh.position = is[2];
			}
			int count = sh.readUnsignedShort();
			if(count > 0)
			{
				res = new short[count];

				for(int n = 0; n < count; n++)
				{
					res[n] = sh.readShort();
				}
			}
			if (ImageCache.paletteMode == 0) 
			{
				sh.save();
			}
		}
		return res;
	}

	/**
	 * Runs only when bufferMode is non-zero. It drops any earlier archive, copies spr.spr from
	 * assets, and unpacks it into Res, copying once more if unpacking reports 0. A second failure
	 * only prints a stack trace. It then scans entries of an int id and a type byte: types 0 and 1
	 * hold two length-prefixed sections indexed by id, type 2 holds the same for the UI sheet, and
	 * type 3 holds one section for the replace table.
	 */
	public static void initSprFile()
	{
		if(ImageCache.bufferMode != 0)
		{
			if (sprFile != null)
			{
				sprFile.save();
				sprFile = null;
				if (sprIndexMap != null) sprIndexMap.clear();
			}
			if (DorrevikSdk.initStep == 0) 
			{
				ByteStream.writeAssetFile(ImageCache.sprDir + "spr.spr", 
						"", "spr.spr");
			}
			if (ByteStream.unzipInto(AggroManager.fileBasePath + "spr.spr", 
					"Res") == 0) 
			{
				ByteStream.writeAssetFile(ImageCache.sprDir + "spr.spr", 
						"", "spr.spr");
			}

			if (ByteStream.unzipInto(AggroManager.fileBasePath + "spr.spr", 
					"Res") == 0) 
			{
				try 
				{
					// The exception is caught at once, so execution still reaches openCacheFile.
					throw new Exception("\u89e3\u538bspr.spr\u5931\u8d25\uff0c\u65e0\u6cd5\u627e\u5230\u8be5\u6587\u4ef6");
				} 
				catch (Exception exception) 
				{
					exception.printStackTrace();
				}
			}
			sprFile = ByteStream.openCacheFile("Res" + File.separator + "spr.spr");
			int i = -1;
			int j = -1;
			int k = -1;
			int l = -1;
			while (sprFile.position < sprFile.length)
			{
				int i1 = sprFile.readInt();
				byte entryType = sprFile.readByte();
				if (entryType == 0 || entryType == 1) 
				{
					i = sprFile.readInt();
					j = sprFile.position;
					sprFile.skip(i);
					k = sprFile.readInt();
					l = sprFile.position;
					sprFile.skip(k);
					// Entry layout read by loadFrames and readResIds: {spr start, spr length, res
					// start, res length}.
					sprIndexMap.put(i1, new int[]
							{ j, i, l, k });
				} 
				else if (entryType == 2) 
				{
					i = sprFile.readInt();
					j = sprFile.position;
					sprFile.skip(i);
					k = sprFile.readInt();
					l = sprFile.position;
					sprFile.skip(k);
					uiRange = (new int[]{j, i, l, k});
				} 
				else if (entryType == 3) 
				{
					i = sprFile.readInt();
					j = sprFile.position;
					sprFile.skip(i);
					repRange = (new int[]{j, i});
				} 
			}
		}
	}

	/**
	 * Fills the BlockTable equipment tables from 10.rep or the archive's replace section. Per
	 * entry: block id and frame count. Per frame: a part count, then per part an image id, sub id
	 * and x and y offset bytes, then transform mode and sub bytes. drawBlockFull, getBlockXYInto
	 * and refreshEquip index these tables.
	 */
	public static void loadReplaceTable()
	{
		ByteStream dis = null;
		if (ImageCache.paletteMode == 0) 
		{
			dis = ByteStream.openAsset(ImageCache.sprDir + "10.rep");
		} 
		else if(ImageCache.paletteMode == 1)
		{
			dis = sprFile;
			int[] is = repRange;
			dis.position = is[0];
		}
		// The entry count is read as a signed short.
		short s = dis.readShort();

		BlockTable.blockIds = new short[s];
		BlockTable.subIds = new byte[s][][];
		BlockTable.imageIds = new short[s][][];
		BlockTable.offsetX = new byte[s][][];
		BlockTable.offsetY = new byte[s][][];
		BlockTable.transformMode = new short[s][];
		BlockTable.transformSub = new short[s][];
		for(int n = 0; n < s; n++)
		{
			BlockTable.blockIds[n] = (short)dis.readUnsignedShort();

			short frameCount = dis.readUnsignedByte();
			BlockTable.subIds[n] = new byte[frameCount][];
			BlockTable.imageIds[n] = new short[frameCount][];
			BlockTable.offsetX[n] = new byte[frameCount][];
			BlockTable.offsetY[n] = new byte[frameCount][];
			BlockTable.transformMode[n] = new short[frameCount];
			BlockTable.transformSub[n] = new short[frameCount];

			for(int f = 0; f < frameCount; f++)
			{
				short partCount = dis.readUnsignedByte();
				BlockTable.imageIds[n][f] = new short[partCount];
				BlockTable.subIds[n][f] = new byte[partCount];
				BlockTable.offsetX[n][f] = new byte[partCount];
				BlockTable.offsetY[n][f] = new byte[partCount];

				for(int p = 0; p < partCount; p++)
				{
					BlockTable.imageIds[n][f][p] = dis.readShort();
					BlockTable.subIds[n][f][p] = dis.readByte();
					BlockTable.offsetX[n][f][p] = dis.readByte();
					BlockTable.offsetY[n][f][p] = dis.readByte();
				}

				BlockTable.transformMode[n][f] = dis.readByte();
				BlockTable.transformSub[n][f] = dis.readByte();
			}

		}

		if(ImageCache.paletteMode == 0)
		{
			dis.save();
		}
	}

	/**
	 * Flags 0x05 reference and parse the sprite in one call, and image loading is run. The
	 * reference is then dropped: a newly created sprite goes from 1 back to 0, gives back its
	 * image references, and stays in the registry until a later 0x08 pass.
	 */
	public static Sprite loadTemp(int id)
	{
		short ids[] = new short[1];
		ids[0x00] = (short)id;
		applyLoadOps(ids, 0x05);
		ImageCache.updateImageRefs(null, (byte)0x04);
		Sprite sprite = findById(id);
		sprite.decRef();
		GeneralUtils.logIfEnabled(0x04, "\u4e34\u65f6\u52a0\u8f7dSPR:" + id);
		return sprite;
	}

	/**
	 * Single-id wrapper around applyLoadOps.
	 */
	public static void applyFlags(int id, int flags)
	{
		short[] ids = new short[1];
		ids[0x00] = (short)id;
		applyLoadOps(ids, flags);
	}

	//アニメフレーム・キーフレームの取得
	private static int tmpFrameState[] = new int[7];
	/**
	 * Default output for pickBaseBox.
	 */
	static Rect2	defaultHitBoxes[]	= new Rect2[2];
	/**
	 * One-tile rectangle returned when a sprite has no matching box.
	 */
	static Rect2	nullBox				= new Rect2(0, 0, TileSize.tileWidth, TileSize.tileHeight);
	/**
	 * Default output for pickFallbackBox.
	 */
	static Rect2	hitBoxesB[]			= new Rect2[2];
	/**
	 * Default output for collectAttackBoxes, with room for 10 boxes per frame.
	 */
	static Rect2	hitBoxes[]			= new Rect2[10];
	/**
	 * Default output for collectHitBoxes, with 5 slots.
	 */
	static Rect2	pasvBoxes[]			= new Rect2[5];
	/**
	 * Default output for collectTriBoxes; only slot 0 is written.
	 */
	static Rect2	triBoxes[]			= new Rect2[5];
	/**
	 * Row 8 holds the cell size from drawAlignedGroup.
	 */
	public static int[][]	blockSizes	= new int[10][2];
	/**
	 * Position of the incremental 0x04 load scan; -1 means load everything in one pass.
	 */
	public static int loadCursor			= -1;
	/**
	 * Shared archive stream used in paletteMode 1; each reader sets position before reading, so
	 * reads must not interleave.
	 */
	public static ByteStream sprFile			= null;
	public static HashMap sprIndexMap			= new HashMap();
	/**
	 * {start, length, start, length} of the UI sheet's two sections.
	 */
	public static int[] uiRange 		= null;
	/**
	 * {start, length} of the replace table section.
	 */
	public static int[] repRange 		= null;
	/**
	 * Eight-step rise and fall of the filter strength used for tinted equipment.
	 */
	public static int[] alphaSteps	= {0, 25, 50, 75, 100, 75, 50, 25};
	/**
	 * Registry of every live sprite, searched by id.
	 */
	public static ObjectList sprites 	= new ObjectList();

	/**
	 * Scratch point shared by getDrawRect and fillDrawRect.
	 */
	static int tmpPos[] = new int[2];

	/*キーフレーム項目の取得*/
	public final int getStateIndex(int stateId, byte showError)
	{
		// Returns the position of the first state with this id, or -1 when none matches or the
		// sprite is not parsed; showError 1 logs the miss.
		if(stateIds != null)
		{
			for(int i = 0; i < stateIds.length; i++)
			{
				if(stateIds[i] == stateId) return i;
			}

			if(showError == 1) GeneralUtils.logIfEnabled(0x40, "CSpr.getStateID\u672a\u7d22\u5f15\u5230\u72b6\u6001\uff0c\u52a8\u753bID:" + id + ",\u72b6\u6001ID(\u4e0d\u662f\u7d22\u5f15)" + stateId);
		} 
		else 
		{
			GeneralUtils.logIfEnabled(0x40, "CSpr.getStateID\u72b6\u6001\u6570\u636e CObj.stateID==null \u672a\u627e\u5230:" + id);
		}
		return -1;
	}

	public final int getGroupIndex(int groupId, int frameId)
	{
		// groupId is used as a state index here; the result is the first frame of that state whose
		// offset equals frameId, or -1.
		if(groupOffsets != null && groupId >= 0 && groupId < groupOffsets.length)
			for(int i = 0; i < groupOffsets[groupId].length; i++)
			{
				if(groupOffsets[groupId][i] == frameId) return i;
			}

		return -1;
	}

	public final byte isLoaded()
	{
		return stateIds != null ? (byte)1 : (byte)0;
	}

	/*アニメ*/
	public final int getFrameIndexAt(long time, int pattId, int loopCount)
	{
		// Frame period is twice frame 0's duration in units of 50, with a floor of 1. For example,
		// a duration of 150 gives 6, so time 40 maps to frame 6 modulo the frame count.
		long l2 = 0x02 * (getFrameDuration(pattId, 0) / 50L);
		if(l2 == 0L) l2 = 1L;
		return (int)((time / l2) % blockGroups[pattId].length);
	}

	public final Rect2 getBoxForState(int stateIndex, int frameIndex, int key)
	{
		// Needs blockFrameIds, which only loadType 2 fills; returns the first box of the frame
		// whose frame id equals key, or null.
		for(int k = 0; k < collisionBoxes[stateIndex][frameIndex].length; k++)
		{
			int l = collisionBoxes[stateIndex][frameIndex][k] & 0xffff;
			if(blockFrameIds[l] == key) return blockRects[l];
		}

		return null;
	}

	public final int[] getFrameSize(int block, int frame, int direction, int out[])
	{
		// Here block is the state, frame the frame, and direction the part index; the size comes
		// from ImageCache for that part's image and flags.
		int[] info = getFrameInfo(block, frame, direction);
		if(info[0x00] > 0) out = ImageCache.getBlockSize(info[0x04], info[0x05], out);
		else
		{
			out[0x00] = 0x01;
			out[0x01] = 0x01;
		}
		return out;
	}

	public final long getFrameDuration(int i, int j)
	{
		// Only indexes past the end wrap.
		if(j >= blockGroups[i].length) j %= blockGroups[i].length;
		long l = groupTimes[i][j];
		if(l < 0L) l = 0L;
		// Example: time byte 3, netLevel 0 and timeOffset -2 give 150 - 100 = 50; a negative
		// stored byte counts as 0.
		l = l * 50L + GameConfig.netLevel + timeOffset * 50;
		if(l < 0L) l = 0L;
		return l;
	}

	//グループID・キーフレームの選択
	public final int[] getBlockXYCopy(int groupId, int keyframe, int direction)
	{
		// Fills a fresh array from obtainIntArray with the part's width and height from
		// getFrameSize.
		int[] segment = GeneralUtils.obtainIntArray(2);
		getFrameSize(groupId, keyframe, direction, segment);
		return segment;
	}

	public final int indexOfState(int id)
	{
		return getStateIndex(id, (byte)1);
	}

	/**
	 * Returns tmpFrameState[0], which is the part count of the frame's group, or -1 for an
	 * out-of-range frame.
	 */
	public final int getFrameWidth(int loopID, int frameID)
	{
		int[] info = getFrameInfo(loopID, frameID, 0);
		return info[0x00];
	}

	public final int[] getBlockSize(int loopID, int frameID, int i)
	{
		// Copies the result into a new plain array.
		int[] xy = getBlockXYCopy(loopID, frameID, i);
		return new int[]
				{ xy[0], xy[1] };
	}

	public final void addRef()
	{
		refCount++;
		// Image references are read and taken only when none are held, so repeated references do
		// not take them twice.
		if(refCount > 0 && imageData == null)
		{
			imageData = readResIds(id);
			ImageCache.updateImageRefs(imageData, (byte)0x01);
		}
	}

	/**
	 * Example: a count of 2 drops to 1; if the sprite is in primaryCache, that last reference goes
	 * too and the entry is removed. At 0 the image references taken in addRef() are given back.
	 */
	public final void decRef()
	{
		refCount--;
		if(refCount == 1)
		{
			int i = primaryCache.indexOf(this);
			if(i != -1)
			{
				refCount--;
				primaryCache.removeAt(i);
			}
		}
		// Clearing imageData makes this release happen once, until addRef takes the references
		// again.
		if(refCount == 0 && imageData != null)
		{
			ImageCache.updateImageRefs(imageData, (byte)0x02);
			imageData = null;
		}
	}

	/**
	 * Drops every parsed array and imageData while keeping id and refCount; applyLoadOps calls it
	 * before removing the sprite from the registry.
	 */
	private void release()
	{
		int diff = refCount;
		GeneralUtils.logIfEnabled(0x04, "\u91ca\u653eSPR\u6587\u4ef6:" + id);
		if(blockRects != null)
		{
			for(int i = 0; i < blockRects.length; i++)
			{
				blockRects[i] = null;
			}

			blockRects = null;
		}
		for(int n = 0; n < frameParts.length; n++) 
		{
			for (int i = 0; i < frameParts[n].length; i++)
			{
				frameParts[n][i] = null;
			}
			frameParts[n] = null;
		}
		frameParts = null;

		if(replaceIds != null)
		{
			for(int n = 0; n < replaceIds.length; n++)
			{
				replaceIds[n] = null;
			}
			replaceIds = null;
		}

		for(int n = 0; n < collisionBoxes.length; n++) 
		{
			if (collisionBoxes[n] != null) 
			{
				for (int i = 0; i < collisionBoxes[n].length; i++) 
				{
					collisionBoxes[n][i] = null;
				}
			}
			collisionBoxes[n] = null;
		}
		collisionBoxes = null;

		for(int n = 0; n < groupTimes.length; n++) 
		{
			groupTimes[n] = null;
		}
		groupTimes = null;

		for (int n = 0; n < groupOffsets.length; n++) 
		{
			groupOffsets[n] = null;
		}
		groupOffsets = null;

		for (int n = 0; n < groupFlags.length; n++) 
		{
			groupFlags[n] = null;
		}
		groupFlags = null;

		for(int n = 0; n < blockGroups.length; n++) 
		{
			blockGroups[n] = null;
		}
		blockGroups = null;

		if(replaceFrames != null)
		{
			for(int n = 0; n < replaceFrames.length; n++) 
			{
				replaceFrames[n] = null;
			}
			replaceFrames = null;
		}
		if(partFlags != null)
		{
			partFlags = null;
		}
		if (blockRects != null)
		{
			blockRects = null;
		}
		if (blockTypes != null)
		{
			blockTypes = null;
		}
		partIds = null;
		imageData = null;
	}

	public final void loadEquipFrames()
	{
		// Each item's status is a Path index, and each point of that path is passed to
		// refreshEquip as a state and frame pair.
		for(int i = 0; i < Item.infosA.length; i++)
		{
			byte pathID = Item.infosA[i].status;
			if(pathID >= 0 && pathID < Path.all.length)
			{
				for(int loop = 0; loop < Path.all[pathID].pointCount; loop++)
				{
					refreshEquip(Path.all[pathID].xs[loop], Path.all[pathID].ys[loop]);
				}
			}
		}

		// Same walk for the second item list.
		for(int i = 0; i < Item.infosB.length; i++)
		{
			byte pathID = Item.infosB[i].status;
			if(pathID >= 0 && pathID < Path.all.length)
			{
				for(int loop = 0; loop < Path.all[pathID].pointCount; loop++)
				{
					refreshEquip(Path.all[pathID].xs[loop], Path.all[pathID].ys[loop]);
				}
			}
		}
	}

}

/*
 * Wraps an Android Bitmap together with its size and a rough byte count. The bitmap can be made
 * blank, taken from an existing Bitmap, loaded from an asset or decoded from bytes, and release
 * tears it down. Only decodeBytes adds to the static totalBytes, and release subtracts the same
 * byteSize, so the counter sums the encoded lengths of decoded images still alive.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapWrapper {
	
	public int width;
	public int height;
	
	public long byteSize=0;
	
	public static long totalBytes=0;
	
	public byte[] data=null;
	public Bitmap bitmap=null;
	
	public BitmapWrapper()
	{
	}
	public static BitmapWrapper create(int width,int height)
	{
		BitmapWrapper img=new BitmapWrapper();
		// The width*height*4 ARGB size is only logged. byteSize is zeroed right after, so blank
		// bitmaps never count toward totalBytes.
		img.byteSize=width*height*4;
		System.out.println("3 bitmap total size:"+img.byteSize/1024);
		img.byteSize=0;
		img.bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);

		img.width=width;
		img.height=height;
		return img;
	}
	public static BitmapWrapper wrap(Bitmap src)
	{
		BitmapWrapper img=new BitmapWrapper();
		img.bitmap=src;
		img.width=src.getWidth();
		img.height=src.getHeight();
		return img;
	}
	public static BitmapWrapper loadFromPath(String path)
	{
		// Any failure while reading or decoding the asset is swallowed, and null is returned.
		BitmapWrapper wrapper=null;
		try
		{
			ByteStream bs = ByteStream.openAsset(path);
			byte[] data = bs.readBytes(bs.length);
			bs.save();
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0,data.length);
			wrapper=wrap(bm);
		}
		catch (Exception e) {
		}
		return wrapper;
	}

	public static void init()
	{
	}
	public static BitmapWrapper decodeBytes(byte[] data,int offset,int len)
	{
		BitmapWrapper img=new BitmapWrapper();
		img.byteSize=len;
		totalBytes+=len;
		System.out.println("1 bitmap total size:"+img.byteSize/1024+","+totalBytes/1024/1024+","+Runtime.getRuntime().freeMemory()/1024/1024);
		// byteSize records the encoded length, not the decoded pixel size. A 10 KB PNG adds 10240
		// to totalBytes whatever its dimensions.
		img.bitmap=BitmapFactory.decodeByteArray(data,offset,len,BitmapDecodeOptions.OPTIONS);
		img.width=img.bitmap.getWidth();
		img.height=img.bitmap.getHeight();
		return img;
	}


	/**
	 * A null argument is ignored. Otherwise the fields are zeroed and the bitmap is recycled, so
	 * the wrapper must not be drawn afterwards.
	 */
	public static void release(BitmapWrapper img)
	{
		if(img!=null)
		{
			totalBytes-=img.byteSize;
			img.byteSize=0;img.data=null;img.width=0;img.height=0;
			System.out.println("free bitmap total size:"+totalBytes/1024);
			if(img.bitmap!=null)
			{
				img.bitmap.recycle();
				img.bitmap=null;				
			}
		}
	}


	public final Bitmap getBitmap()
	{
		return bitmap;
	}

	public final int getWidth()
	{
			return width;
	}
	public final int getHeight()
	{
			return height;
	}
	
	
	/**
	 * Each call builds a new CanvasHolder over this wrapper.
	 */
	public final CanvasHolder getGraphics()
	{
		return new CanvasHolder(this);
	}
}

/*
 * Builds and reads big-endian binary packets in a growable byte array, with one cursor, offset,
 * shared by writing and reading. A type-1 packet starts writing after a reserved header. pack then
 * fills that header, appends a checksum and two zero bytes, and returns a copy prefixed with
 * SocketManager.magicBytes. wrap makes a read packet over a received array, which the read methods
 * consume in order.
 */
package engine;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public final class PacketData
{
	public byte[] buffer;
	public int limit;
	/**
	 * Next byte to write or read; every read and write advances it, and pack treats it as the end
	 * of the payload.
	 */
	public int offset;
	public byte type;
	public static String charset = "UTF-8";
	
	/**
	 * Any type other than 1 leaves buffer null, so the packet needs an array, as wrap gives it.
	 */
	public PacketData(byte type)
	{
		this.buffer = null;
		this.limit = 0;
		this.offset = 0;
		this.type = type;
		// write packets leave room for the 12-byte header
		if(type == 1)
		{
			this.buffer = new byte[4096];
			this.offset += 12;
		}
	}
	
	public final void release()
	{
		this.buffer = null;
		this.limit = 0;
		this.offset = 0;
		this.type = 0;
	}
	
	public static PacketData wrap(byte data[])
	{
		PacketData buffer = new PacketData((byte)0);
		buffer.buffer = data;
		buffer.offset = 0;
		buffer.limit = data.length;
		return buffer;
	}
	
	/**
	 * The new array is the old length plus the requested amount, or plus 4096 when asked for 0.
	 * For example, write(int) at offset 4094 of a 4096-byte array asks for 2 and gets 4098. Only
	 * bytes before offset are copied, capped at the old length.
	 */
	private void grow(int offset)
	{
		int size = 4096;
		if (offset != 0)
			size = offset;
		byte[] oldBuffer = this.buffer;
		this.buffer = new byte[this.buffer.length + size];
		if  (this.offset > oldBuffer.length)
		{
			MathUtils.memcpy(oldBuffer, 0, this.buffer, 0, oldBuffer.length);
		}
		else
		{
			MathUtils.memcpy(oldBuffer, 0, this.buffer, 0, this.offset);
		}
		oldBuffer = null;
	}
	
	public final void write(byte value)
	{
		if (this.offset + 1 > this.buffer.length)
			this.grow(this.offset + 1 - this.buffer.length);
		this.buffer[this.offset++] = value;
	}
	
	public final void writeBytes(byte[] src, int size)
	{
		int offset = 0;
		if (this.offset + src.length > this.buffer.length)
			this.grow(src.length - (this.buffer.length - this.offset));
		for (; size > 0; --size)
		{
			this.buffer[this.offset++] = src[offset];
			++offset;
			
		}
	}
	
	public final void write(int value)
	{
		if (this.offset + 4 > this.buffer.length)
			this.grow(this.offset + 4 - this.buffer.length);
		this.buffer[this.offset++] = (byte) (value >> 24 & 0xFF);
		this.buffer[this.offset++] = (byte) (value >> 16 & 0xFF);
		this.buffer[this.offset++] = (byte) (value >> 8 & 0xFF);
		this.buffer[this.offset++] = (byte) (value & 0xFF);
	}
	
	public final void write(short value)
	{
		if (this.offset + 2 > this.buffer.length)
			this.grow(this.offset + 2 - this.buffer.length);
		this.buffer[this.offset++] = (byte) (value >> 8 & 0xFF);
		this.buffer[this.offset++] = (byte) (value & 0xFF);
	}
	
	/**
	 * Peeks a big-endian int at any index without moving a cursor; parseStream uses it to read a
	 * frame's length prefix.
	 */
	public static int readIntAt(byte[] buff, int offset)
	{
		int value = (buff[offset] & 255) << 24 | (buff[offset + 1] & 255) << 
			16 | (buff[offset + 2] & 255) << 8 | buff[offset + 3] & 255;
		return value;
	}
	
	public final short readShort()
	{
		short value = (short) ((this.buffer[this.offset] & 255) << 8 | this.buffer[this.offset + 1] & 255);
		this.offset += 2;
		return value;
	}
	
	public final byte readByte()
	{
		return (byte) (this.buffer[this.offset++] & 255);
	}
	
	public final byte[] readBytes(int size)
	{
		byte[] data = new byte[size];
		for (int i = 0; size > 0; --size, ++i)
			data[i] = this.buffer[this.offset++];
		return data;
	}
	
	public final int readInt()
	{
		int value = (this.buffer[this.offset] & 255) << 24 | (this.buffer[this.offset + 1] & 255) << 
			16 | (this.buffer[this.offset + 2] & 255) << 8 | this.buffer[this.offset + 3] & 255;
		this.offset += 4;
		return value;
	}
	
	/**
	 * Expects a 4-byte count of encoded bytes followed by that many bytes, decoded with charset;
	 * returns null if charset is unsupported.
	 */
	public final String readString()
	{
		int oldOffset = this.offset;
		int len = this.readInt();
		byte[] buf = new byte[len];
		for (int i = 0; len > 0; --len, ++i)
			buf[i] = (this.buffer[this.offset++]);
		try
		{
			return new String(buf, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	
	}
	
	/**
	 * The prefix is the byte count after encoding, not the character count: "é" in UTF-8 writes
	 * prefix 2, then two bytes.
	 */
	public final void write(String param)
	{
		try
		{
			byte[] b = param.getBytes(charset);
			write(b.length);
			if (this.offset + b.length > this.buffer.length)
				this.grow(this.offset + b.length - this.buffer.length);
			for (int i = 0; i < b.length; i++)
				this.buffer[this.offset++] =  b[i];
			 
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
	}

   public final void readInto(byte[] buf, int offset, int len) 
   {
	   int length = offset;
	   for(; len > 0; len--)
		   buf[length++] = this.buffer[this.offset++];
	   
   }

	// Fills in the header, appends the checksum and prefixes the magic bytes
	public final byte[] pack(int msgId, int msgtype)
	{
		// For an empty packet offset is 12, so headSize is 18; the checksum and two zero bytes
		// must take offset from 12 to 18 for the size field to match.
		int headSize = this.offset + 6;
		byte[] tempBuffer = new byte[headSize + SocketManager.magicBytes.length];
		int tempOffset = this.offset;
		// Size, type and id fill the 12 reserved header bytes. The cursor is restored afterwards,
		// so the checksum, computed next, covers header and payload together.
		this.offset = 0;
		this.write(headSize);
		this.write(msgtype);
		this.write(msgId);
		this.offset = tempOffset;
		this.write(MathUtils.crc32(this.buffer, 0, this.offset));
		this.write((byte) 0);
		this.write((byte) 0);
		MathUtils.memcpy(SocketManager.magicBytes, 0, tempBuffer, 0, SocketManager.magicBytes.length);
		MathUtils.memcpy(this.buffer, 0, tempBuffer, SocketManager.magicBytes.length, this.offset);
		Log.v("NET", "socket get package:" + msgtype + " ,size:" + tempBuffer.length);
		
		return tempBuffer;
	}
}

/*
 * Holds one connection's socket, its read buffers, a frame still being received, and the last send
 * and receive times.
 */
package engine;

import java.io.IOException;
import java.net.Socket;

public final class SocketSession
{
	public String tag;
	public Socket socket;
	public ByteBuilder readBuffer;
	public ByteBuilder buffer;
	public MessageBuffer pendingMessage;
	
	public SocketSession()
	{
		this.socket = null;
		this.lastReceiveTime = 0;
		this.lastSendTime = 0;
		this.tag = "";
		this.readBuffer = null;
		this.buffer = null;
		this.pendingMessage = null;
	}

	
	public long lastReceiveTime;
	public long lastSendTime;
	
	public final boolean isConnected()
	{
		if (this.socket == null)
			return false;
		return this.socket.isConnected();
	}
	
	/**
	 * Returns true only after shutting down a connected socket. The finally block still runs, so
	 * any non-null socket is closed and set to null on every path, even when close throws.
	 */
	public final boolean disconnect()
	{
		GeneralUtils.logIfEnabled(4, "SocketSession Disconnect");
		try
		{
			if (this.isConnected())
			{
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (this.socket != null)
			{
				try
				{
					this.socket.close();
					this.socket = null;
				}
				catch (IOException e)
				{
					socket = null;
					e.printStackTrace();
				}
			}
		}
		return false;
	}

}

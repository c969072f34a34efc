/*
 * Runs a TCP client whose reader loop executes on a worker thread. open sets the address and
 * waitOpen connects and starts the worker. About every 33 ms the worker calls receive, which cuts
 * incoming bytes into length-prefixed frames held in sendQueue, and it sends a heartbeat after 10
 * s without a send. Callers take frames with poll and discard them with recycle; both lock this
 * object, as parseStream does. close and requestStop set stopped, which ends the loop.
 */
package engine;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SocketManager extends Thread
{
	public String host;
	public int port;
	public static String magic = "cosMos";
	/**
	 * Filled in the constructor from magic in encoding; pack puts these bytes before every
	 * outgoing packet.
	 */
	public static byte[] magicBytes = null;
	public static String encoding = "UTF-8";
	public long bytesSent = 0;
	public long bytesReceived = 0;
	public SocketSession session;
	public Thread worker = null;
	public byte stopped;
	public byte paused;
	public ObjectList sendQueue;
	public ObjectList backlog;
	
	public SocketManager()
	{
		super();
		// no fixed default: the address comes from the settings (gameconfig.ini ServerAddress and
		// UpdateAddress, serverCentre.ini) through open
		this.host = null;
		this.port = 0;
		this.stopped = 0;
		this.paused = 0;
		this.sendQueue = new ObjectList();
		this.session = new SocketSession();
		this.backlog = new ObjectList();
		try
		{
			SocketManager.magicBytes = SocketManager.magic.getBytes(SocketManager.encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public static long nextSeq()
	{
		return System.currentTimeMillis();
	}
	
	private int receive()
	{
		try
		{
			if (isOpen() == 0)
				return 0;
			else
			{
				int len;
				InputStream in = this.session.socket.getInputStream();
				if ((len = in.available()) == 0)
					return 0;
				Log.v("NETMSG", "socket recv msg len" + len);
				try
				{
					this.session.lastReceiveTime = System.currentTimeMillis();

		            byte[] data = this.session.readBuffer.data;
		            // The read is capped by both available() and the room left in readBuffer's
		            // array after its current length, so it cannot run past the array.
		            int bytesRead = in.read(data, this.session.readBuffer.length, Math.min(len, data.length - this.session.readBuffer.length));

		            this.bytesReceived += bytesRead;
		            ByteBuilder tempBuilder = this.session.readBuffer;
		            tempBuilder.length -=  tempBuilder.offset;
		            tempBuilder.offset +=  bytesRead;
					int read_len  = parseStream(this.session, tempBuilder.offset, tempBuilder.data, tempBuilder.length);
		            // keep the unparsed tail at the start of the buffer
		            if (read_len > 0) {
		                tempBuilder.length += tempBuilder.offset - read_len;
		                tempBuilder.offset = read_len;
		                MathUtils.memcpy(tempBuilder.data, tempBuilder.length, tempBuilder.data, (int)0, tempBuilder.offset);
		                tempBuilder.length = tempBuilder.offset;
		            } else {
		                // A zero result leaves nothing to keep, either because all bytes went into
		                // frames or because a bad length closed the connection, so the buffer
		                // restarts empty.
		                tempBuilder.offset = 0;
		                tempBuilder.length = 0;
		            }
					
				}
				catch (IOException e)
				{
					e.printStackTrace();
					close();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			close();
		}
		return 1;
	}
	
	// Splits received bytes into length-prefixed messages and queues the complete ones
	private synchronized int parseStream(SocketSession s, int available, byte[] buff, int offset)
	{
		// With no frame in progress, the next 4 bytes give the frame's size. Fewer than 4 are
		// returned as a count for the caller to keep; a size of zero or less closes the
		// connection.
		if (s.pendingMessage == null)
		{
			if (available < 4)
				return available;
			int messageLength = PacketData.readIntAt(buff, offset);
			if (messageLength <= 0)
			{
				Log.v("NETMSG", "invalid msg len " + messageLength);
				close();
				return 0;
			}
			MessageBuffer tempPackage = new MessageBuffer(s);
			// The size includes the 4 prefix bytes, since copying starts at the prefix itself.
			// Example: size 18 with 30 bytes available copies 18, queues the frame and recurses on
			// the last 12.
			tempPackage.length = messageLength;
			tempPackage.buffer = new byte[tempPackage.length];
			s.pendingMessage = tempPackage;
			if (available <= tempPackage.length)
			{
				MathUtils.memcpy(buff, offset, tempPackage.buffer, tempPackage.position, available);
				tempPackage.position += available;
				if (tempPackage.position == tempPackage.length)
				{
					this.sendQueue.add(tempPackage);
					s.pendingMessage = null;
				}
				return 0;
			}
			else
			{
				MathUtils.memcpy(buff, offset, tempPackage.buffer, tempPackage.position, tempPackage.length);
				offset += tempPackage.length;
				tempPackage.position += tempPackage.length;
				available -= tempPackage.length;
				if (tempPackage.position == tempPackage.length)
				{
					Log.v("NETMSG","getMsgPackage..."+tempPackage.length);
					
						this.sendQueue.add(tempPackage);
					s.pendingMessage = null;
				}
				return this.parseStream(s, available, buff, offset);
			}
		}
		else
		{
			// Continues a frame split across reads. With size 18 and 10 bytes held, 5 new bytes
			// leave it pending at 15, while 8 or more complete it.
			int remaining = s.pendingMessage.length - s.pendingMessage.position;
			if (available <= remaining)
			{
				MathUtils.memcpy(buff, offset, s.pendingMessage.buffer, s.pendingMessage.position, available);
				s.pendingMessage.position += available;
				if (s.pendingMessage != null && s.pendingMessage.position == s.pendingMessage.length)
				{
					this.sendQueue.add(s.pendingMessage);
					s.pendingMessage = null;
				}
				return 0;
			}
			else
			{
				MathUtils.memcpy(buff, offset, s.pendingMessage.buffer, s.pendingMessage.position, remaining);
				offset += remaining;
				s.pendingMessage.position += remaining;
				available -= remaining;
				if (s.pendingMessage != null && s.pendingMessage.position == s.pendingMessage.length)
				{
					this.sendQueue.add(s.pendingMessage);
					s.pendingMessage = null;
				}
				return this.parseStream(s, available, buff, offset);
			}
		}
	}
	
	/**
	 * Returns 1 after writing and flushing. It returns 0 when not connected or when the write
	 * throws, which also disconnects the session. Setting lastSendTime postpones the heartbeat in
	 * run.
	 */
	public final int send(byte[] data, int offset, int len)
	{
		try
		{
			if (this.session.isConnected())
			{
				Log.v("NETMSG", "socket send msg :" + len);
				this.bytesSent += len;
				OutputStream out = this.session.socket.getOutputStream();
				out.write(data, 0, len);
				out.flush();
				this.session.lastSendTime = System.currentTimeMillis();
				return 1;
			}
		}
		catch (IOException e)
		{
			System.out.println("==============================send发送失败===============");
			this.session.disconnect();
			e.printStackTrace();
			Log.v("NETMSG","Send error ");
		}
		return 0;
	}

	/**
	 * Returns the head frame without removing it, so the same frame comes back until recycle is
	 * called with it.
	 */
	public final synchronized MessageBuffer poll()
	{
		if (this.sendQueue.size > 0)
		{
			MessageBuffer tempPackage = (MessageBuffer) this.sendQueue.items[0];
			if (tempPackage.position == tempPackage.length)
				return tempPackage;
		}
		return null;
	}

	/**
	 * Does nothing on an empty queue; otherwise hands the frame to sendQueue.remove so poll can
	 * move on to the next one.
	 */
	public final synchronized void recycle(MessageBuffer tempPackage)
	{
		if (this.sendQueue.size > 0)
		{
			this.sendQueue.remove(tempPackage);
		}
	}

	// Sets the address for waitOpen and clears what a closed connection left: the reader's stop
	// flag and a half-received frame
	public final void open(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.stopped = 0;
		this.paused = 0;
		this.session.pendingMessage = null;
	}

	/**
	 * Only sets the flag: the socket stays open, and run ends after its current step, which may
	 * include a sleep of up to 33 ms.
	 */
	public final void requestStop()
	{
		this.stopped = 1;
	}

	public final byte isOpen()
	{
		byte bln = 0;
		if ((this.session == null) || (this.session.socket == null))
			Log.v("NETMSG", "isConnected error ");
		else
		{
			
			if (this.session.socket.isConnected())
				bln = 1;
			if (bln == 0)
			{
				Log.v("NETMSG", "isConnected error2 ");
			}
		}
		return bln;
	}
	
	/**
	 * Blocks the caller in the Socket constructor when no socket exists. Returns 1 for a new or
	 * existing connection, and 0 when the host cannot be resolved or connected.
	 */
	public final int waitOpen()
	{
		try
		{
			if (this.session == null)
				this.session = new SocketSession();
			if (this.session.socket == null)
			{
				Log.v("NETMSG", "connect -> ip :" + this.host + ":" + this.port);
				System.out.println("connect -> ip :" + this.host + ":" + this.port);
				this.session.socket = new Socket(this.host, this.port);
				this.session.buffer = new ByteBuilder(this.session.socket.getReceiveBufferSize());
				this.session.readBuffer = this.session.buffer;
				if (this.worker != null)
				{
					Thread.yield();
					this.worker = null;
				}
				// The manager itself is the Runnable, so run executes on this new thread rather
				// than on the manager's own Thread.
				this.worker = new Thread(this);
				this.worker.start();
				this.session.lastReceiveTime = System.currentTimeMillis();
				this.session.lastSendTime = this.session.lastReceiveTime;
			}
			return 1;
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	// Connects on the calling thread for ResultPoller, which reads 1 as connected
	public final int pollResult()
	{
		return waitOpen();
	}

	/**
	 * Acts only when isOpen reports 1. It then nulls the socket and sets stopped even when
	 * shutdown throws, so open must be called before a later connection's reader can loop.
	 */
	public final void close()
	{
		if ((this.session != null) && (this.session.socket != null))
		{
			GeneralUtils.logIfEnabled(4, "SocketManager Disconnect");
			if (isOpen() == 1)
			{
				try
				{
					this.session.socket.shutdownInput();
					this.session.socket.shutdownOutput();
					this.session.socket.close();
				}
				catch (Exception e)
				{
					try
					{
						this.session.socket.close();
					}
					catch (IOException ce)
					{
						ce.printStackTrace();
					}
					this.stopped = 1;
					this.session.socket = null;
					e.printStackTrace();
				}
				this.stopped = 1;
				this.session.socket = null;
			}
		}
	}

	public final void run()
	{
		// a reader left over from an earlier connection ends once waitOpen starts a new one
		while (this.stopped == 0 && this.worker == Thread.currentThread())
		{
			if (this.paused != 0)
			{
				try
				{
					sleep(33);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				continue;
			}
			long st = System.currentTimeMillis();
			// A missing or unconnected socket ends the thread at once, without setting stopped.
			if (isOpen() == 0)
			{
				this.yield();
				return;
			}
			receive();
			if (isOpen() == 1)
			{
				//10s 发送一次心跳
				if (System.currentTimeMillis() - this.session.lastSendTime >= 10000)
				{
					System.out.println("心跳c->s");
					Log.v("NETMSG", "心跳c->s");
					// A heartbeat is an empty type-1 packet, packed with message type 1 and the
					// current time, cut to an int, as its id.
					PacketData packet = new PacketData((byte) 1);
					int msgId = (int)System.currentTimeMillis();
					byte[] payLoad = packet.pack(msgId,1);
					send(payLoad, 0, payLoad.length);
					packet.release();
				}
			}
			// Keeps each tick near 33 ms: work taking 5 ms leaves a 28 ms sleep, while work taking
			// 40 ms gives a negative delay and no sleep.
			long delay = 33 - (System.currentTimeMillis() - st);
			if ((delay > 0) && (delay <= 33))
			{
				try
				{
					sleep(delay);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		 Log.v("COSMOS","SocketManager 关闭线程thread out"); 
	}
}

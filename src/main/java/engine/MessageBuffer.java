/*
 * Frame bytes filled up to position out of length, tied to a session.
 */
package engine;

public final class MessageBuffer
{
	public byte[] buffer;
	public int length;
	public int position;
	public SocketSession session;

	public MessageBuffer(SocketSession session)
	{
		this.session = null;
		this.session = session;
	}
}

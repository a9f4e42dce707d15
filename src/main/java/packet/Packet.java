/*
 * Wraps one chunk of bytes for PacketQueue, with a priority flag that decides where put inserts
 * it.
 */
package packet;

public class Packet
{
	private byte[]  data;
	private boolean acknowledged;
	private boolean priority;

	public Packet(byte[] data)
	{
		this.data = data;
		this.acknowledged = false;
		this.priority = false;
	}

	public byte[] getData()
	{
		return data;
	}

	public boolean getPriority()
	{
		return priority;
	}
}

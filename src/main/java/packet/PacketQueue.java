/*
 * One shared FIFO of packets guarded by its own monitor: enqueueData cuts data into packets of at
 * most 512 bytes, put appends or, for priority packets, prepends and wakes a waiter, and take
 * blocks until a packet exists.
 */
package packet;

import java.util.Vector;

public class PacketQueue
{
	private static PacketQueue	instance;
	private Vector<Packet>		packets = new Vector<>();

	public static synchronized PacketQueue getInstance()
	{
		if (instance == null)
			instance = new PacketQueue();
		return instance;
	}

	public void enqueueData(byte[] data)
	{
		int length = data.length;
		if (length > 512)
		{
			int begin = 0;
			byte[] packetData;
			while (begin < length)
			{
				// 1200 bytes become packets of 512, 512 and 176; exactly 512 bytes stay one
				// packet.
				packetData = new byte[Math.min(512, length - begin)];
				int remaining = length - begin;
				if (remaining < 512)
					System.arraycopy(data, begin, packetData, 0, remaining);
				else
					System.arraycopy(data, begin, packetData, 0, 512);
				put(new Packet(packetData));
				begin += 512;
			}
		}
		else
			put(new Packet(data));
	}

	public synchronized void clear()
	{
		packets.removeAllElements();
	}

	public synchronized Packet take() throws InterruptedException
	{
		// While the queue is empty, wait for some data
		while (packets.isEmpty())
		{
			// wait releases the lock until put notifies; the loop rechecks emptiness after every
			// wake.
			wait();
		}
		Packet packet = packets.firstElement();
		packets.removeElementAt(0);
		return packet;
	}

	public synchronized void put(Packet packet)
	{
		if (packet.getPriority())
		{
			// Insert the packet into the first queue position
			packets.insertElementAt(packet, 0);
		}
		else
			packets.addElement(packet);
		notify();
	}

	public synchronized boolean isEmpty()
	{
		return packets.isEmpty();
	}
}

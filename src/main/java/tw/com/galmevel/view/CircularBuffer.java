package tw.com.galmevel.view;

import java.util.concurrent.Semaphore;

/**
 * Ring of preallocated voice slots; store() writes the next slot and read() returns it, and a
 * semaphore wakes a reader that is waiting.
 */
public class CircularBuffer
{
	public int					size				= 0;
	public int					bufferSize		= 0;
	public int					readIndex;
	public int					writeIndex;
	public Semaphore			freeSlots;
	public VoiceBuffer[]		buffers			= null;
	
	public class VoiceBuffer
	{
		public byte buffer[];
		public int	readSize;
		
		public VoiceBuffer(int size)
		{
			buffer = new byte[size];
		}
	}
	
	public CircularBuffer(int size, int bufferSize)
	{
		if (size <= 0)
			throw new IllegalArgumentException("Number of element less equal to zero");
		
		this.size = size;
		this.bufferSize = bufferSize;
		buffers = new VoiceBuffer[size];
		
		for (int i = 0; i < size; i++)
			buffers[i] = new VoiceBuffer(bufferSize);
		
		// Both indices start at -1, so the first read and the first store both use slot 0.
		readIndex = -1;
		writeIndex = -1;
		freeSlots = new Semaphore(size);
	}
	
	public int getSize()
	{
		return (size);
	}
	
	public VoiceBuffer read() throws InterruptedException
	{
		/*
		 * If the buffer is empty, the thread waits until buffer has some data.
		 */
		while (isEmpty())
			freeSlots.acquire();
		
		VoiceBuffer buffer;
		synchronized (this)
		{
			readIndex++;
			buffer = buffers[readIndex];
			
			/*
			 * Reset read index.
			 */
			if (readIndex == size - 1)
				readIndex = 0;
		}
		
		return (buffer);
	}
	
	private synchronized boolean isEmpty()
	{
		return (readIndex == writeIndex);
	}
	
	public synchronized void store(byte[] buffer, int readSize)
	{
		// readSize must not exceed bufferSize, or the copy throws.
		System.arraycopy(buffer, 0, buffers[writeIndex + 1].buffer, 0, readSize);
		buffers[writeIndex + 1].readSize = readSize;
		writeIndex++;
		
		/*
		 * Prevent overwriting the buffers that have not been read by audio track.
		 * When more than 50% of the circular buffer is written, the read index
		 * is moved to just behind the write index, skipping the unread slots.
		 */
		int occupiedSlot = 0;
		
		// The indices wrap from size - 1 to 0, so the ring has size - 1 positions. Example with
		// size 8: writeIndex 2 and readIndex 6 give 2 + (8 - 1 - 6) = 3 (slots 7, 1 and 2).
		if (writeIndex >= readIndex)
			occupiedSlot = writeIndex - readIndex;
		else
			occupiedSlot = writeIndex + (size - 1 - readIndex);
		
		// With size 8 the limit is 4, so five or more occupied slots move the reader to just
		// behind the writer.
		if (occupiedSlot > (size * 50 / 100))
			readIndex = writeIndex - 1;
		
		/*
		 * Reset write index.
		 */
		if (writeIndex == size - 1)
			writeIndex = 0;
		
		freeSlots.release();
	}
}

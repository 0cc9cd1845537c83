package app.buffer;

/**
 * A bounded byte queue between a writer and a reader thread; writes wait while it is full.
 */
public class RingBuffer {
    private final byte[] buffer;
    private int head;
    private int size;
    private boolean closed;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void write(byte[] data, int offset, int count) {
        while (count > 0) {
            while (size == buffer.length && !closed) {
                waitQuietly();
            }
            if (closed) {
                return;
            }
            int tail = (head + size) % buffer.length;
            int len = Math.min(count, Math.min(buffer.length - size, buffer.length - tail));
            System.arraycopy(data, offset, buffer, tail, len);
            size += len;
            offset += len;
            count -= len;
            notifyAll();
        }
    }

    /**
     * Returns the bytes read: 0 when empty and not blocking, -1 once closed and drained.
     */
    public synchronized int read(byte[] dest, boolean block) {
        while (block && size == 0 && !closed) {
            waitQuietly();
        }
        if (size == 0) {
            return closed ? -1 : 0;
        }
        int len = Math.min(dest.length, size);
        for (int i = 0; i < len; i++) {
            dest[i] = buffer[(head + i) % buffer.length];
        }
        head = (head + len) % buffer.length;
        size -= len;
        notifyAll();
        return len;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    private void waitQuietly() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            close();
        }
    }
}

package by.pelroria.dark123us.vdnet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asynchronous TCP Client.
 *
 * This class provides the foundation for writing an Asynchronous TCP Client. To write a Client
 * override the following abstract methods:
 *
 *   protected abstract void onRead(ByteBuffer buf) throws Exception;
 *   protected abstract void onConnected() throws Exception;
 *   protected abstract void onDisconnected() throws Exception;
 *   protected abstract void onSend();
 *   protected abstract void onError(Exception e);
 *
 * Calling the {@link #send(ByteBuffer)} or {@link #send(String)} methods will send a
 * message to the peer. Essentially the implementation provides a TCP reconnecting auto-magical message transfer service.
 */
public abstract class AVdTcpClient implements Runnable {
	
	/** The address of the peer we want to connect to */
	private SocketAddress address;
	/** The channel used to send/receive data to/from the peer */
	private SocketChannel channel;
	/** The {@link java.nio.channels.Selector} being used for the non-blocking IO */
	private Selector selector;
	/** Initial reconnect interval in milliseconds */
	private static final int RECONNECT_INIT_INTERVAL = 1000;
	/** Maximum reconnect interval (exponential backoff) */
	private static final int RECONNECT_MAX_INTERVAL = 30000;
	/** The current reconnect interval */
	private int reconnectInterval = RECONNECT_INIT_INTERVAL;
	/** The socket send buffer size */
	private static final int WRITE_BUFFER_SIZE = 1024 * 1024;
	/** The socket receive buffer size */
	private static final int READ_BUFFER_SIZE = 1024 * 1024;
	/** The direct buffer used as the client receive buffer */
	private ByteBuffer readBuf = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
	/** The direct buffer used as the client send buffer */
	private final ByteBuffer writeBuf = ByteBuffer.allocateDirect(WRITE_BUFFER_SIZE);
	/** The {@link java.lang.Thread} used to run the client event loop */
	private final Thread thread = new Thread(this);
	/** The connected flag */
	private final AtomicBoolean connected = new AtomicBoolean(false);

    private AtomicLong bytesOut = new AtomicLong(0);
    private AtomicLong bytesIn = new AtomicLong(0);
    private List<String> sendBuffer=new ArrayList<>();
	String host="";
	int port=0;

	/** Starts the client thread
	 * @throws IOException */
	public void start () throws IOException {
		thread.start();
	}
	
	/** 
	 * waits for the client thread to finish (unless called from the client thread itself)
	 * @throws InterruptedException 
	 */
	public void join () throws InterruptedException {
		// A thread joining itself would block forever.
		if (Thread.currentThread().getId() != thread.getId()) thread.join();
	}
	
	/**
	 * perform a stop of the network listener thread.
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void stop () throws IOException, InterruptedException {
		thread.interrupt();
		// Makes a blocked select() return so that the interrupt is noticed.
		selector.wakeup();
	}

	public SocketAddress getAddress() {
		return address;
	}

	public AVdTcpClient setAddress(SocketAddress address) {
		this.address = address;
		return this;
	}
    public AVdTcpClient setAddress(String host, int port) {
		this.address=null;
		this.host=host;
		this.port=port;
        return this;
    }

    public long getBytesOut() {
        return bytesOut.get();
    }

    public long getBytesIn() {
        return bytesIn.get();
    }

    /**
	 * Called when an exception occurs in the client thread.
	 */
	protected abstract void onError (Exception e);
	
	/**
	 * Called when data has been read from the peer. This is the main place where the client will handle the business logic of
	 * your application. 
	 */
	protected abstract void onRead (ByteBuffer buf) throws Exception;

	/** 
	 * Called when a connection has been established to the peer.
	 */
	protected abstract void onConnected() throws Exception;

	/**
	 * Called when a connection has been closed to the peer (remote or local)
	 */
	protected abstract void onDisconnected() throws Exception;
			
	/**
	 * Called after data has been handed over for sending to the remote peer.
	 */		
	protected abstract void onSend();

	/** 
	 * Helper method to convert from a <code>ByteBuffer</code> to a UTF-8 java <code>String</code>.
	 * @param buf the buffer to convert to <code>String</code>
	 * @return the UTF-8 decoded <code>String</code>, or an empty string if decoding fails
	 */
	public static String fromByteBuffer (ByteBuffer buf) {
		final Charset charset = Charset.forName("UTF-8");
		final CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
		String result="";
		try {
		    // Consumes buf up to a character cut off at its end, which stays for the next read;
		    // invalid bytes become U+FFFD.
		    CharBuffer out = CharBuffer.allocate(buf.remaining());
		    decoder.decode(buf, out, false);
		    out.flip();
		    result = out.toString();
		}catch (Exception ex) {
			System.out.println("ERROR DECODE "+ ex.toString());
		}
		return result;
	}
	
	/** 
	 * Converts a java <code>String</code> to a <code>ByteBuffer</code> using UTF-8, as fromByteBuffer decodes.
	 * @param data the <code>String</code> to convert to <code>ByteBuffer</code>
	 * @return the encoded <code>ByteBuffer</code>
	 */
	public static ByteBuffer toByteBuffer (String data) {
		return ByteBuffer.wrap(data.getBytes(Charset.forName("UTF-8")));
	}

	public boolean isConnected () {
	    return connected.get();
	}
	        
	/**
	 * send a <code>String</code> of data to the peer
	 */
	public void send (String data) throws InterruptedException, IOException {
        send(toByteBuffer(data));
	}

    /**
	 * send data to the peer
	 * @param data the buffer of data to send to the peer
	 */
	public void send (ByteBuffer data) throws InterruptedException, IOException {
		// Sends before the connection completes, or between reconnects, are rejected rather than
		// queued.
		if (!connected.get()) throw new IOException("not connected");
	
		synchronized (writeBuf) {
            if (writeBuf.remaining() < data.remaining()) {
                // try to free space by writing out what is already buffered
                writeBuf.flip();
                int count;
                while (writeBuf.hasRemaining() && (count = channel.write(writeBuf)) > 0) {
                    bytesOut.addAndGet(count);
                }
                writeBuf.compact();
            }

            // Only the client thread drains writeBuf. Another thread can block until processWrite
            // frees space, but the client thread would wait forever, so it fails instead.
            if (Thread.currentThread().getId() != thread.getId()) {
                while (writeBuf.remaining() < data.remaining()) {
                    // wait() releases the writeBuf lock so that processWrite can enter and flush.
                    // processWrite calls notifyAll() after writing.
                    writeBuf.wait(); // wait til the write loop has cleared the buffer
                    // A dropped connection clears the buffer and wakes the waiters.
                    if (!connected.get()) throw new IOException("not connected");
                }
            } else {
                if (writeBuf.remaining() < data.remaining())
                    throw new IOException("send buffer full");
            }

            writeBuf.put(data);
            writeBuf.flip();
            int count;
            while (writeBuf.hasRemaining() && (count = channel.write(writeBuf)) > 0) {
                bytesOut.addAndGet(count);
            }
            writeBuf.compact();
            // After compact() the position is the number of bytes still unwritten.
            if (writeBuf.position() > 0) {
                SelectionKey interestKey = channel.keyFor(selector);
                // Lets the select loop finish the write through processWrite. wakeup() makes a
                // blocked select() see the new interest.
                interestKey.interestOps(interestKey.interestOps() | SelectionKey.OP_WRITE);
                selector.wakeup();
            }
        }

        onSend();
	}
	
	// ----- private methods ------------------------------------------------------------------------------------------------------

    @Override
	public void run() {

		runThread();
	}

	private void configureChannel (SocketChannel ch) throws IOException {
		// A selector accepts only non-blocking channels.
		ch.configureBlocking(false);
		ch.socket().setSendBufferSize(WRITE_BUFFER_SIZE);
		ch.socket().setReceiveBufferSize(READ_BUFFER_SIZE);
		ch.socket().setKeepAlive(true);
		ch.socket().setReuseAddress(true);
		ch.socket().setSoLinger(false, 0);
		ch.socket().setSoTimeout(0);
		// Disables Nagle, so small messages go out without delay.
		ch.socket().setTcpNoDelay(true);
	}
	
	private void runThread() {
		try {
			while (!Thread.interrupted()) {
                try {
                    // setAddress(host, port) nulls the address, so it is resolved here. An address
                    // whose lookup failed is looked up again on each new attempt.
                    if (address == null)
						address = new InetSocketAddress(host, port);
                    else if (address instanceof InetSocketAddress && ((InetSocketAddress) address).isUnresolved())
                        address = new InetSocketAddress(((InetSocketAddress) address).getHostString(), ((InetSocketAddress) address).getPort());
                    // open selector
                    selector = Selector.open();
                    channel = SocketChannel.open();
                    configureChannel(channel);

                    // connect
                    channel.connect(address);

                    // register the client with the selector, waiting for the connection to complete
                    channel.register(selector, SelectionKey.OP_CONNECT);

                    // do the select loop
                    while (!thread.isInterrupted() && channel.isOpen()) {
                        int n = selector.select();
                        if (n > 0) {
                            processSelectedKeys(selector.selectedKeys());
                        }
                    }
                }catch (Exception ex) {
                    onError(ex);
                }finally {
                    // The flag is cleared before onDisconnected, so sends from that callback are
                    // rejected. The buffers are cleared so that no leftover bytes reach the next
                    // connection; senders waiting for space wake and fail.
                    connected.set(false);
                    onDisconnected();
                    synchronized (writeBuf) {
                        writeBuf.clear();
                        writeBuf.notifyAll();
                    }
                    readBuf.clear();
                    if (channel != null) channel.close();
                    if (selector != null) selector.close();
                }
                try {
					Thread.sleep(reconnectInterval);
                    // Backoff runs 1000, 2000, 4000, 8000, 16000, 32000 ms. It stops doubling once
                    // 30000 is reached or passed, so the longest wait is 32000.
                    if (reconnectInterval < RECONNECT_MAX_INTERVAL) reconnectInterval *= 2;
                }catch (Exception ex){
					onError(ex);
                    // An interrupt during the sleep ends the thread. stop() relies on this.
                    break;
				}
			}
		}catch (Exception e) {
			onError(e);
		}
	}
	
	private void processSelectedKeys (Set  keys) throws Exception {
		// iterate over all keys and process each one
		for (Iterator i = keys.iterator(); i.hasNext(); ) {
			SelectionKey key = (SelectionKey)i.next();
			
			if (key.isReadable()) 
				processRead(key);
			
			// processRead cancels the key when the peer closes; a cancelled key throws on these checks.
			if (key.isValid() && key.isWritable())
				processWrite(key);
				
			if (key.isValid() && key.isConnectable()) 
				processConnect(key);
	
			if (key.isValid()) key.isAcceptable();
			// The selector never removes keys from the selected set itself. Without this the same
			// key would be handled again after the next select().
			i.remove();
		}
	}

	private void processConnect (SelectionKey key) throws Exception {
		SocketChannel ch = (SocketChannel)key.channel();
		// While false, the connect is still pending and OP_CONNECT stays registered.
		if (ch.finishConnect()) {
			// XOR clears OP_CONNECT, which is known to be set here.
			key.interestOps(key.interestOps() ^ SelectionKey.OP_CONNECT); // turn off CONNECT
			key.interestOps(key.interestOps() |  SelectionKey.OP_READ);    // turn on READ
			// Backoff restarts at 1 s only after a connect actually completes.
			reconnectInterval = RECONNECT_INIT_INTERVAL; // reset
			connected.set(true);
			onConnected(); // tell the client that a connection has been established
		}
	}
	
	private void processRead (SelectionKey key) throws Exception {
		// read from the channel
		ReadableByteChannel ch = (ReadableByteChannel)key.channel();
		int count = 0, total = 0;
		// Reads until the buffer is full or no more bytes are available, never blocking.
		while ((readBuf.hasRemaining()) && (count = ch.read(readBuf)) > 0) {
			total += count;
		}

		// send output to the client
		if (total > 0) {
			readBuf.flip();
			onRead(readBuf);
			// compact() keeps bytes that onRead left unconsumed, so a partial message is completed
			// by the next read.
			readBuf.compact();
		} else if (count == -1) {
			onError(new IOException("peer closed read channel"));
			ch.close(); // close this end - break out from connection
		}
        bytesIn.addAndGet(total);
    }

	private void processWrite (SelectionKey key) throws IOException {
		// write collected output to the channel
		WritableByteChannel ch = (WritableByteChannel)key.channel();
        int count = 0, total = 0;
        synchronized (writeBuf){
            writeBuf.flip();
            while (writeBuf.hasRemaining() && (count = ch.write(writeBuf)) > 0) {
                total += count;
            }
            // send() counts the bytes it writes itself.
            bytesOut.addAndGet(total);
            if (writeBuf.remaining() == 0){
                // turn off interest in WRITE
                key.interestOps(key.interestOps() ^ SelectionKey.OP_WRITE);
            }
            if (total > 0) {
                // Wakes the senders blocked in send() waiting for space.
                writeBuf.notifyAll();
            }
        else
            if (count == -1) {
                onError(new IOException("peer closed write channel"));
                ch.close(); // <-- close this end
            }
            writeBuf.compact(); // rewind after flip (no need to flip in compact)
        }


	}
}

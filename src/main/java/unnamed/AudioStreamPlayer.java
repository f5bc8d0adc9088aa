/*
 * Plays MP3 audio through a javax.microedition.media Player, either from a stored file
 * (playStored) or from a download kept in memory and played chunk by chunk (playFromUrl), and can
 * also download a track into a .tmp file that is renamed when complete (startDownload). The
 * downloadFinished flag selects memory mode when true. In that mode onNetworkEvent cuts incoming
 * bytes into whole frames in the DataWriter, flushBuffer moves them into data, and startPlayer
 * hands data to a new Player. The owner calls update on each tick, which retries startPlayer while
 * the state is ERROR, and playerUpdate starts the next chunk at end of media. offsetBase,
 * chunkLength and positionOffset count the bytes played, so getPlayProgress and getSeekPosition
 * can report position.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import xlib.framework.DataWriter;
import xlib.framework.EventListener;

public final class AudioStreamPlayer implements NetworkListener, PlayerListener
{

    /**
     * Static, so every instance shares one lock; it serializes startPlayer against the memory-mode
     * writes into buffer made by onNetworkEvent.
     */
    private static String lock = new String();

    /**
     * Holds the constants below, or 0 for idle; update returns at once for 0, 3 and CLOSED, and
     * pause stores CLOSED.
     */
    private int state;

    /**
     * Stays -1 until readChunk or the first received chunk copies the current track's kind into
     * it; reset keeps it.
     */
    private int trackId;

    private EventListener listener;

    /**
     * Stream over the chunk the Player reads in memory mode; flushBuffer also rebuilds it over
     * each chunk read from the file.
     */
    private ByteArrayInputStream inputStream;

    /**
     * Open reader for the stored track, or briefly for the .tmp file while startDownload measures
     * it; null when closed.
     */
    private FileReader mediaStream;

    /**
     * Bytes of the current chunk already played, recomputed by getPlayProgress.
     */
    private long positionOffset;

    private int offsetBase;

    private int chunkLength;

    /**
     * Length of the chunk last given to a Player; startPlayer adds it to offsetBase before
     * starting the next one.
     */
    private int lastChunkLength;

    private static final int PLAYING = 1;
    private static final int PAUSED = 2;
    private static final int ERROR = 5;
    private static final int STOPPED = 7;
    private static final int CLOSED = 4;
    private static final int DOWNLOADING = 6;

    /**
     * Receives whole frames in memory mode; hasEnoughBuffered compares its size with
     * maxBufferSize.
     */
    private DataWriter buffer;

    /**
     * Bytes waiting to become the next Player chunk; startPlayer sets it to null after copying, so
     * the next flushBuffer starts a fresh chunk.
     */
    private byte[] data;

    /**
     * Tail of the received bytes that does not fill a whole frame, carried into the next chunk;
     * pendingLength counts it.
     */
    private byte[] pendingBytes;

    private int pendingLength;

    /**
     * Writer for the .tmp file in file mode, opened by the first received chunk.
     */
    private FileWriter tempWriter;

    /**
     * Header parsed from the first bytes seen; its frameLength sets the whole-frame cuts, and
     * getTimeForBytes turns byte counts into time.
     */
    private MpegFrameHeader frameIndex;

    /**
     * Non-null while a request runs; cases 4, 6, 7 and 8 of onNetworkEvent, reset and clearCache
     * set it back to null.
     */
    private ConnectionManager downloader;

    private String baseUrl;

    /**
     * Running byte total reported to the listener; in startDownload it starts at the size of a
     * resumed .tmp file.
     */
    private int downloadedBytes = 0;

    private Player player;

    /**
     * True keeps received bytes in memory and makes endOfMedia start the next chunk; false writes
     * them to the .tmp file.
     */
    private boolean downloadFinished;

    private int readPosition;

    /**
     * Byte size of the whole track and the divisor in getPlayProgress; zero makes that method
     * return 0.
     */
    private long totalBytes;

    private int maxBufferSize;

    private int volume;

    /**
     * Starts idle and in file mode with no track id; pendingBytes holds up to 2048 bytes of frame
     * remainder.
     */
    public AudioStreamPlayer(EventListener listener)
    {
        this.pendingLength = 0;
        this.lastChunkLength = 0;
        this.maxBufferSize = 64 * 1024; // 64kb

        this.positionOffset = 0;

        this.downloadedBytes = 0;
        System.gc();

        this.listener = listener;

        final long freeMem = Runtime.getRuntime().freeMemory() / 1;
        if (this.maxBufferSize > 1024 * 1024) this.maxBufferSize = 1024 * 1024;

        this.trackId = -1;
        this.buffer = new DataWriter(this.maxBufferSize);
        this.pendingBytes = new byte[2048];
        this.state = 0;
        this.inputStream = null;
        this.downloadFinished = false;
        this.offsetBase = 0;
    }

    /**
     * Appends "audio_nt/" unless that text already occurs anywhere, so "/music/" becomes
     * "/music/audio_nt/" and a second call leaves it alone.
     */
    public final void setBaseUrl(String url)
    {
        this.baseUrl = url;

        if (this.baseUrl.indexOf("audio_nt") == -1) this.baseUrl += "audio_nt/";
    }

    public final void setDownloadFinished()
    {
        this.downloadFinished = true;
    }

    /**
     * Reads up to len bytes into the start of buffer from the current track's file, opening it
     * under baseUrl on first use, and returns the read count; flushBuffer treats -1 as end of
     * file. The first call also parses the frame header from buffer.
     */
    private int readChunk(byte[] buffer, int offset, int len)
    {
        int bytesRead = 0;

        if (this.trackId == -1)
        {
            this.trackId = AppState.getInstance().getCurrentTrack().kind;
        }

        if (this.mediaStream == null)
        {
            AppState.getInstance().fileStore.setBasePath(this.baseUrl, false);
            this.mediaStream = AppState.getInstance().fileStore.openFile(
                    AppState.getInstance().getCurrentTrack().getDisplayName());
            // totalBytes takes the stream size here and is the divisor in getPlayProgress. In
            // memory mode, event 9 sets it instead.
            if (this.mediaStream != null) this.totalBytes = mediaStream.getSize();
        }

        if (mediaStream != null)
        {
            bytesRead = this.mediaStream.read(buffer, 0, len);
        }

        if ((this.frameIndex == null) && (buffer != null))
        {
            this.frameIndex = new MpegFrameHeader();
            this.frameIndex.parseHeader(buffer, 0, buffer.length);
        }

        return bytesRead;
    }

    public final void update()
    {
        // let a paused download go on once the buffer has room again
        if (this.downloader != null)
        {
            ConnectionManager.noop();
            // ConnectionManager.paused is static, so this resumes whichever connection
            // onNetworkEvent paused at the high mark.
            if (ConnectionManager.paused && !hasEnoughBuffered())
            {
                ConnectionManager.paused = false;
            }
        }

        switch (this.state)
        {
            case 0:
                return;
            case PLAYING:
                if (!this.downloadFinished)
                {
                    return;
                }
                break;
            case 3:
                return;
            case CLOSED:
                return;
            // ERROR means waiting for data: playFromUrl and playerUpdate set it, and a false
            // return from startPlayer leaves it in place, so the next tick tries again.
            case ERROR:{
                // try to start playing again
                startPlayer();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Moves bytes toward the next Player chunk, with one branch per value of downloadFinished, and
     * parses the frame header from data when none exists yet.
     */
    private void flushBuffer()
    {
        int size;
        if (this.downloadFinished)
        {
            // Memory mode: the buffer is appended to data and then emptied. Once data passes 200
            // KB (204800 bytes), the buffer is left alone, so hasEnoughBuffered keeps the
            // connection paused until startPlayer takes data.
            if ((size = this.buffer.getSize()) > 0)
            {
                if (this.data == null)
                {
                    // first chunk
                    this.data = new byte[size];
                    System.arraycopy(this.buffer.getBuffer(), 0, this.data, 0, size);
                    this.buffer.reset();
                    gcIfLowMemory();

                }
                else if (this.data.length <= (200 * 1024))
                {
                    gcIfLowMemory();

                    // Grows data by building the joined array db and copying it into a fresh
                    // array; for example, 100000 bytes held plus 30000 buffered gives 130000.
                    byte[] db = new byte[this.data.length + size];
                    System.arraycopy(this.data, 0, db, 0, this.data.length);
                    System.arraycopy(this.buffer.getBuffer(), 0, db, this.data.length, size);
                    this.data = null;
                    this.data = new byte[db.length];
                    System.arraycopy(db, 0, this.data, 0, db.length);
                    this.buffer.reset();
                    gcIfLowMemory();

                }
                else
                {
                    System.out.println("engine buffer is full. netbuffer waiting...");
                    gcIfLowMemory();
                }
            }
        }
        else
        {
            // File mode reads into the existing data array, so data must already be allocated
            // here.
            int frameMod = 0;
            int readNum = this.data.length;
            if ((this.frameIndex != null) && (this.frameIndex.frameLength > 0))
            {
                // read whole frames only
                readNum = this.data.length / this.frameIndex.frameLength * this.frameIndex.frameLength;
            }

            if ((size = readChunk(this.data, 0, readNum)) > 0)
            {
                // offsetBase sums the chunks already handed over, and chunkLength is the current
                // one. Both feed getPlayProgress.
                this.offsetBase += this.chunkLength;
                this.chunkLength = size;

                if (this.inputStream != null)
                {
                    try
                    {
                        this.inputStream.close();
                    }
                    catch (Throwable e)
                    {
                        System.err.println(e.getMessage());
                    }
                    this.inputStream = null;
                }
                this.inputStream = new ByteArrayInputStream(this.data, 0, size);
                this.readPosition = 0;

            }
            else
            {
                // -1 means end of file: playback goes idle, the file closes and the listener gets
                // event 102. A read of 0 only drops the streams, so the next readChunk opens the
                // file again.
                if (size == -1)
                {
                    this.state = 0;
                    if (this.mediaStream != null)
                    {
                        this.mediaStream.close();
                    }
                    if (listener != null) listener.onEvent(this, 102, 0, null);

                }
                mediaStream = null;
                inputStream = null;
            }
        }

        if ((this.frameIndex == null) && (this.data != null))
        {
            this.frameIndex = new MpegFrameHeader();
            this.frameIndex.parseHeader(this.data, 0, this.data.length);
        }
    }

    /**
     * Hands data to a new Player. Returns false while data or the frame header is missing. Returns
     * true when it starts a chunk, or when it finds nothing left, in which case the state becomes
     * 0.
     */
    private boolean startPlayer()
    {
        try
        {
            synchronized (lock)
            {
                // Both checks act only after the download has ended (downloader null): an empty
                // buffer lets file mode read its next chunk, and a non-empty one is flushed into
                // data. With nothing left, the state goes idle and true is returned, which
                // playerUpdate reports as event 102.
                if ((this.buffer.getSize() == 0) && (this.downloader == null))
                {
                    flushBuffer();
                    if (this.data == null)
                    {
                        this.state = 0;
                        return true;
                    }
                }
                if ((this.buffer.getSize() > 0) && (this.downloader == null))
                {// finish downloading
                    flushBuffer();
                    if (this.data == null)
                    {
                        this.state = 0;
                        return true;
                    }
                }

                if ((this.data == null) || (this.frameIndex == null)) return false;

                // releasePlayer always leaves player null, so the block below always runs.
                releasePlayer();
                if (this.player == null)
                {
                    // For example, after a first chunk of 100000 bytes and a second of 80000,
                    // offsetBase goes from 0 to 100000 when the second starts, and chunkLength
                    // becomes 80000.
                    this.offsetBase += this.lastChunkLength;
                    this.lastChunkLength = this.data.length;
                    this.chunkLength = this.data.length;

                    // The Player reads a copy, and data is set to null so the next flushBuffer
                    // builds a new chunk instead of appending to the one playing.
                    byte[] bb = new byte[this.data.length];

                    System.arraycopy(this.data, 0, bb, 0, bb.length);

                    if (this.inputStream != null)
                    {
                        try
                        {
                            this.inputStream.close();
                        }
                        catch (Throwable e)
                        {
                            System.err.println(e.getMessage());
                        }
                    }
                    this.inputStream = null;
                    this.inputStream = new ByteArrayInputStream(bb, 0, bb.length);

                    this.data = null;
                    gcIfLowMemory();

                    // The Player is realized and prefetched before start. The volume is set after
                    // creation because a VolumeControl needs a Player, and event 103 tells the
                    // listener that a chunk has started.
                    this.player = Manager.createPlayer(this.inputStream, "audio/mpeg");
                    this.player.addPlayerListener(this);
                    this.player.realize();
                    this.player.prefetch();
                    this.player.start();
                    setVolume(AppState.getInstance().volume);
                    listener.onEvent(this, 103, 0, null);
                }

                this.state = PLAYING;
            }
            return true;

        }
        catch (MediaException ex)
        {
            // A MediaException is reported as event 101; any other exception returns false
            // silently, leaving the state as it was.
            ex.printStackTrace();
            if (listener != null) listener.onEvent(this, 101, 0, null);

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Removes the listener before stopping and closing, so this Player's close is not delivered to
     * playerUpdate. Errors are printed, and player becomes null regardless.
     */
    private void releasePlayer()
    {
        if (this.player != null)
        {
            try
            {
                final Player p = this.player;
                p.removePlayerListener(this);
                p.stop();
                p.deallocate();
                p.close();
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
            }
        }
        this.player = null;

        if ((this.state == PLAYING) || (this.state == PAUSED))
        {
            this.state = STOPPED;
        }
    }

    /**
     * Stops the Player but keeps it, so resume can start it again and isPlaying still returns
     * true; the CLOSED state makes update do nothing.
     */
    public final void pause()
    {
        if (this.player != null)
        {
            try
            {
                this.player.stop();
                this.state = CLOSED;
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts the kept Player and marks it PLAYING; without a Player it does nothing.
     */
    public final void resume()
    {
        if (this.player != null)
        {
            try
            {
                this.player.start();
                this.state = PLAYING;
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Events from any Player other than the current one are ignored, so a replaced Player cannot
     * change the state.
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        if (player != this.player) return;

        if (event.compareTo("endOfMedia") == 0)
        {
            // In file or stored playback, end of media is the end of the track; there is no next
            // chunk to start.
            if (!this.downloadFinished)
            {
                this.state = 0;

                // repeat the stored track when looping is on
                if (AppState.getInstance().repeat)
                {
                    playStored(AppState.getInstance().getCurrentTrack().getDisplayName());
                    return;
                }
                else
                {
                    // The song has ended and does not repeat itself: the listener hears it.
                    if (listener != null) listener.onEvent(this, 102, 0, null);
                    return;
                }
            }
            // Memory mode: the next chunk is started, and a false return sets ERROR so update
            // retries once more data has arrived.
            if (!startPlayer())
            {
                this.state = ERROR;
                return;
            }
            // Nothing was left to play: the song has ended, as flushBuffer reports it in file mode.
            if (this.state == 0 && listener != null) listener.onEvent(this, 102, 0, null);
            return;
        }
        else if (event.compareTo("closed") == 0)
        {
            // Both "closed" and "error" release the Player and set ERROR, after which update keeps
            // calling startPlayer.
            releasePlayer();
            this.state = ERROR;
            return;
        }
        else if (event.compareTo("error") == 0)
        {
            releasePlayer();
            this.state = ERROR;
        }
    }

    /**
     * The high mark is maxBufferSize minus 10 KB: 65536 - 10240 = 55296 bytes by default.
     */
    private boolean hasEnoughBuffered()
    {
        if (this.buffer.getSize() >= (this.maxBufferSize - (10 * 1024)))
        {
            return true;
        }
        return false;
    }

    /**
     * Closes the .tmp writer, then renames "<name>.tmp" to the track's display name under the file
     * store's basePath. A failed rename is printed and ignored, and the .tmp file stays.
     */
    public final void finishDownload()
    {
        if (this.tempWriter != null)
        {
            this.tempWriter.close();
            this.tempWriter = null;
        }
        // rename the temporary file to the track name
        final FileStore fs = AppState.getInstance().fileStore;
        final String fromURL = AppState.getInstance().getCurrentTrack().getDisplayName() + ".tmp";
        final String toURL = AppState.getInstance().getCurrentTrack().getDisplayName();
        FileConnection fc = null;
        try
        {
            fc = (FileConnection) Connector.open(fs.basePath + fromURL, Connector.WRITE);
            fc.rename(toURL);
            fc.close();
        }
        catch (Throwable e)
        {
            System.out.println(e.getMessage());
            try
            {
                if (fc != null) fc.close();
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Fills info[0] with the playing time and info[1] with the byte size of the current track's
     * file. Without an open file, it reads a 5 KB probe through readChunk, which opens the file
     * and parses the header, and closes the file afterwards. With no file or header, info is left
     * untouched.
     */
    public final void getBufferInfo(int[] info)
    {
        int playingTime = 0;
        boolean needCloseFile = false;

        if (this.mediaStream == null)
        {
            byte[] bb = new byte[1024 * 5];
            readChunk(bb, 0, bb.length);
            needCloseFile = true;
        }
        if ((this.mediaStream != null) && (this.frameIndex != null))
        {

            playingTime = frameIndex.getTimeForBytes((int) this.mediaStream.getSize());
            info[1] = (int) this.mediaStream.getSize();

            if ((needCloseFile)
                    && (this.mediaStream != null))
            {
                this.mediaStream.close();
                this.mediaStream = null;
            }
            info[0] = playingTime;
        }
    }

    /**
     * Plays a stored file straight from its stream, not in chunks, with the progress counters
     * restarted at 0. It returns true even on failure, which sets the state to ERROR.
     */
    public final boolean playStored(String fileName)
    {
        this.chunkLength = 0;
        this.offsetBase = 0;
        this.readPosition = 0;

        try
        {
            System.gc();

            AppState.getInstance().fileStore.setBasePath(this.baseUrl, false);

            this.mediaStream = AppState.getInstance().fileStore.openFile(fileName);

            // The old Player is released inline, not through releasePlayer, so the state is not
            // touched before it becomes PLAYING.
            if (this.player != null)
            {
                try
                {
                    Player p = this.player;
                    this.player = null;
                    p.removePlayerListener(this);
                    p.stop();
                    p.deallocate();
                    p.close();
                    gcIfLowMemory();
                }
                catch (Exception e)
                {
                    System.err.println(e.getMessage());
                }
            }

            this.player = Manager.createPlayer(this.mediaStream.is, "audio/mpeg");

            this.player.addPlayerListener(this);
            // A loop count of -1 makes the Player repeat the stream without end.
            if (AppState.getInstance().repeat)
            {
                this.player.setLoopCount(-1);
            }

            this.player.realize();
            this.player.prefetch();
            this.player.start();
            this.state = AudioStreamPlayer.PLAYING;

        }
        catch (Throwable mpe)
        {
            mpe.printStackTrace();
            this.state = ERROR;
            return true;
        }

        return true;

    }

    /**
     * Downloads the current track into "<name>.tmp" in file mode without starting playback. If the
     * final file already exists, only event 8 is fired, the same id onNetworkEvent reports when a
     * download completes.
     */
    public final void startDownload(String url)
    {
        AppState.getInstance().fileStore.setBasePath(this.baseUrl, true);
        if (AppState.getInstance().fileStore.exists(AppState.getInstance().getCurrentTrack().getDisplayName()))
        {
            if (this.listener != null) this.listener.onEvent(this, 8, 0, null);
            return;
        }

        this.downloader = new ConnectionManager();
        this.downloader.setListener(this);
        this.downloader.stopBuffering();

        this.downloadFinished = false;
        this.downloadedBytes = 0;

        // continue a partly downloaded temporary file
        int resumeFromBytes = 0;
        try
        {
            AppState.getInstance().fileStore.setBasePath(this.baseUrl, true);
            this.mediaStream = AppState.getInstance().fileStore.openFile(AppState.getInstance().getCurrentTrack()
                    .getDisplayName() + ".tmp");

            if (this.mediaStream != null)
            {
                resumeFromBytes = (int) this.mediaStream.getSize();
                this.downloadedBytes = resumeFromBytes;

                this.mediaStream.close();
                this.mediaStream = null;
            }
        }
        catch (Throwable e)
        {
            System.err.println(e.getMessage());
        }

        // The size of an existing .tmp file is passed as resumeFromBytes; for example, 40000 bytes
        // already stored make downloadedBytes start at 40000.
        this.downloader.startRequestAt(url, null, 0, 0, resumeFromBytes);

        this.state = DOWNLOADING;

    }

    /**
     * Streams a URL in memory mode and always returns false; playback begins later, once update or
     * onNetworkEvent finds whole frames while the state is ERROR.
     */
    public final boolean playFromUrl(String mediaUrl)
    {
        // A stream is kept in memory; only startDownload stores to the .tmp file.
        setDownloadFinished();
        this.chunkLength = 0;
        this.offsetBase = 0;
        // startPlayer adds the last chunk to offsetBase: none of an earlier play counts.
        this.lastChunkLength = 0;

        this.downloader = new ConnectionManager();
        this.downloader.setListener(this);
        this.downloader.stopBuffering();

        this.downloader.startRequest(mediaUrl, null, 0, 0);

        // Setting ERROR is what makes update keep retrying startPlayer until the first frames
        // arrive; a state of PLAYING or ERROR is left as it is.
        if ((this.state != PLAYING) && (this.state != ERROR))
        {
            this.releasePlayer();
            this.state = ERROR;
        }

        return false;
    }

    /**
     * Checks baseUrl + fileName directly, not through the file store's base path.
     */
    public final boolean isCached(String fileName)
    {
        return FileReader.exists(this.baseUrl + fileName);
    }

    /**
     * Returns (offsetBase + positionOffset) * 1000 / totalBytes. For example, 100000 + 50000 over
     * 300000 gives 500. It also updates positionOffset for getSeekPosition.
     */
    public final int getPlayProgress()
    {
        // Without a known size or a Player that is not closed, 0 is returned and positionOffset
        // keeps its last value.
        if ((this.totalBytes > 0) && (this.player != null) && (this.player.getState() != Player.CLOSED))
        {
            long dur = this.player.getDuration();
            long mediaTime = this.player.getMediaTime();

            // -1 is Player.TIME_UNKNOWN. Then whole frames are counted: the frame header gives the
            // time of one frame, in microseconds, as the time of a million frames in seconds.
            if (dur == -1L)
            {
                // For example, if one frame lasts 26000 and mediaTime is 2600000, 100 whole frames
                // of 417 bytes give 41700.
                this.positionOffset = mediaTime / this.frameIndex.getTimeForBytes(this.frameIndex.frameLength * 1000000)
                        * this.frameIndex.frameLength;
            }
            else
            {
                // Takes a linear share of the chunk: mediaTime 5000000 of a dur of 10000000 in a
                // 100000-byte chunk gives 50000.
                this.positionOffset = mediaTime * this.chunkLength / dur;
            }

            return (int) ((this.offsetBase + this.positionOffset) * 1000L / this.totalBytes);
        }
        return 0;
    }

    /**
     * id is the event type. For id 2, count carries the byte count, and for id 9 the Content-Length
     * value.
     */
    public final void onNetworkEvent(int seq, int id, Object data, int count)
    {
        // Events that arrive after a download has stopped or ended are dropped, since every path
        // that ends a download sets downloader to null.
        if (this.downloader == null) return;

        switch (id)
        {
            case 0:
                return;

            case 1:
                return;

            case 2:
                if (count > 0)
                {
                    final byte[] received = (byte[]) data;
                    int offset = 0;

                    // Breaking out of this block skips only the storing; the bytes still count in
                    // downloadedBytes and are reported.
                    store:
                    {
                        if (this.frameIndex == null)
                        {
                            this.frameIndex = new MpegFrameHeader();

                            // the first chunk has to start with a frame header
                            if (!this.frameIndex.parseHeader(received, 0, count))
                            {
                                this.frameIndex = null;
                                break store;
                            }
                        }

                        if (this.trackId == -1)
                        {
                            this.trackId = AppState.getInstance().getCurrentTrack().kind;
                        }

                        if (this.downloadFinished) // keep in memory
                        {
                            synchronized (lock)
                            {
                                if (this.frameIndex == null)
                                {
                                    this.frameIndex = new MpegFrameHeader();

                                    if (!this.frameIndex.parseHeader(received, offset, count))
                                    {
                                        this.frameIndex = null;
                                        break store;
                                    }
                                }

                                // write whole frames only, keep the remainder for the next chunk
                                int available = this.pendingLength + count;
                                // For example, with frameLength 417, pendingLength 100 and count
                                // 1000: available is 1100, wholeFrameBytes is 834 and newbytes is
                                // 734. The 100 pending and 734 new bytes are written, and the last
                                // 266 received bytes become the new remainder.
                                int wholeFrameBytes = available / this.frameIndex.frameLength * this.frameIndex.frameLength;
                                if (wholeFrameBytes != 0)
                                {
                                    int newbytes = wholeFrameBytes - this.pendingLength;

                                    if (this.pendingLength > 0)
                                    {
                                        this.buffer.writeBytes(this.pendingBytes, 0, this.pendingLength);
                                    }

                                    if (newbytes > 0)
                                    {
                                        this.buffer.writeBytes(received, offset, newbytes);
                                    }

                                    this.pendingLength = count - newbytes;
                                    for (int i = 0; i < this.pendingLength; ++i)
                                        this.pendingBytes[i] = received[newbytes + i];

                                    // While playback waits in ERROR, each batch of whole frames
                                    // moves into data at once, so startPlayer can begin without
                                    // waiting for the high mark.
                                    if (this.state == ERROR)
                                    {
                                        flushBuffer();
                                    }
                                }
                                else
                                {
                                    // still short of one frame: the whole chunk joins the leftover
                                    for (int i = 0; i < count; ++i)
                                        this.pendingBytes[this.pendingLength + i] = received[offset + i];
                                    this.pendingLength += count;
                                }
                            }
                        }
                        else
                        {
                            // store to the temporary file
                            boolean written = false;
                            if (this.trackId == -1)
                            {
                                this.trackId = AppState.getInstance().getCurrentTrack().kind;
                            }
                            if (this.tempWriter == null)
                            {
                                AppState.getInstance().fileStore.setBasePath(this.baseUrl, true);
                                this.tempWriter = AppState.getInstance().fileStore.openWriter(
                                        AppState.getInstance().getCurrentTrack().getDisplayName() + ".tmp", true);
                            }
                            if (this.tempWriter != null)
                            {
                                written = this.tempWriter.write(received, offset, count);
                            }
                            // If the writer cannot be opened or a write fails, this chunk goes to
                            // the listener on an event whose id is count (only while DOWNLOADING).
                            // Event 104 follows, and later chunks are kept in memory.
                            if (!written)
                            {
                                // writing failed, keep the data in memory from now on
                                if (this.state == DOWNLOADING && this.listener != null)
                                {
                                    this.listener.onEvent(this, count, this.state, received);
                                }
                                this.downloadFinished = true;
                                this.listener.onEvent(this, 104, 0, null);
                            }
                        }
                    }

                    this.downloadedBytes += count;
                    // Near the high mark the shared connection is paused and the buffer is moved
                    // into data; update unpauses it once the buffer falls below.
                    if (hasEnoughBuffered())
                    {
                        ConnectionManager.paused = true;
                        this.flushBuffer();
                    }

                    if (this.listener != null)
                    {
                        this.listener.onEvent(this, id, this.downloadedBytes, null);
                        return;
                    }
                }
                break;

            case 3:
            case 5:
                return;

            case 4:
            case 6:
            case 7:
                // Ids 4, 6 and 7 end the download: the Player is released, and the listener gets
                // the id along with the data object.
                releasePlayer();

                if (this.listener != null) this.listener.onEvent(this, id, 0, data);
                this.downloader = null;
                return;

            case 8:
                // On completion the .tmp file is renamed, memory mode moves the buffer into data,
                // and downloader becomes null, so startPlayer flushes what is left when the
                // current chunk ends.
                finishDownload();
                if (this.downloadFinished)
                {
                    this.flushBuffer();
                }

                if (this.listener != null) this.listener.onEvent(this, id, this.downloadedBytes,
                                                                       null);
                System.out.println("DOWNLOAD DONE!");
                this.downloader = null;
                break;

            case 9:
                // Content-Length is taken only in memory mode; in file mode, readChunk takes
                // totalBytes from the file.
                if (this.downloadFinished)
                {
                    this.totalBytes = count;
                    return;
                }
                break;

            default:
                break;
        }
    }

    public final void setListener(EventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stops the download before clearing buffers. frameIndex, trackId, data and downloadFinished
     * are kept. The .tmp file stays, so startDownload can resume it.
     */
    public final void reset()
    {
        this.releasePlayer();

        if (this.downloader != null)
        {
            this.downloader.stop();
            this.downloader = null;
        }

        try
        {
            this.buffer.reset();
            this.player = null;
            this.state = 0;

            this.pendingLength = 0;

            if (this.inputStream != null) this.inputStream.close();
            this.inputStream = null;

            // With totalBytes at 0, getPlayProgress returns 0 until readChunk or event 9 sets it
            // again.
            this.totalBytes = 0;
            this.offsetBase = 0;

            if (this.tempWriter != null)
            {
                final String fname = AppState.getInstance().getCurrentTrack().getDisplayName();
                this.tempWriter.close();
                this.tempWriter = null;
            }

            if (this.mediaStream != null)
            {
                this.mediaStream.close();
                this.mediaStream = null;
            }

            System.gc();
        }
        catch (Throwable e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }

        this.readPosition = 0;
    }

    public final int getTrackId()
    {
        return trackId;
    }

    /**
     * Calls getPlayProgress only for its update of positionOffset, then converts offsetBase +
     * positionOffset bytes to time through the frame header. Returns 0 before any header has been
     * parsed.
     */
    public final int getSeekPosition()
    {
        if (this.frameIndex == null) return 0;
        this.getPlayProgress();
        final int len = (int) (this.offsetBase + this.positionOffset);
        final int playingTime = this.frameIndex.getTimeForBytes(len);
        return playingTime;
    }

    public final void setVolume(int level)
    {
        // Clamped to 0..100, the VolumeControl range. The level is stored even without a player,
        // but startPlayer applies AppState's volume instead.
        if (level < 0)
        {
            level = 0;
        }
        if (level > 100)
        {
            level = 100;
        }

        this.volume = level;
        try
        {
            if (this.player == null) return;
            final VolumeControl vC = (VolumeControl) this.player.getControl("VolumeControl");

            if (vC != null)
            {
                vC.setLevel(level);
            }
        }
        catch (Throwable e)
        {
            System.err.println(e.getMessage());
        }
    }

    public final int getVolume()
    {
        return this.volume;
    }

    /**
     * Acts only while a temporary file is being written. The download is stopped before the writer
     * closes so nothing more is written, and the .tmp file is deleted.
     */
    public final void clearCache()
    {
        if (this.tempWriter != null)
        {
            if (this.downloader != null) this.downloader.stop();

            final String fname = AppState.getInstance().getCurrentTrack().getDisplayName();

            this.tempWriter.close();
            this.tempWriter = null;
            this.downloader = null;

            if (fname != null) AppState.getInstance().fileStore.deleteFile(fname + ".tmp");
        }
    }

    /**
     * True whenever a Player exists, including one stopped by pause.
     */
    public final boolean isPlaying()
    {
        if (this.player != null)
        {
            return true;

        }
        else
        {
            return false;
        }
    }

    /**
     * Runs System.gc only when free memory is below 700 KB (716800 bytes); flushBuffer,
     * startPlayer and playStored call it around large array copies.
     */
    private static void gcIfLowMemory()
    {
        final long MIN_MEMORY = 700 * 1024;
        final long freeMem = Runtime.getRuntime().freeMemory();
        if (freeMem < MIN_MEMORY)
        {
            System.gc();
        }
    }

}

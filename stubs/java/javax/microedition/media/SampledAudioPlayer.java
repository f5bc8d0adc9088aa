/*
 * A stand-in for the phone's MIDP audio player (the host's is a stub without state, duration or
 * pause); plays through Java Sound (mp3spi decodes MP3). It takes the place of MicroEmulator's class
 * of the same name, which Manager.createPlayer(InputStream, type) makes for "audio/mpeg" (put it
 * ahead of microemu-midp on the class path). The stream is decoded to PCM up front, prefetch opens a
 * Clip on it, stop pauses where it is. The media time and the end of the media follow a clock, not the
 * Clip: ALSA's null device (the speaker where there is no sound card) drains a Clip far faster than
 * real time. Host-side code, not part of the MIDlet.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;

import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player, VolumeControl
{
	private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
	private volatile int state = UNREALIZED;
	private String type, error;
	private AudioFormat format;
	private byte[] pcm;
	private Clip clip;
	private long position;   // µs where play last started or stopped
	private long startedAt;  // System.nanoTime() where play started
	private int run;         // counts the clock's restarts: an earlier run's end is dropped
	private int loops = 1, level = 100;
	private boolean muted;

	/** Decodes the whole stream here, as Manager.createPlayer calls it, so realize is quick. */
	boolean open(InputStream stream, String type)
	{
		this.type = type;
		try
		{
			AudioInputStream src = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
			format = new AudioFormat(src.getFormat().getSampleRate(), 16, src.getFormat().getChannels(), true, false);
			AudioInputStream dec = AudioSystem.getAudioInputStream(format, src);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			// mp3spi reads 0 for a frame it cannot decode (as where a chunk starts mid-frame), -1 at the end
			for (int n, zeros = 0; (n = dec.read(b)) != -1 && zeros < 100; zeros = n > 0 ? 0 : zeros + 1)
				out.write(b, 0, n);
			if (out.size() == 0) throw new IOException("no audio");
			pcm = out.toByteArray();
		}
		catch (Exception e)
		{
			error = e.toString();
		}
		return pcm != null;
	}

	public void realize() throws MediaException
	{
		if (state != UNREALIZED) return;
		if (pcm == null) throw new MediaException(error);
		state = REALIZED;
	}

	public void prefetch() throws MediaException
	{
		realize();
		if (state != REALIZED) return;
		try
		{
			clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, format));
			clip.open(format, pcm, 0, pcm.length - pcm.length % format.getFrameSize());
		}
		catch (Exception e)
		{
			throw new MediaException(e.toString());
		}
		setLevel(level);
		state = PREFETCHED;
	}

	public synchronized void start() throws MediaException
	{
		prefetch();
		if (state != PREFETCHED) return;
		if (position >= getDuration()) position = 0;   // at the end: from the start
		state = STARTED;
		clock();
		clip.loop(loops < 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
		fire(PlayerListener.STARTED, Long.valueOf(position));
	}

	public synchronized void stop()
	{
		if (state != STARTED) return;
		position = getMediaTime();
		state = PREFETCHED;
		run++;
		clip.stop();
		fire(PlayerListener.STOPPED, Long.valueOf(position));
	}

	/** Plays on from position: the Clip goes there, and the end comes when the loops' time has passed. */
	private void clock()
	{
		clip.setMicrosecondPosition(position);
		startedAt = System.nanoTime();
		final int at = ++run;
		if (loops < 0) return;
		final long left = loops * getDuration() - position;
		Thread end = new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(left / 1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				synchronized (SampledAudioPlayer.this)
				{
					if (run != at || state != STARTED) return;
					position = getDuration();
					state = PREFETCHED;
					clip.stop();
				}
				fire(PlayerListener.END_OF_MEDIA, Long.valueOf(position));
			}
		};
		end.setDaemon(true);
		end.start();
	}

	public synchronized void deallocate()
	{
		stop();
		if (state != PREFETCHED) return;
		clip.close();
		clip = null;
		state = REALIZED;
	}

	public void close()
	{
		if (state == CLOSED) return;
		deallocate();
		state = CLOSED;
		pcm = null;
		MIDletBridge.removeMediaPlayer(this);
		fire(PlayerListener.CLOSED, null);
	}

	public long getDuration()
	{
		return pcm == null ? TIME_UNKNOWN : pcm.length / format.getFrameSize() * 1000000L / (long) format.getFrameRate();
	}

	/** While started, the time since play started on from position, within the song's loops. */
	public synchronized long getMediaTime()
	{
		if (state == CLOSED) return TIME_UNKNOWN;
		if (state != STARTED) return position;
		long d = getDuration(), t = position + (System.nanoTime() - startedAt) / 1000;
		return loops == 1 ? Math.min(t, d) : t % d;
	}

	public synchronized long setMediaTime(long now)
	{
		long d = getDuration();
		position = Math.max(0, d < 0 ? now : Math.min(now, d));
		if (state == STARTED) clock();
		else if (clip != null) clip.setMicrosecondPosition(position);
		return position;
	}

	/** count times, -1 for ever; 0 is not allowed. */
	public void setLoopCount(int count)
	{
		if (count == 0) throw new IllegalArgumentException();
		loops = count;
	}

	public void addPlayerListener(PlayerListener l)
	{
		if (l != null) listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l)
	{
		listeners.removeElement(l);
	}

	private void fire(String event, Object data)
	{
		for (PlayerListener l : listeners.toArray(new PlayerListener[0]))
			l.playerUpdate(this, event, data);
	}

	public Control getControl(String name)
	{
		return name.endsWith("VolumeControl") ? this : null;
	}

	/** 0..100 goes to the Clip's MASTER_GAIN as 20*log10(level/100) dB; muted or 0 is its minimum. */
	public int setLevel(int l)
	{
		level = Math.max(0, Math.min(100, l));
		if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
		{
			FloatControl g = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			float db = muted || level == 0 ? g.getMinimum() : (float) (20 * Math.log10(level / 100.0));
			g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), db)));
		}
		return level;
	}

	public void setMute(boolean mute)
	{
		muted = mute;
		setLevel(level);
	}

	public Control[] getControls() { return new Control[] { this }; }
	public int getState() { return state; }
	public String getContentType() { return type; }
	public int getLevel() { return level; }
	public boolean isMuted() { return muted; }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import xlib.framework.DataReader;
import xlib.framework.DataWriter;
import xlib.framework.GameLoop;
import xlib.framework.ImageCache;
import xlib.framework.Overlay;
import xlib.framework.StorageFile;

/**
 * Application-wide state: screen size, the MIDlet's settings (server URL, SMS numbers), the shared
 * connection and protocol, the current track and player, favourites, fonts, images and the saved
 * settings (launch count, save folder, volume, repeat).
 */
public final class AppState
{
	public static final String IMG_BUTTON = "/button.png";
	public static final String IMG_BUTTON_FOCUS = "/button_focus.png";
	public static final String ICON_FOLDER = "/folder.png";
	public static final String ICON_FILE = "/file.png";
	public static final String ICON_MUSIC = "/music.png";
	private static final String SETTINGS = "settings";

	private static AppState instance;

	public int screenWidth;
	public int screenHeight;
	public String serverUrl;
	public String updateSmsPhone;
	public String smsCost;

	/** The one protocol object, behind every request and reply. */
	public MusicProtocol protocol;
	public FileStore fileStore = new FileStore();
	public AudioStreamPlayer audioPlayer;
	/** Loading indicator drawn while a request runs. */
	public Spinner loadingSpinner;

	/** Session key the server hands out in each reply header; echoed in every request. */
	public String notice;
	/** New-version notice sent by the server, shown once at the start. */
	public String pendingNotice;
	/** Save folder (a file:/// URL) chosen in the folder picker. */
	public String userPath;
	public int launchCount;
	public int volume = 60;
	public boolean repeat;

	public boolean cacheOnly;
	public boolean inputLocked;
	/** 1 when a reply asked for an SMS confirmation (text, number, message below). */
	public int pendingAction;
	public int settingId;
	public String promptText;
	public String smsPhone;
	public String smsMessage;

	public String statusText;
	public int userId;
	public String userName;
	public String userGroup;
	public String userFirm;
	public Vector roster;
	public Vector rawChunks;
	public int ruler;
	public ItemEntryList entryList;

	private ConnectionManager connection = new ConnectionManager();
	private Track currentTrack;
	private BitmapFont smallFont;
	private BitmapFont largeFont;
	private BitmapFont lightFont;

	private AppState()
	{
		GameLoop loop = GameLoop.getInstance();
		screenWidth = loop.getScreenWidth();
		screenHeight = loop.getScreenHeight();
		serverUrl = loop.getMidlet().getAppProperty("Server-URL");
		updateSmsPhone = loop.getMidlet().getAppProperty("SMS-Phone");
		smsCost = loop.getMidlet().getAppProperty("SMS-Cost");
		DataReader settings = StorageFile.open(SETTINGS);
		if (settings != null)
		{
			launchCount = settings.readInt();
			userPath = settings.readUTF();
			if ("".equals(userPath))
				userPath = null;
			volume = settings.readInt();
			repeat = settings.readBoolean();
		}
	}

	public static AppState getInstance()
	{
		if (instance == null)
		{
			instance = new AppState();
			instance.protocol = new MusicProtocol();
			instance.loadingSpinner = new Spinner(instance.loadImage("/loading.png"), 4, 0);
			instance.loadingSpinner.setOffset((instance.screenWidth - instance.loadingSpinner.getWidth()) / 2, (instance.screenHeight - instance.loadingSpinner.getHeight()) / 2);
		}
		return instance;
	}

	public final void saveSettings()
	{
		DataWriter out = new DataWriter(256);
		out.writeInt(launchCount);
		out.writeUTF(userPath);
		out.writeInt(volume);
		out.writeBoolean(repeat);
		StorageFile.save(out, SETTINGS);
	}

	public final int getScreenWidth()
	{
		return screenWidth;
	}

	public final int getScreenHeight()
	{
		return screenHeight;
	}

	public final ConnectionManager getConnection()
	{
		return connection;
	}

	/** The server has given this client its key. */
	public final boolean hasSessionKey()
	{
		return notice != null && notice.length() > 0;
	}

	public final void setSessionKey(String key)
	{
		notice = key;
	}

	public final boolean hasNewVersion()
	{
		return pendingNotice != null;
	}

	public final void setCurrentItem(Track track)
	{
		currentTrack = track;
	}

	public final Track getCurrentTrack()
	{
		return currentTrack;
	}

	public final Vector getFileList()
	{
		return MusicCache.getInstance().contentStore.getRecords();
	}

	public final boolean isFavorite(int id)
	{
		return MusicCache.getInstance().contentStore.hasIndex(id);
	}

	/** Adds the track to the favourites, or updates its stored record, and saves the store. */
	public final void storeSong(Track track)
	{
		MessageQueue store = MusicCache.getInstance().contentStore;
		if (store.hasIndex(track.kind))
			store.removeRecord(track);
		else
			store.addRecord(track);
		store.clearRecords();
	}

	public final Overlay loadImage(String path)
	{
		return ImageCache.getInstance().load(path);
	}

	public final BitmapFont getSmallFont()
	{
		if (smallFont == null)
			smallFont = loadFont("/font_small.fnt");
		return smallFont;
	}

	public final BitmapFont getLargeFont()
	{
		if (largeFont == null)
			largeFont = loadFont("/font_large.fnt");
		return largeFont;
	}

	/** The large font in white, for text on dark backgrounds. */
	public final BitmapFont getBodyFont()
	{
		if (lightFont == null)
		{
			lightFont = getLargeFont().copy();
			lightFont.setImage(loadImage("/font_large_w.png"));
		}
		return lightFont;
	}

	public final BitmapFont getListFont()
	{
		return getSmallFont();
	}

	public final BitmapFont getMenuFont()
	{
		return getSmallFont();
	}

	public final BitmapFont getSecondaryFont()
	{
		return getSmallFont();
	}

	public final BitmapFont getCommandFont()
	{
		return getSmallFont();
	}

	private static BitmapFont loadFont(String path)
	{
		try
		{
			InputStream in = AppState.class.getResourceAsStream(path);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
				data.write(b);
			in.close();
			return new BitmapFont(new DataReader(data.toByteArray(), 0, data.size()));
		}
		catch (Exception e)
		{
			return new BitmapFont();
		}
	}
}

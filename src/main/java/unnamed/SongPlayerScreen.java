package unnamed;

import xlib.framework.Layer;
import xlib.framework.DataWriter;

public final class SongPlayerScreen extends Menu {

    // Trạng thái sử dụng nội bộ
    private static final int STATE_LOADING_CHUNK = 1;   // Đang phát bài hát
    /**
     * 0 means idle. stopGame aborts the transfer and event 8 starts playback only in
     * STATE_BUFFERING.
     */
    private static final int STATE_BUFFERING = 2;       // Đang tải hết bài hát về để lưu

    private int playState;

    private boolean cached;
    private boolean paused;

    private boolean searching;

    private PlaybackScreen volumeBar;

    private TextScroller lyricsView; // Bảng hiển thị lời ca

    // Lệnh tải bài hát đang chờ chọn nơi lưu trữ
    boolean saveRequested = false;
    private boolean scrolling = false;
    // Lệnh play bài hát đang chờ
    public boolean pendingPlay = false;

    // Số byte đã tải được
    private int bytesReceived = 0;

    public SongPlayerScreen(int songId) {
        super(10);

        searching = false;
    }

    public final boolean tryClose() {
        if ((messagePopup != null) && messagePopup.isShowing()) {
            messagePopup.close();
            return true;
        }

        if ((footerPopup != null) && footerPopup.isShowing()) {
            footerPopup.close();
            return true;
        }

        goBack();

        if (pendingIndex == 4) {
            getScreenByIndex(4);
        }

        return super.tryClose();
    }

    // Bắt đầu
    public final void startGame() {
        super.startGame();
        System.gc();
        cached = false;
        searching = false;
        game.getConnection().stop();

        boolean isPlaying;
        int playingId;

        // Kiểm tra xem bài hát hiện tại có đang play ko.
        isPlaying = false;
        // Keeps the existing player if it already holds the current track, so reopening the screen
        // does not restart the song. Requires getCurrentTrack() to be non-null.
        if ((game.audioPlayer != null)
                && ((playingId = game.audioPlayer.getTrackId()) == game.getCurrentTrack().kind)) {
            isPlaying = true;
        }

        if ((!isPlaying) || (game.audioPlayer == null)) {

            if (game.audioPlayer != null) {
                game.audioPlayer.reset();
                game.audioPlayer = null;
            }

            game.audioPlayer = new AudioStreamPlayer(this);
            playState = 0;
        }

        if (game.userPath != null) {
            game.audioPlayer.setBaseUrl(game.userPath);
        }

        // Bài đang chọn đã được lưu.
        if (game.audioPlayer.isCached(game.getCurrentTrack().getDisplayName())) {
            cached = true;
        }

        // Progress and title refresh once per second.
        inputTimer = new Timer(1000);
        // Controls stay visible until startHideTimer arms this timer.
        blinkTimer = null;

        setStatus("NMuzik");

        softMenu = new Container(this);
        softMenu.setOffset(0, getStatusHeight());

        volumeBar = new PlaybackScreen(this);

        int barHeight = getMenuHeight();
        int contentHeight;
        Track info = game.getCurrentTrack();

        // Lyrics viewer
        lyricsView = new TextScroller(this);
        // The lyrics get what is left after status, menu, volume bar and a 2 px gap: 320 − 20 − 30
        // − 20 − 2 = 248.
        contentHeight = getHeight() - getStatusHeight()
                - barHeight - volumeBar.getHeight() - 2;
        lyricsView.setSize(getWidth(), contentHeight);
        lyricsView.clearScrollColor(-1);
        lyricsView.addText(0, info.title, game.getCommandFont());
        lyricsView.addText(0, "Trình bày: " + info.album, game.getCommandFont());
        lyricsView.addText(0, "http://music.example - Giải trí, thông tin trên di động.", game.getCommandFont());
        lyricsView.flushPending();

        // When artist is null or only whitespace, placeholder lines are shown instead.
        if ((info.artist != null) && (!info.artist.trim().equals(""))) {
            lyricsView.addText(0, info.artist,
                    game.getCommandFont());
        } else {
            lyricsView.addText(0, "Chưa có lời cho bài hát này.",
                    game.getCommandFont());
            lyricsView.addText(0, "http://music.example - Giải trí, thông tin trên di động.",
                    game.getCommandFont());
        }

        lyricsView.setThumbImage(game.loadImage("/scroll_thumb.png"));
        softMenu.addChild(lyricsView);

        // Volume Bar
        volumeBar.progress = 0;
        volumeBar.setSize(getWidth(), -1);
        volumeBar.setOffset(0, lyricsView.getBottom());
        softMenu.addChild(volumeBar);

        softMenu.selectChild(lyricsView);

        game.repeat = true;

        // Bài hát đã được lưu thì chờ play luôn
        if (cached) {
            pendingPlay = true;

            // A cached track is saved again when it is not yet a favourite or its duration is 0.
            if ((!game.isFavorite(game.getCurrentTrack().kind))
                    || (game.getCurrentTrack().duration == 0)) {
                game.storeSong(game.getCurrentTrack());
            }

        }

        // Tải bài hát nếu đang có lệnh lưu
        if ((saveRequested) && (!game.getCurrentTrack().path.equals(""))) {
            saveRequested = false;

            // Có địa chỉ lưu dữ liệu.
            if (game.userPath != null) {
                startDownload();
            }
        } // Nếu có lệnh Play luôn
        else if ((pendingPlay) && (!isPlaying)
                && (!game.getCurrentTrack().path.equals(""))) {
            pendingPlay = false;

            startPlayback();

        }

        if (isPlaying) {
            startHideTimer();
        }

        refreshMenu();
    }

    public final void stopGame() {
        // An in-flight download is aborted before the player is closed. The player is released on
        // every exit, so playback stops when the screen is left.
        if (playState == STATE_BUFFERING && game.audioPlayer != null) {
            game.audioPlayer.clearCache();
        }

        if (game.audioPlayer != null) {
            game.audioPlayer.reset();
            game.audioPlayer = null;
        }

        game.audioPlayer = null;
        playState = 0;

        lyricsView.release();
        lyricsView = null;
        softMenu = null;

        collectGarbage();
    }

    private void refreshMenu() {
        showMenu();

        if (game.getCurrentTrack() == null) {
            return;
        }

        // Chỉ hiện menu favorite khi bài hát chưa được lưu.
        if ((cached) || (game.isFavorite(game.getCurrentTrack().kind))) {

            // A favourite is treated as cached from here on, which hides the download command.
            cached = true;
        } else if (isWide()) {
            addMenuItem(1002, "1. ->Favor/Play", 49);
        }

        addMenuItem(1000, "2. Play", 50);

        if (paused) {
            // Id 1005 both pauses and resumes. Only the label follows the paused flag.
            addMenuItem(1005, "0. Resume", 48);
        } else {
            addMenuItem(1005, "0. Pause", 48);
        }

        // Hiển thị menu theo trạng thái repeat
        volumeBar.useLoop = game.repeat;
        if (initialized) {

            if (game.repeat) {
                if (isWide()) {
                    addMenuItem(1003, "3. Repeat OFF", 51);
                }
            } else {
                if (isWide()) {
                    addMenuItem(1003, "3. Repeat ON", 51);
                }
            }

            // Menu giảm và tăng âm
            addMenuItem(1006, "4. -Vol", 52);
            addMenuItem(1007, "5. +Vol", 53);
        } else {
            // 42 is the character code of '*'.
            addMenuItem(1004, "*: Help", 42);

        }

        // Hiển thị thời gian play
        updateTitle();
    }//end

    // Bắt đầu play bài hát hiện tại.
    private void startPlayback() {
        if (game.getCurrentTrack() == null) {
            return;
        }

        // Any current playback is closed before the new one starts.
        game.audioPlayer.reset();
        System.gc();

        String url;
        url = game.getCurrentTrack().getDisplayName();

        // An empty cache key leaves playState at 0 and plays nothing.
        if (url.equals("")) {
            playState = 0;

            return;
        }

        // Nếu đã lưu thì play bản đã lưu
        if (game.audioPlayer.isCached(url)) {
            game.audioPlayer.playStored(url);
        } // Bài hát chưa lưu, thì play online
        else {
            showPopup(0, "Bufferring...");

            game.audioPlayer.reset();
            game.audioPlayer.playFromUrl(game.getCurrentTrack().path);
        }

        // Set âm lượng
        game.audioPlayer.setVolume(game.volume);

        // Cuộn lyrics từ đầu bài
        lyricsView.scrollToBottom();
        lyricsView.start(true, 12000);

        playState = STATE_LOADING_CHUNK;
        // A new play is not paused.
        paused = false;

        startHideTimer();
    }

    // Bắt đầu tải bài hát về để lưu.
    private void startDownload() {
        if (game.getCurrentTrack() == null) {
            return;
        }

        game.audioPlayer.reset();
        System.gc();

        // Chưa có nơi lưu trữ
        if ((game.userPath == null) || (game.userPath.length() == 0)) {
            FolderPickerScreen fp;

            // Chuyển tới màn hình lựa chọn nơi lưu trữ
            fp = (FolderPickerScreen) getScreenByIndex(11);
            // Without a storage folder the picker is opened. saveRequested makes startGame resume
            // the download when the screen is shown again.
            fp.selectedIndex = returnIndex;

            openScreen(11);

            saveRequested = true;

            return;
        }

        String url;
        url = game.getCurrentTrack().getDisplayName();

        // Bài hát chưa lưu thì tải về
        if (!game.audioPlayer.isCached(url)) {
            game.audioPlayer.startDownload(
                    game.getCurrentTrack().path);

            showPopup(1,
                    "Đang nhận dữ liệu...");
        } // Bài hát đã có sẵn
        else {
            // An already stored song skips the download: its info is saved and it plays.
            saveSongInfo();

            // Bắt đầu play bài này.
            startPlayback();
            return;
        }

        playState = STATE_BUFFERING;
    }

    public final void updateScreen() {
        super.updateScreen();
        game.audioPlayer.update();

        // Thời gian play nhạc
        if (inputTimer.isExpired()) {
            inputTimer.reset();
            int progress = game.audioPlayer.getPlayProgress();
            volumeBar.progress = progress;
            updateTitle();
        }

        // Hết thời gian chờ thì bắt đầu ẩn thanh điều khiển
        if ((blinkTimer != null) && (blinkTimer.isExpired())) {
            blinkTimer = null;

            scrolling = true;
            softMenu.setSize(-1, (getHeight() - getStatusHeight()));
            lyricsView.setSize(-1, softMenu.getHeight() - volumeBar.getHeight());
        }

        // Trượt dần thanh điều khiển xuống dưới.
        if (scrolling) {
            // The controls move down 1 px per update until the bar's top reaches screen height
            // minus the bar height.
            if (volumeBar.getAbsY() < getHeight() - volumeBar.getHeight()) {
                volumeBar.setOffset(volumeBar.getOffsetX(),
                        volumeBar.getOffsetY() + 1);
                optionBar.setOffset(optionBar.getOffsetX(),
                        optionBar.getOffsetY() + 1);
                return;
            } else {
                scrolling = false;
            }
        }
    }

    // Hẹn giờ ẩn thanh điều khiển
    private void startHideTimer() {

        if (initialized) {
            return;
        }

        // Touch mode keeps the controls visible, so no hide timer is armed there.
        blinkTimer = new Timer(8000);
    }

    private void updateTitle() {
        if (game.audioPlayer.isPlaying() == false) {
            return;
        }

        if (game.getCurrentTrack() == null) {
            setStatus("NMuzik");
        }

        String text;

        text = "NMuzik - ";

        int playTime;

        // The position, in seconds, is appended only when it is above 0.
        if ((playTime = game.audioPlayer.getSeekPosition()) > 0) {
            text = text + Formatter.formatTime(playTime);
        }

        setStatus(text);
    }

    // Cập nhật kết quả tải về.
    protected final void handleResult(int resultCode, DataWriter data) {

        if ((data != null) && (resultCode == 8)) {
            game.audioPlayer.finishDownload();

        } else if (resultCode == 5 && game.audioPlayer != null) {
            game.audioPlayer.clearCache();
        }

        // The popup reference is dropped for every result id.
        messagePopup = null;
    }

    protected final void handleAction(int reason) {
        stopMusic();

        if (game.audioPlayer != null) {
            game.audioPlayer.clearCache();
        }
        showPopup(0, "Network Error");

    }

    // Mỗi khi chuyển cảnh, vẽ lại màn hình.
    public final void paint(Layer g) {
        paintFill(g);
        paintTitle(g);
        paintStatus(g);
        softMenu.paint(g);
        paintScreen(g);
    }

    // Sự kiện menu
    public final int onEvent(Object source, int type, int id, Object data) {
        if (handlePopupEvent(source, type, id) == true) {
            return 1;
        }

        // Id 100 from the volume bar is treated as the repeat command from the menu.
        if (source == volumeBar && id == 100) {
            onEvent(optionBar, type, 1003, null);
            return 0;
        }

        // Sự kiện từ menu
        if (source == optionBar) {

            if (id == 1000) {
                if (game.audioPlayer.isPlaying() == false && !game.getCurrentTrack().path.equals("")) {
                    startPlayback();
                }
            } // Tải về rồi play
            else if (id == 1002 && !game.getCurrentTrack().path.equals("")) {
                startDownload();
            } // Ngừng play nhạc.
            else if (id == 1001) {
                playState = 0;

                game.audioPlayer.reset();
            } // Bật/tắt repeat
            else if (id == 1003) {

                game.repeat = !game.repeat;

                refreshMenu();

                if (game.repeat) {
                    showFooterPopup("Bật repeat");
                } else {
                    showFooterPopup("Tắt repeat");
                }

            } // Trợ giúp
            else if (id == 1004) {

                showFooterPopup("0: Dừng chơi\n"
                        + "3: Bật/tắt Repeat\n"
                        + "7: Tăng âm lượng\n"
                        + "9: Giảm âm lượng");

                tickTimer.restart(2200);
            } // Pause menu
            else if (id == 1005) {

                if (game.audioPlayer != null) {
                    if (paused) {
                        paused = false;

                        game.audioPlayer.resume();
                        lyricsView.setPaused(false);
                    } else {
                        // Pause
                        game.audioPlayer.pause();
                        paused = true;

                        lyricsView.setPaused(true);
                    }

                    refreshMenu();
                }

            } // Giảm âm lượng
            else if (id == 1006) {
                // The volume commands reuse the key handlers for 55 ('7', down) and 57 ('9', up).
                handleMenuKey(55);
            } // Tăng âm lượng
            else if (id == 1007) {
                handleMenuKey(57);
            }
        }

        // Sự kiện từ trình phát nhạc
        if (source == game.audioPlayer) {

            String message;

            if (data != null) {
                message = data.toString();
            } else {
                message = null;
            }

            switch (type) {
                case 2:
                    // Đang nhận dữ liệu về.
                    if (!game.audioPlayer.isPlaying()) {
                        // For type 2, id carries the byte count. It is shown in KB by integer
                        // division: 5000 bytes gives "4 KB".
                        bytesReceived = id;
                        String len = "" + (bytesReceived / 1024) + " KB";

                        if ((messagePopup != null)
                                && messagePopup.isShowing()) {
                            messagePopup.setText("Received: "
                                    + len);
                        } else {
                            setStatus("NMuzik - ("
                                    + len + ")");
                        }
                    }
                    break;
                case 4:
                    // Lỗi khi lấy dữ liệu
                    if (game.audioPlayer != null) {
                        game.audioPlayer.clearCache();
                    }

                    // Thông báo đến user.
                    showAlert(2, message);
                    break;
                case 8:
                    // Tải xong.
                    messagePopup = null;

                    // Completion starts playback only for a download, not for a streamed play.
                    if (playState == STATE_BUFFERING) {
                        cached = true;
                        refreshMenu();

                        saveSongInfo();

                        // Bắt đầu play bài này.
                        startPlayback();
                    }
                    break;
                case 100:
                    // Không lưu được bài hát
                    showPopup(0, "Lỗi! Không thể lưu bài hát.");
                    playState = 0;
                    break;
                case 101:
                    playState = 0;
                    break;
                case 102:
                    // Kết thúc bài hát
                    if (game.repeat) {
                        // Play liên tục
                        startPlayback();
                    } else {
                        // Nếu không có repeat, thì dừng play
                        playState = 0;
                        volumeBar.progress = 0;
                    }
                    break;
                case 103:
                    if (messagePopup != null) {
                        messagePopup = null;
                    }
                    break;
                case 104:
                    // Không thể lưu bài hát vào thẻ nhớ
                    showPopup(0,
                            "Không thể lưu bài hát, Hãy kiểm tra lai SDCard or vào mục 'Cấu hình/T.Mục lưu trữ'  để chọn nơi lưu bài hát.");
                    break;
                case 10:
                    messagePopup = null;
                    break;
                default:
                    break;
            }//switch

        }//if(game.audioPlayer)

        return 0;
    }//onEvent

    private void saveSongInfo() {
        Track info;

        if ((info = game.getCurrentTrack()) == null) {
            return;
        }

        // getBufferInfo fills two ints, stored as duration and fileSize before the song is saved.
        int[] buff = new int[2];
        game.audioPlayer.getBufferInfo(buff);
        info.duration = buff[0];
        info.fileSize = buff[1];

        game.storeSong(info);
    }

    public final boolean handleMenuKey(int keyCode) {
        // The end-call key (-16) is consumed here and never reaches the base handler.
        if (keyCode == -16) { // End-Call
            return true;
        }

        if (keyCode == 51) {
            game.repeat = !game.repeat;
            volumeBar.useLoop = game.repeat;

            if (game.repeat) {
                showFooterPopup("Bật Repeat");
            } else {
                showFooterPopup("Tắt Repeat");
            }
        } else if (keyCode == 55) {
            game.audioPlayer.setVolume(game.audioPlayer.getVolume() - 10);

            // The value read back from the player is what gets stored, so whatever level the
            // player accepts is what is saved.
            game.volume = game.audioPlayer.getVolume();
            showFooterPopup("Âm lượng: "
                    + game.audioPlayer.getVolume());

            game.saveSettings();
        } else if (keyCode == 57) {
            game.audioPlayer.setVolume(game.audioPlayer.getVolume() + 10);
            game.volume = game.audioPlayer.getVolume();
            game.saveSettings();
            showFooterPopup("Âm lượng: "
                    + game.audioPlayer.getVolume());
        }

        return super.handleMenuKey(keyCode);
    }//keypress

    // Thử kết nối lại khi hết thời gian chờ.
    public final boolean dismissPopup(Dialog src, int keyCode) {
        super.dismissPopup(src, keyCode);

        // Kind 2 is the alert from event 4. Key 4 there retries: the download again while
        // buffering, otherwise the stream.
        if ((src.getKind() == 2)
                && (keyCode == 4)) {
            if (playState == STATE_BUFFERING) {

                game.audioPlayer.startDownload(
                        game.getCurrentTrack().path);
                showPopup(1, "Connecting...");
            } // Timeout khi play
            else {
                game.audioPlayer.reset();

                game.audioPlayer.playFromUrl(
                        game.getCurrentTrack().path);

                // Cuộn lyrics từ đầu bài
                lyricsView.scrollToBottom();
                lyricsView.start(true, 12000);

            }
        }

        return true;
    }
}//class

package unnamed;

import java.util.Vector;

/**
 * Favorites screen: lists the stored tracks, plays them one after another
 * or in a loop, downloads missing ones and deletes entries.
*/
public final class FavoriteScreen extends Menu {
    /** Vector of Track entries in the favorites list. */
    private Vector articles;

    /** Scrollable pane holding the favorite item widgets. */
    private ScrollPane scrollBar;

    /** Row widgets, one per entry of articles. */
    private Vector itemWidgets;

    /** Current task state (2 = play through, 3 = loop, 6 = download all, ...). */
    private int state;

    /** Index of the item currently being downloaded/played. */
    private int currentIndex;

    /** remember the track being received so onEvent can store it. */
    private Track currentArticle;

    /**
     * Next list position for the download-all loop to check; it only moves forward.
     */
    private int nextIndex;

    /** Bytes received so far by the current download. */
    private int bytesReceived;

    /**
     * Creates the screen; the argument is not used.
     */
    public FavoriteScreen(int menu) {
        super(13);
        bytesReceived = 0;
    }

    /**
     * Initializes the screen: builds the menu and the list, sets up the
     * timer for playback UI updates, and requests the paths of
     * any favorite items that have none from the server.
     */
    public final void startGame() {
        super.startGame();
        // Held true for as long as the screen is active; stopGame clears it.
        game.cacheOnly = true;
        state = 0;
        currentIndex = -1;
        setStatus("Yêu thích");
        nextIndex = 0;
        articles = game.getFileList();
        // With a non-empty list, the first favorite becomes the current item.
        if (articles.size() > 0) game.setCurrentItem((Track) articles.elementAt(0));
        buildMenu();
        softMenu = new Container(this);
        softMenu.setOffset(0, getStatusHeight());
        // Needs softMenu and articles, which are set above.
        rebuildList();
        if (game.hasSessionKey()) {
            Vector pending = new Vector();
            for (int i = 0; i < articles.size(); i++) {
                Track item = (Track) articles.elementAt(i);
                // A null or empty path counts as unknown, and that id is sent to the server.
                if (item.path == null || item.path.length() == 0) pending.addElement(new Integer(item.kind));
            }
            if (pending.size() > 0) {
                int[] ids = new int[pending.size()];
                for (int j = 0; j < ids.length; j++) {
                    ids[j] = ((Integer) pending.elementAt(j)).intValue();
                }
                state = 4;
                game.protocol.resetBuffers();
                game.protocol.sendIds(ids);
                connect(false);
            }
        }
        // Sets how often, at 900, the status line is refreshed during playback.
        inputTimer = new Timer(900);
    }

    /**
     * Cleans up resources: stops playback and clears lists.
     */
    public final void stopGame() {
        if (game.audioPlayer != null) {
            game.audioPlayer.reset();
            game.audioPlayer = null;
        }
        game.cacheOnly = false;
        scrollBar = null;
        softMenu.removeAll();
        softMenu = null;
        articles = null;
        collectGarbage();
    }

    /**
     * Per-frame update; refreshes the playback status and drives the download-all loop.
     */
    public final void updateScreen() {
        super.updateScreen();
        // Refreshes only in play-through (2) or loop (3) mode with a live player, and at most once
        // per timer period.
        if ((state == 2 || state == 3) && game.audioPlayer != null) {
            game.audioPlayer.update();
            if (inputTimer.isExpired()) {
                inputTimer.reset();
                Track item = (Track) articles.elementAt(currentIndex);
                int seek = game.audioPlayer.getSeekPosition();
                setStatus(" (" + Formatter.formatTime(seek) + ") " + item.title);
            }
        }
        // The next download starts only when no player exists; the completion event nulls the
        // player, so one track is fetched at a time.
        if (state == 6 && game.audioPlayer == null) {
            if (game.userPath == null || game.userPath.equals("")) {
                openScreen(11);
                return;
            }
            if (nextIndex >= articles.size()) {
                showPopup(0, "Downloading process done.");
                state = 0;
                buildMenu();
                return;
            }
            Track toDownload = null;
            while (nextIndex < articles.size()) {
                if (nextIndex < articles.size()) {
                    toDownload = (Track) articles.elementAt(nextIndex);
                    currentIndex = nextIndex;
                    nextIndex++;
                }

                if (toDownload.fileSize == 0) break;
            }
            // A track with fileSize 0 but no path is skipped: the player stays null, so the next
            // frame moves on to the next index.
            if (toDownload.fileSize == 0 && toDownload.path != null && !toDownload.path.trim().equals("")) {
                game.audioPlayer = new AudioStreamPlayer(this);
                game.audioPlayer.setBaseUrl(game.userPath);
                currentArticle = toDownload;
                game.setCurrentItem(toDownload);
                showPopup(1, "Receiving data, please wait...");
                getWidth();
                game.audioPlayer.startDownload(toDownload.path);
            }
        }
        if (state == 7) {
            Menu watchMenu = (Menu) app.ScreenManager.getManager().getScreen(16);
            watchMenu.pendingIndex = 4;
            app.ScreenManager.getManager().showScreen(16);
        }
    }

    /**
     * Renders the screen: background panel, status bar, list and menu.
     */
    public final void paint(xlib.framework.Layer g) {
        paintFill(g);
        paintStatus(g);
        softMenu.paint(g);
        paintScreen(g);
    }

    /**
     * Rebuild the favorite list items in the scrollable pane.
     * Adds each Track plus a separator between rows.
     */
    private void rebuildList() {
        // The pane is rebuilt from scratch with a new ScrollPane, which drops any focus and scroll
        // position.
        softMenu.removeAll();
        softMenu.setAutoSize(true);
        softMenu.setSize(getWidth(), getHeight() - getStatusHeight() - getMenuHeight());
        scrollBar = new ScrollPane(this);
        scrollBar.setSize(getWidth(), softMenu.getHeight());
        scrollBar.setThumbImage(game.loadImage("/scroll_thumb.png"));
        softMenu.addChild(scrollBar);
        // A null list leaves an empty pane.
        if (articles == null) return;
        int count = articles.size();
        itemWidgets = new Vector(count);
        for (int i = 0; i < count; i++) {
            Track info = (Track) articles.elementAt(i);
            TrackItem fi = new TrackItem(this, i + 1, info, getWidth());
            itemWidgets.addElement(fi);
            // Command 2000 + index identifies the row; onEvent treats any value of 2000 or more as
            // a row click.
            fi.setCommand(i + 2000);
            fi.setTag(info);
            if (i % 2 == 1) fi.defaultColor = -854535;
            scrollBar.getListContainer().addChild(fi);
            // Separators go into the pane only, so itemWidgets indices stay equal to articles
            // indices.
            Widget sep = WidgetFactory.createProgressBar(softMenu.getWidth());
            scrollBar.getListContainer().addChild(sep);
        }
    }

    /**
     * Handles events from: the item list, the player (progress/done/error),
     * and the bottom optionBar (play, loop, delete, download, settings).
     */
    public final int onEvent(Object source, int eventType, int eventData, Object data) {
        if (handlePopupEvent(source, eventType, eventData)) return 1;
        if (source == game.audioPlayer) {
            if (eventType == 2) {
                // Event 2 reports bytes received; 51200 bytes show as 50 KB.
                bytesReceived = eventData;
                String sizeStr = (bytesReceived / 1024) + " KB";
                if (messagePopup != null && messagePopup.isVisible()) {
                    messagePopup.setText("Tải #" + (currentIndex + 1) + ": " + sizeStr);
                } else {
                    setStatus("Yêu thích - ( #" + (currentIndex + 1) + ": " + sizeStr + ")");
                }
                // Guards against currentIndex being -1 or past the list after a delete.
                if (currentIndex < itemWidgets.size() && currentIndex >= 0) {
                    TrackItem fi = (TrackItem) itemWidgets.elementAt(currentIndex);
                    String progressText = " Tải... " + (bytesReceived / 1024) + " KB";
                    fi.details.setText(progressText);
                    fi.details.removeAll();
                }
            } else if (eventType == 8) {
                // Falls back to the current item when no download was recorded.
                if (currentArticle == null) currentArticle = game.getCurrentTrack();
                // As SongPlayerScreen.saveSongInfo: the duration and the file size are stored.
                int[] buff = new int[2];
                game.audioPlayer.getBufferInfo(buff);
                currentArticle.duration = buff[0];
                currentArticle.fileSize = buff[1];
                game.storeSong(currentArticle);
                if (state == 6) {
                    game.storeSong(currentArticle);
                    game.audioPlayer = null;
                } else {
                    messagePopup = null;
                    state = 3;   // the download (5) is over: back to the loop that started it
                    // playNext increments the index first, so this decrement replays the track
                    // that has just been stored.
                    currentIndex--;
                    playNext();
                }
                if (currentIndex < itemWidgets.size() && currentIndex >= 0) {
                    TrackItem fi = (TrackItem) itemWidgets.elementAt(currentIndex);
                    fi.setTrack(currentArticle);
                }
            } else if (eventType == 4) {
                if (game.audioPlayer != null) game.audioPlayer.clearCache();
                showAlert(2, "Network error. Do you want to retry?");
            } else if (eventType == 100 || eventType == 101 || eventType == 102) {
                if (state != 6) playNext();
            }
        }
        if (eventType == 1 && eventData >= 2000) {
            Widget src = (Widget) source;
            Track track = (Track) src.getTag();
            // A row without a path cannot be played and is ignored.
            if (track != null && track.path != null && !track.path.trim().equals("")) {
                game.setCurrentItem(track);
                SongPlayerScreen playback = (SongPlayerScreen) getScreenByIndex(10);
                playback.pendingPlay = true;
                playback.saveRequested = false;
                openScreen(10);
            }
        }
        if (source == optionBar && eventType == 1) {
            int buttonId = eventData;
            // An empty list blocks every button, including the settings entry.
            if (articles == null || articles.isEmpty()) {
                showPopup(0, "Sorry! No article to play");
                return 0;
            }
            if (buttonId == 1001) {
                state = 2;
            } else if (buttonId == 1002) {
                state = 3;
            } else if (buttonId == 1003) {
                Widget checked = scrollBar.getListContainer().previousChild();
                if (!(checked instanceof TrackItem)) {
                    showPopup(0, "Please select an article to delete");
                } else {
                    showAlert(10, "Remove the selected article from Favorite?");
                }
            } else if (buttonId == 1004) {
                if (game.userPath == null) {
                    openScreen(11);
                    return 0;
                } else if (hasUndownloaded()) {
                    if (game.audioPlayer != null) game.audioPlayer.reset();
                    game.audioPlayer = null;
                    state = 6;
                    nextIndex = 0;
                }
            } else if (buttonId == 1005) {
                openScreen(11);
                return 0;
            }

            // Start playback in the chosen mode
            if (buttonId <= 1002 && (state == 2 || state == 3)) {
                playNext();
            }
        }

        return 0;
    }

    /** Handles the answers of the delete, cancel and retry dialogs. */
    public final boolean dismissPopup(Dialog dialog, int btnIndex) {
        super.dismissPopup(dialog, btnIndex);
        // Command 10 is the delete confirmation; button 4 confirms.
        if (dialog.getCommand() == 10 && btnIndex == 4) {
            Widget widget = scrollBar.getListContainer().previousChild();
            if (widget instanceof TrackItem) {
                Track track = (Track) widget.getTag();
                boolean wasPlaying = false;
                // Deleting the track that is playing stops it; playback resumes after the list is
                // rebuilt.
                if (track == game.getCurrentTrack() && game.audioPlayer != null) {
                    game.audioPlayer.reset();
                    game.audioPlayer = null;
                    wasPlaying = state == 2 || state == 3;
                }
                MusicCache.getInstance().contentStore.removeRecord(track);
                // currentIndex keeps to the playing song; after the playing one goes, playNext
                // takes the song that moves into its place.
                if (articles.indexOf(track) < currentIndex || wasPlaying) currentIndex--;
                articles.removeElement(track);
                MusicCache.getInstance().contentStore.clearRecords();
                game.fileStore.deleteFile(track.getDisplayName());
                // The rebuild must come before playNext so itemWidgets matches the shortened list.
                rebuildList();
                if (wasPlaying) playNext();
            }
        }

        // Command 1 with button 2 cancels the download.
        if (dialog.getCommand() == 1 && btnIndex == 2) {
            if (game.audioPlayer != null) game.audioPlayer.clearCache();
            state = 0;
        }
        // Command 2 is the network-error retry raised by event 4.
        if (dialog.getCommand() == 2) {
            if (btnIndex == 4) {
                game.audioPlayer.startDownload(game.getCurrentTrack().path);
                currentArticle = game.getCurrentTrack();
                showPopup(1, "Đang nhận dữ liệu...");
                state = 5;
            } else {
                state = 0;
            }
        }
        return true;
    }

    /**
     * Moves to the next favorite and plays it from the local copy
     * if there is one, otherwise starts its download.
     */
    private void playNext() {
        // The old player stops and loses its listener before a new one is made, so it raises no
        // more events.
        if (game.audioPlayer != null) {
            game.audioPlayer.reset();
            game.audioPlayer.setListener(null);
            game.audioPlayer = null;
        }
        currentIndex++;
        // At the end of the list, play-through stops and resets the index; every other state wraps
        // to the first track.
        if (currentIndex >= articles.size()) {
            if (state == 2) {
                state = 0;
                currentIndex = -1;
                setStatus("Favorite articles");
                return;
            }
            currentIndex = 0;
        }
        if (state == 2) {
            setStatus("Favorite articles: playing...");
        } else {
            setStatus("Favorite articles: loopping...");
        }
        game.audioPlayer = new AudioStreamPlayer(this);
        game.audioPlayer.setListener(this);
        Track track = (Track) articles.elementAt(currentIndex);
        TrackItem trackItem = (TrackItem) itemWidgets.elementAt(currentIndex);
        scrollBar.scrollToItem(trackItem);
        scrollBar.getListContainer().selectChild(trackItem);
        game.setCurrentItem(track);
        if (game.userPath != null) {
            game.audioPlayer.setBaseUrl(game.userPath);
            // The local copy is played only when the track has a path and its file is cached.
            if (track.path != null && track.path.length() > 0 && game.audioPlayer.isCached(track.getDisplayName())) {
                game.audioPlayer.playStored(track.getDisplayName());
                game.audioPlayer.setVolume(game.volume);
            } else {
                if (game.userPath != null) {
                    currentArticle = track;   // the track that the completion event stores
                    game.audioPlayer.startDownload(track.path);
                    // State 5 marks a download in progress; its completion event calls playNext
                    // again to play the track.
                    state = 5;
                    messagePopup = WidgetFactory.createDialog(this, "Đang nhận dữ liệu...", 0, 2);
                    messagePopup.setDuration(1);
                    bytesReceived = 0;
                }
            }
        } else {
            openScreen(11);
        }
    }

    /**
     * Handles server responses and the pending action flag.
     */
    protected final void handleResult(int resultCode, xlib.framework.DataWriter data) {
        super.handleResult(resultCode, data);
        if (resultCode == 8 && data != null) {
            getParent();
        }
        // The pending action is checked on every result, not only on code 8.
        if (game.pendingAction == 1) state = 7;
    }

    /**
     * Handles direct key input: volume down/up on keys 7/9.
     */
    public final boolean handleMenuKey(int key) {
        int volume = 10;
        // 55 and 57 are the character codes of '7' and '9'; the volume steps by 10 within 0..100,
        // e.g. 95 + 10 is clamped to 100.
        if (key == 55) {
            game.volume -= volume;
            if (game.volume < 0) game.volume = 0;
            if (game.audioPlayer != null) game.audioPlayer.setVolume(game.volume);
            // Shows the player's own reported volume when a player exists.
            showFooterPopup("Volume: " + (game.audioPlayer != null ? game.audioPlayer.getVolume() : game.volume));
            game.saveSettings();
        } else if (key == 57) {
            game.volume += volume;
            if (game.volume > 100) game.volume = 100;
            if (game.audioPlayer != null) game.audioPlayer.setVolume(game.volume);
            showFooterPopup("Volume: " + (game.audioPlayer != null ? game.audioPlayer.getVolume() : game.volume));
            game.saveSettings();
        }
        // The key still goes to the superclass after any volume change.
        return super.handleMenuKey(key);
    }


    /**
     * Checks if any favorite has not yet been downloaded locally.
     */
    private boolean hasUndownloaded() {
        // Rating 0 marks a track not yet downloaded; the download-all loop uses the same test.
        int count = articles.size();
        for (int i = 0; i < count; i++) {
            Track track = (Track) articles.elementAt(i);
            if (track.fileSize == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The download entry appears only while something is left to fetch; the menu is rebuilt when
     * download-all ends.
     */
    private void buildMenu() {
        showMenu();
        addMenuItem(1002, "1.Nghe", 49);
        if (hasUndownloaded()) {
            addMenuItem(1004, "2.Tải", 50);
        }
        addMenuItem(1003, "3.Xóa", 51);
        addMenuItem(1005, "4.C.H", 52);
    }

}

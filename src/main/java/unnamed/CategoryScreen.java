package unnamed;

import java.util.Vector;

/**
 * Browser for music categories.
 * Presents a scrollable list of Category items, handles paging and favorite
 * toggling,
 * and handles user interaction with music categories.
 */
public final class CategoryScreen extends Menu {
    private TextRenderer textStyle;
    private ScrollPane scrollBar;

    /**
     * Current task state: -1 and 0 are idle; the other values mark pending
     * network results and follow-up actions handled in handleResult and updateScreen.
     */
    private int state = 0;

    /**
     * Set in startGame before buildList runs; buildList and tryClose need it.
     */
    private MusicCache library;
    /** Numeric category ID of the item currently being loaded. */
    private int selectedId;
    /** Icon for a playable track item. */
    private xlib.framework.Overlay playIcon;
    /** Icon for a favorite category item. */
    private xlib.framework.Overlay starIcon;
    /** True when the list has changed and the UI needs to reposition the cursor. */
    private boolean needsRebuild;

    /**
     * Creates the screen; the argument is not used.
     */
    public CategoryScreen(int menu) {
        super(4);
    }

    /**
     * Builds the visible category list from the current MusicCache items
     * and populates the scrollable list.
     * If no items are cached, triggers a network fetch instead.
     */
    private void buildList() {
        // The pane is cleared first, so a fetch that returns early leaves an empty list rather
        // than the previous category's rows.
        scrollBar.resetList();

        Vector items = library.getItems((byte) 0);
        if (items == null) {
            // A request is sent only when the cached page differs from the wanted category, so
            // rebuilding while a request is pending sends no duplicate.
            if (library.contents.count != library.categoryId) {
                int newCid = library.categoryId;
                // Without the server key nothing is requested and the list stays empty.
                if (game.hasSessionKey()) {
                    library.contents.count = newCid;
                    // State 4 becomes 5 when result 8 arrives, and updateScreen then rebuilds the
                    // list on the next frame.
                    state = 4;
                    game.protocol.resetBuffers();
                    game.protocol.sendSetting((byte) 0, newCid);
                    connect(false);
                }
            }
            return;
        }

        setStatus("Nhạc theo chủ đề");
        // A 5 px margin on each side of the pane.
        int paneWidth = scrollBar.getWidth() - 5 - 5;
        boolean hasPlayable = false;

        for (int i = 0; i < items.size(); i++) {
            Category ci = (Category) items.elementAt(i);
            TextItem row = new TextItem(this);
            row.setSize(paneWidth, 22);

            // The shared buffer is reset before each row, so no text from a previous label carries
            // over.
            Formatter.buffer.setLength(0);
            Formatter.buffer.append(i + 1);
            Formatter.buffer.append('.');
            Formatter.buffer.append(' ');
            Formatter.buffer.append(ci.name + " - " + ci.description);

            xlib.framework.Overlay iconImg = null;
            // Only type 0 entries are playable and get an icon; type 1 entries open a sub-category
            // in onEvent.
            if (ci.type == 0) {
                iconImg = game.isFavorite(ci.id) ? starIcon : playIcon;
                hasPlayable = true;
            }

            String label = Formatter.buffer.toString();
            row.setFonts(textStyle, textStyle);
            row.lineCount = 2;
            row.setColor(-1);
            // Alternating shading: even rows get -854535, odd rows keep -1.
            if (i % 2 == 0) row.setColor(-854535);
            row.setText(label, null, iconImg);
            row.setFocusable(true);
            row.setCommand(604);
            // onEvent reads this Category back when the row fires command 604.
            row.setTag(ci);
            scrollBar.addItem(row);

            // A separator follows every row, so the list alternates row and separator and the
            // focused child can be either.
            Widget rowBar = WidgetFactory.createProgressBar(paneWidth - 1);
            scrollBar.addItem(rowBar);
        }
        showMenu();
        if (hasPlayable) {
            // "Add to favorites" is offered only when at least one playable track is listed.
            addMenuItem(609, "1.Thêm vào Y.T", 49);
        }
        addMenuItem(608, "2.Yêu thích", 50);
        // paint adjusts the focus once after the new list has been drawn.
        needsRebuild = true;
    }

    public final boolean dismissPopup(Dialog dialog, int btnIndex) {
        // Returns true whatever the superclass decides.
        if (super.dismissPopup(dialog, btnIndex)) return true;
        return true;
    }

    /**
     * Sets up the category browser UI: panels, list, and menu bar.
     * Called once when the screen becomes active.
     */
    public final void startGame() {
        optionBar = new OptionBar(this, game.getCommandFont());
        optionBar.setOffset(0, getHeight() - optionBar.getHeight());
        optionBar.disable();
        library = MusicCache.getInstance();
        if (isWide()) titleHeight = 28;
        playIcon = game.loadImage("/play_icon.png");
        starIcon = game.loadImage("/star_icon.png");
        pendingIndex = 2;
        setStatus("Chọn danh mục bài hát");
        textStyle = game.getSmallFont();
        textStyle.getHeight();
        softMenu = new Container(this);
        softMenu.setSize(getWidth(), getHeight() - getStatusHeight() - getMenuHeight());
        softMenu.setOffset(0, getStatusHeight());
        scrollBar = new ScrollPane(this);
        scrollBar.setAutoSize(false);
        scrollBar.setOffset(3, 0);
        scrollBar.setSize(softMenu.getWidth() - 3, softMenu.getHeight());
        scrollBar.setOrientation(0);
        scrollBar.setThumbImage(game.loadImage("/scroll_thumb.png"));
        softMenu.addChild(scrollBar);
        repeatKey = 0;
        // Must run last: it needs library, scrollBar and both icons set above.
        buildList();
    }

    /**
     * Releases UI resources.
     */
    public final void stopGame() {
        if (softMenu != null) softMenu.removeAll();
        repeatKey = 0;
        softMenu = null;
        collectGarbage();
    }

    /**
     * Per-frame update; processes navigation state transitions
     * (e.g. after loading an item or waiting on network response).
     */
    public final void updateScreen() {
        // No state transition runs while the slide animation is playing; the pending state waits
        // for it to finish.
        if (isSlideRunning()) return;
        super.updateScreen();
        switch (state) {
            case 3: {
                // The state is cleared before the screen opens, so the transition happens only
                // once.
                state = -1;
                game.setCurrentItem(library.currentItem);
                openScreen(10);
                SongPlayerScreen playback = (SongPlayerScreen) getScreenByIndex(10);
                playback.pendingPlay = false;
            }
            return;
            case 5: {
                state = -1;
                buildList();
            }
            return;
            case 12: {
                state = -1;
                buildList();
            }
            return;
            case 13: {
                // This branch resets to 0 instead of -1; both values count as idle.
                state = 0;
                openScreen(16);
            }
            break;
        }
    }

    /**
     * Renders the screen: background, status bar, menu, and scroll list.
     * After a rebuild, moves the focus up once when the list reports an index above 0.
     */
    public final void paint(xlib.framework.Layer g) {
        if (paintSlide(g)) return;
        // The full screen is cleared only when a redraw was requested.
        if (redrawPending) g.fillRect(0, 0, width, height, false);
        else g.fillRect(0, 0, 0, 0, false);
        redrawPending = false;
        paintFill(g);
        paintStatus(g);
        if (softMenu != null) {
            softMenu.paint(g);
            if (needsRebuild) {
                needsRebuild = false;
                // Runs only once per rebuild because the flag is cleared first.
                if (scrollBar.getListContainer().previousEnabledIndex() > 0) {
                    softMenu.handleKey(-2);
                }
            }
        }
        paintPopups(g);
        paintScreen(g);
    }

    /**
     * Delegates repeat key input to the select on the focused widget.
     */
    public final void setRepeatKey(int key) {
        softMenu.isFocusScope();
    }

    /**
     * Passes every key to the soft menu; for the directional keys it also
     * scrolls the list to the focused item.
     */
    public final boolean handleMenuKey(int key) {
        // The soft menu handles the key first, so previousChild below already returns the newly
        // focused item.
        boolean consumed = softMenu.handleKey(key);
        switch (key) {
            case -1:
            case -2:
            case -4:
            case -8: {
                Widget selected = scrollBar.getListContainer().previousChild();
                if (selected != null) {
                    scrollBar.scrollToItem(selected);
                    // Directional keys count as consumed once a focused item exists, whatever the
                    // soft menu returned.
                    return true;
                }
            }
        }
        return consumed;
    }

    /**
     * Handles pointer / touch input by delegating to the soft menu.
     */
    public final boolean handlePointer(int px, int py) {
        if (softMenu != null) return softMenu.handleClick(px, py);
        return false;
    }

    /**
     * Processes server response data and sequences the next action
     * (track loading, player navigation, or list rebuild).
     */
    protected final void handleResult(int resultCode, xlib.framework.DataWriter data) {
        super.handleResult(resultCode, data);
        if (resultCode == 8 && data != null) {
            getParent();
            // A pending action overrides the other waiting states: 13 matches none of the checks
            // below.
            if (game.pendingAction == 1) state = 13;
            if (state == 2) {
                // The item is looked up again now that the data has arrived; if it fails, the
                // popup shows and the state stays 2.
                if (library.selectItem(selectedId)) {
                    game.pendingAction = -1;
                    state = 3;
                } else {
                    showPopup(0, "Error. Could not locate the article, please try with another.");
                }
            }
            // The rebuild is left to updateScreen instead of running inside the callback.
            if (state == 4) state = 5;
            if (state == 11) {
                state = 12;
                // State 12 makes updateScreen call buildList once more on the next frame.
                buildList();
                return;
            }
        } else if (resultCode == 4
                || resultCode == 7
                || resultCode == 6) {
            // Codes 4, 6 and 7 show a popup; the waiting state is left as it is, but a failed
            // category fetch forgets its page marker so the next visit asks again.
            if (state == 4) library.contents.count = -1;
            showPopup(0, "Lỗi mạng, Bạn hãy thử lại lần nữa!");
        } else if (resultCode == 5 && state == 4) {
            // A cancelled category fetch forgets its page marker too.
            library.contents.count = -1;
        }
    }

    /**
     * Overrides back navigation: if a category is currently loaded,
     * moves to the parent category instead of exiting.
     */
    public final boolean tryClose() {
        // Category 0 is the root; only there does back leave the screen.
        if (library.categoryId == 0) return super.tryClose();
        library.categoryId = library.getCategoryId(library.categoryId, (byte) 0);
        buildList();
        return true;
    }

    /**
     * Processes all menu and list events:
     * - Category item click: navigate to sub-category or play track
     * - Add the focused track to the favorites
     * - Open the favorites screen
     * - Rebuild list on refresh
     */
    public final int onEvent(Object src, int action, int userData, Object extra) {
        // Popup events are handled first and swallow the event.
        if (super.handlePopupEvent(src, action, userData)) return 1;
        if (action == 1) {
            if (userData == 604) {
                Category ci = (Category) ((Widget) src).getTag();
                if (ci.type == 1) {
                    library.categoryId = ci.id;
                    buildList();
                } else {
                    selectedId = ci.id;
                    // Picking a track other than the current one stops the running player.
                    if (game.getCurrentTrack() != null && game.getCurrentTrack().kind != ci.id && game.audioPlayer != null) {
                        game.audioPlayer.reset();
                    }
                    // A cached item opens the player on the next frame (state 3); otherwise it is
                    // fetched and handleResult continues from state 2.
                    if (library.selectItem(ci.id)) {
                        state = 3;
                    } else {
                        int targetId = ci.id;
                        if (game.hasSessionKey()) {
                            state = 2;
                            game.protocol.resetBuffers();
                            game.protocol.sendTask(targetId);
                            connect(false);
                        }
                    }
                }
            } else if (userData != 607) {
                if (userData == 606) {
                    buildList();
                } else if (userData == 609) {
                    Widget pad = scrollBar.getListContainer().previousChild();
                    // The focus may be on a separator; only TextItem rows carry a Category tag,
                    // and only a track (type 0) can be a favourite.
                    if (pad instanceof TextItem && ((Category) pad.getTag()).type == 0) {
                        Category ci = (Category) pad.getTag();
                        if (game.isFavorite(ci.id)) {
                            showPopup(0, "Bài hát này đã có trong Yêu thích");
                        } else {
                            // A cached record is reused; otherwise a minimal Track with only an id
                            // and a title is stored.
                            Track favTrack = (Track) MusicCache.getInstance().tempStore.getRecord(ci.id);
                            if (favTrack == null) {
                                favTrack = new Track();
                                favTrack.kind = ci.id;
                                favTrack.title = ci.name;
                            }
                            game.storeSong(favTrack);
                            MusicCache.getInstance().tempStore.addRecord(favTrack);
                            showPopup(0, "Thêm vào danh sách yêu thích thành công!");
                            TextItem row = (TextItem) pad;
                            // The row shows the star icon at once, without rebuilding the list.
                            row.icon = starIcon;
                        }
                    }
                } else if (userData == 608) {
                    openScreen(13);
                }
            }
        }
        return 1;
    }

}

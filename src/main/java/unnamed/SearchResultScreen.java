package unnamed;

import java.util.Vector;

import xlib.framework.Layer;
import xlib.framework.DataWriter;

/**
 *  Danh sách tìm kiếm bài hát
 */
public final class SearchResultScreen extends Menu {

    // Các trạng thái nội bộ
    private static final int STATE_IDLE = -1;
    /**
     * Search and song requests share one completion callback (handleResult id 8). These states
     * tell which one finished. STATE_IDLE means nothing is outstanding.
     */
    private static final int STATE_SEARCHING = 1;     // Đang tải trang kết quả tìm kiếm
    private static final int STATE_SEARCH_DONE = 2;   // Đã tải xong trang kết quả tìm kiếm
    private static final int STATE_SONG_LOADING = 3;  // Đang tải bài hát được chọn
    private static final int STATE_SONG_READY = 4;    // Đã tải xong bài hát được chọn

    /**
     * Starts at 0, which matches no case in updateScreen, so nothing runs there until a request
     * completes.
     */
    private int state = 0;      // Trạng thái
    private BitmapFont highlightStyle;  // Font chữ được chọn
    private ScrollPane resultList; // Danh sách kết quả tìm kiếm

    public SearchResultScreen(int id) {
        super(15);
    }

    // Thêm nội dung cho danh sách kết quả tìm kiếm.
    private void populateResults() {
        Vector content;
        Category cate;

        if (resultList != null) {
            resultList.resetList();
        }

        collectGarbage();

        content = Pager.getInstance().items;
        setStatus("Kết quả tìm kiếm");

        TextItem item;
        String text;
        StringBuffer buffer;
        // Leaves 5 px padding on each side, so a 240 px list gives 230 px rows.
        int contentWidth = resultList.getWidth() - 5 - 5;

        // Bài hát
        for (int j = 0; j < content.size(); j++) {
            cate = (Category) content.elementAt(j);
            item = new TextItem(this);

            // Tinh chỉnh lại độ rộng, chiều cao
            item.setSize(contentWidth, 0);

            // This buffer is shared, so it is cleared before use; otherwise the previous row's
            // text would be carried into this label.
            buffer = Formatter.buffer;
            buffer.setLength(0);
            // Numbering is 1-based: the element at index 0 reads "1. " followed by its name.
            buffer.append(j + 1);
            buffer.append('.');
            buffer.append(' ');
            buffer.append(cate.name);

            byte type = cate.type;

            text = buffer.toString();
            item.setFonts(highlightStyle, highlightStyle);

            // Hiển thị tối đa 2 dòng
            item.lineCount = 2;
            // Every row is reset to -1 first. The even-indexed rows (1st, 3rd, …) are then
            // overridden with the light tint, which alternates the row colours.
            item.setColor(-1);

            // Tô màu dòng chẵn lẻ.
            if ((j % 2) == 0) {
                item.setColor(0xfff2f5f9);
            }

            // Add bài hát vào listview.
            item.setText(text, null, null);
            item.setFocusable(true);
            // Command 604 sends a selection to onEvent, which casts the tag set below back to
            // Category.
            item.setCommand(604);
            item.setTag(cate);

            resultList.addItem(item);

            // Each result adds two widgets, a text row and then a progress bar, so the list holds
            // twice as many entries as results.
            resultList.addItem(WidgetFactory.createProgressBar(contentWidth - 1));
        }
    }

    public final boolean dismissPopup(Dialog src, int keyCode) {
        if (super.dismissPopup(src, keyCode)) {
            return true;
        }
        return true;
    }

    public final void startGame() {
        String title;

        // Drops any pane left from an earlier start so children are not added to it twice.
        if (softMenu != null) {
            softMenu.removeAll();
            softMenu = null;
        }
        optionBar = new OptionBar(this, game.getCommandFont());
        // Pins the command bar to the bottom: y is screen height minus the bar's own height.
        int barY = getHeight() - optionBar.getHeight();

        optionBar.setOffset(0, barY);
        optionBar.disable();

        if (isWide()) {
            titleHeight = 28;
        }

        title = "Kết quả tìm kiếm";
        setStatus(title);

        // Font được chọn
        highlightStyle = AppState.getInstance().getSmallFont();

        // Khai báo thẻ ListPane chứa Listbox;
        softMenu = new Container(this);

        // Kích thước ListPane
        int contentHeight = getHeight() - getStatusHeight()
                - getMenuHeight();

        softMenu.setSize(getWidth(), contentHeight);

        // Vị trí trên y
        softMenu.setOffset(0, getStatusHeight());

        // Khai báo thẻ chứa danh sách kết quả
        resultList = new ScrollPane(this);

        resultList.setAutoSize(false);

        // Vị trí thẻ chứa kết quả
        resultList.setOffset(3, 0);
        // Offset 3 px from the left and narrowed by the same 3 px, so the list still ends at the
        // pane's right edge.
        resultList.setSize(softMenu.getWidth() - 3,
                softMenu.getHeight());
        resultList.setOrientation(0);

        // Điều chỉnh thanh cuộn
        resultList.setThumbImage(game.loadImage("/scroll_thumb.png"));
        softMenu.addChild(resultList);

        // Must follow the creation of resultList above.
        populateResults();

        showMenu();

        // Menu
        addMenuItem(601, "1.Trước", 49);

        addMenuItem(605, "2.Thêm vào Y.Thích", 50);

        addMenuItem(602, "3.Tiếp", 51);
    }

    // Gửi yêu cầu tải trang kết quả tìm kiếm hiện tại
    private void requestPage() {

        // Does nothing unless game.hasSessionKey() holds. In that case state is left as it was.
        if (game.hasSessionKey() == true) {
            this.state = STATE_SEARCHING;
            // Cancels any outstanding data request first, because one state field tracks only one
            // request at a time.
            game.protocol.resetBuffers();
            Pager pager = Pager.getInstance();
            game.protocol.sendPlaylistEntry(pager.query,
                    pager.mode, pager.windowStart, pager.windowEnd);
            connect(false);
        }
    }

    public final void stopGame() {
        if (softMenu != null) {
            softMenu.removeAll();
        }
        softMenu = null;
        collectGarbage();
    }

    /**
     * handleResult only flips state. The real work happens here, and state is reset to idle before
     * acting so each completion is handled once.
     */
    public final void updateScreen() {
        if (isSlideRunning()) {
            return;
        }
        super.updateScreen();
        switch (state) {
            case STATE_SEARCH_DONE: {
                // Đã tải xong trang kết quả
                state = STATE_IDLE;
                populateResults();
                return;
            }
            case STATE_SONG_READY: {
                // Đã tải xong bài hát được chọn.
                state = STATE_IDLE;
                MusicCache cache;
                SongPlayerScreen scr;

                cache = MusicCache.getInstance();

                // Bài hát được lựa chọn
                game.setCurrentItem(cache.currentItem);

                openScreen(10);

                // Mở màn hình play
                scr = (SongPlayerScreen) getScreenByIndex(10);

                // The player's startGame downloads when this flag is set. Clearing it means the
                // chosen song is only played.
                scr.saveRequested = false;
                break;
            }
            default:
                break;
        }
    }

    public final void paint(Layer g) {

        if (paintSlide(g)) {
            return;
        }

        // A pending redraw marks a region at (0,0) the size of the screen. Otherwise
        // a zero-sized region is marked, and the flag is cleared so this happens once per request.
        if (redrawPending) {

            g.markDirty(0, 0, width, height, false);
        } else {

            g.markDirty(0, 0, 0, 0, false);
        }

        redrawPending = false;

        paintFill(g);

        paintTitle(g);

        if (softMenu != null) {
            softMenu.paint(g);
        }

        paintStatus(g);
        paintScreen(g);
    }

    public final void setRepeatKey(int kc) {
       // Valid only between startGame and stopGame. softMenu is set in the first and nulled in the
       // second.
       softMenu.focusNext();
    }

    public final boolean handleMenuKey(int keyCode) {
        return softMenu.handleKey(keyCode);
    }

    public final boolean handlePointer(int tx, int ty) {

        if (softMenu != null) {
            return softMenu.handleClick(tx, ty);
        }

        return false;
    }

    /**
     * Id 8 with a response ends the pending request. Ids 4, 6 and 7 show a network-error popup and
     * leave state unchanged.
     */
    protected final void handleResult(int resultCode, DataWriter data) {
        super.handleResult(resultCode, data);

        // Kết thúc một yêu cầu tải dữ liệu.
        if ((resultCode == 8) && (data != null)) {

            stopMusic();

            if (state == STATE_SEARCHING) {
                state = STATE_SEARCH_DONE;
                return;
            }

            if (state == STATE_SONG_LOADING) {
                state = STATE_SONG_READY;
                return;
            }

        } else if ((resultCode == 4) ||
                (resultCode == 7)
                || (resultCode == 6)) {

            showPopup(0, "Lỗi mạng, Bạn hãy thử lại lần nữa!");
        }
    }

    public final boolean tryClose() {
        // Back first closes any open popup. Only when none is showing does it go to screen 14 and
        // close.
        if ((messagePopup != null) && messagePopup.isShowing()) {
            messagePopup.close();
            return true;
        }

        if ((footerPopup != null) && footerPopup.isShowing()) {
            footerPopup.close();
            return true;
        }

        getScreenByIndex(14);

        // Trở về trang trước.
        return super.tryClose();
    }

    public final int onEvent(Object source, int type, int id, Object data) {
        Category cate;

        if (super.handlePopupEvent(source, type, id) == true) {
            return 1;
        }

        if (type == 1) {

            Pager pager = Pager.getInstance();

            switch (id) {
                case 601: {
                    // On the first page Previous does nothing and sends no request.
                    if (pager.isAtStart() == false) {
                        pager.previousPage();

                        requestPage();
                    }
                    break;
                }
                case 602: {

                   // At the end, a popup is shown instead of moving to another page.
                   if (pager.isEnd() == true) {
                        // Cuối danh sách
                        showPopup(0, "Đã hết kết quả tìm kiếm!");

                    } else {
                        pager.nextPage();
                        requestPage();
                    }
                    break;
                }
                case 604: {

                    // Bài hát được user chọn
                    cate = (Category) ((Widget) source).getTag();

                    // Đóng trình phát nếu đang phát bài khác
                    if (game.getCurrentTrack() != null
                            && game.getCurrentTrack().kind != cate.id
                            && game.audioPlayer != null) {
                        game.audioPlayer.reset();
                    }

                    int songId = cate.id;
                    if (game.hasSessionKey() == true) {
                        state = STATE_SONG_LOADING;
                        game.protocol.resetBuffers();
                        game.protocol.sendTask(songId);
                        connect(false);
                    }

                    break;
                }
                case 605: {
                    // Thêm bài hát đang chọn vào Yêu thích

                    Widget w = resultList.getListContainer().getFocused();
                    if (w instanceof TextItem) {
                        cate = (Category) w.getTag();

                        // A song already in favourites is not saved again; only the popup is
                        // shown.
                        if (game.isFavorite(cate.id) == true) {
                            showPopup(0,
                                    "Bài hát này đã có trong Yêu thích");

                            break;
                        }

                        // Lấy các thông tin bài hát.
                        Track info = (Track) MusicCache.getInstance().tempStore.getRecord(cate.id);

                        // Thông tin bài hát
                        if (info == null) {
                            info = new Track();    // Tạo đối tượng
                            info.kind = cate.id;
                            info.title = cate.name;
                        }

                        // Lưu thông tin bài hát
                        game.storeSong(info);

                        // Đưa vào danh sách bổ sung
                        MusicCache.getInstance().tempStore.addRecord(info);

                        // Thông báo.
                        showPopup(0,
                                "Thêm vào danh sách yêu thích thành công!");

                        TextItem elem = (TextItem) w;

                        elem.icon = null;
                    }

                    break;
                }
                default: {
                    break;
                }
            }//switch
        }

        return 1;
    }
}//class

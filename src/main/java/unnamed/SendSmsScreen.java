package unnamed;

import xlib.framework.Layer;

/**
 *  Màn hình gửi tin nhắn SMS.
 */
public final class SendSmsScreen extends Menu {

    private TextField phoneField;
    private Label promptLabel;
    // Mã lệnh gửi tin nhắn
    private static int sendCommandId = 999;

    // Khởi tạo
    public SendSmsScreen(int id) {
        super(6);
    }

    // Bắt đầu
    public final void startGame() {
        super.startGame();

        promptLabel = new Label(this);
        promptLabel.setTextWithFont("Nhập số điện thoại", game.getBodyFont());

        phoneField = new TextField(this);

        setStatus("Gửi tin nhắn miễn phí cho bạn");

        promptLabel.setOffset(10, 10);

        phoneField.setText("", game.getBodyFont());

        // The field sits one body-font line plus 4 px below the label: with a 16 px font, y = 10 +
        // 16 + 4 = 30.
        phoneField.setOffset(10, 10
                + game.getBodyFont().getHeight() + 4);

        phoneField.setFont(game.getBodyFont());

        phoneField.setSize(100, game.getBodyFont().getHeight() + 4);
        phoneField.setRightMargin(2);

        // The pane is reused across starts and emptied before the two fields are added.
        if (softMenu == null) {
            softMenu = new Container(this);
        }

        softMenu.removeAll();

        softMenu.setColor(-1);
        softMenu.setSize(getWidth(), getHeight() - getStatusHeight());

        softMenu.setOffset(0, getStatusHeight());

        softMenu.addChild(promptLabel);
        softMenu.addChild(phoneField);

        softMenu.selectChild(phoneField);

        showMenu();

        addMenuItem(sendCommandId, "1.Gửi", 49);
    }

    // Kết thúc
    public final void stopGame() {
    }

    // Cập nhật trạng thái ứng dụng
    public final void updateScreen() {
        super.updateScreen();
    }

    // Hàm vẽ màn hình
    public final void paint(Layer g) {
        paintFill(g);
        paintTitle(g);
        softMenu.paint(g);
        paintScreen(g);
    }

    // Phím bấm chuyển cho danh sách.
    public final boolean handleMenuKey(int keyCode) {
        if (softMenu != null) {
            return softMenu.handleKey(keyCode);
        }
        return false;
    }

    // Người dùng tác động đóng Popup.
    public final boolean dismissPopup(Dialog src, int keyCode) {
        // Every popup is closed here. Kind 13 is the success popup shown in onEvent, so dismissing
        // it also closes the screen.
        src.close();

        if (src.getKind() == 13) {
            tryClose();
        }

        return false;
    }

    // Sự kiện người dùng tương tác menu trên ứng dụng
    public final int onEvent(Object src, int command, int index, Object data) {
        if (super.handlePopupEvent(src, command, index) == true) {
            return 1;
        }

        // 5557 reports a failed send and 5556 a successful one. The "sending" popup is closed
        // before the result popup is shown.
        if (command == 5557 || command == 5556) {
            // Tắt ngay tab (Loading đang gửi tin...)
            messagePopup.close();

            if (command == 5557) {
                // Lỗi xảy ra
                showPopup(12,
                        "Lỗi! Không gửi được SMS!");

            } else {
                // Thông báo gửi thành công
                showPopup(13,
                        "Gửi tin nhắn thành công.");
            }

            return 0;
        }

        if (index == sendCommandId) {
            // Gửi tin nhắn đi

            String phone = phoneField.getText();

            // Needs more than 6 characters, so 7 is the shortest input accepted. Shorter input
            // only shows a popup and nothing is sent.
            if (phone.length() > 6) {
                // Gửi đi
                SmsSender.send(this, "Xem lịch cắt điện, Nhắn tin: "
                        + game.updateSmsPhone + " gửi " + game.updateSmsPhone
                        + " phí " + game.smsCost, phone);

                showFooter("Đang gửi SMS...");
            } else {
                showPopup(0, "Chưa đủ số điện thoại");
            }
        }//if sendCommandId

        return 1;
    }
}//end

/*
 * Menu or button handler that lets MainUI run its window-closing handling and then ends the JVM
 * with status zero.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 处理退出事件：通知MainUI后退出程序。
 */
final class ExitActionListener implements ActionListener {

    private MainUI mainUI;

    ExitActionListener(MainUI ui) {
        this.mainUI = ui;
    }

    public final void actionPerformed(ActionEvent event) {
        MainUI.handleWindowClosing(mainUI, null);
        // Runs only after the closing handler returns.
        System.exit(0);
    }

}

/*
 * Forwards every action event, with the MainUI given at construction, to MainUI's static export
 * handler.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainUIActionListener implements ActionListener {

    private MainUI mainUI;

    MainUIActionListener(MainUI ui) {
        this.mainUI = ui;
    }

    public final void actionPerformed(ActionEvent event) {
        MainUI.handleExport(mainUI, event);
    }

}

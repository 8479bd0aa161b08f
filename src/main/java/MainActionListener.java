import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainActionListener implements ActionListener {
    private MainUI mainUi;

    MainActionListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards every action event, with this window, to MainUI.handleImport.
        MainUI.handleImport(this.mainUi, event);
    }
}

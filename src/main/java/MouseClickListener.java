import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseClickListener extends MouseAdapter {
    private MainUI mainUi;

    MouseClickListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        // Forwards every mouse click, with this window, to MainUI.handleSourceTableClick.
        MainUI.handleSourceTableClick(this.mainUi, event);
    }
}

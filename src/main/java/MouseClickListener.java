import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseClickListener extends MouseAdapter {
    private MainUI mainUi;

    MouseClickListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        // Forwards every mouse click, with this window, to MainUI.access$4300.
        MainUI.access$4300(this.mainUi, event);
    }
}

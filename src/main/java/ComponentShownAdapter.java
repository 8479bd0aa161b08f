/*
 * Component listener bound to a MainUI; its componentShown handler performs no action when the
 * component appears.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ComponentShownAdapter extends ComponentAdapter {
	@SuppressWarnings("unused")
    private MainUI mainUI;

	ComponentShownAdapter(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void componentShown(ComponentEvent evt) {
	}
}

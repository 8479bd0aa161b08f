/*
 * Keeps a MainUI reference but does nothing on any component event, since even componentShown is
 * overridden empty.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class EmptyComponentShownAdapter extends ComponentAdapter {
	
	public EmptyComponentShownAdapter(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}

	private MainUI mainUI;
	
    public final void componentShown(ComponentEvent componentevent)
    {
    }
}

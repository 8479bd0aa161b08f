/*
 * Holds the MainUI given at construction and passes it, with each shown event, as the first
 * argument; other component events fall to the adapter's empty defaults.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Passes component-shown events to MainUI.handleCountriesShown.
 */
final class ComponentShownHandler extends ComponentAdapter {
	
	public ComponentShownHandler(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}

	private MainUI mainUI;
	
    public final void componentShown(ComponentEvent componentevent)
    {
    	MainUI.handleCountriesShown(mainUI, componentevent);
    }
}

/*
 * Holds the MainUI given at construction and hands it, with each menu action event, to the static
 * update handler in MainUI.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes menu actions to MainUI.handleGeoIpUpdate.
 */
final class MenuActionListener2 implements ActionListener
{

    public MenuActionListener2(MainUI mainUI) {
    	this.mainUI = mainUI;
    }
    
	private MainUI mainUI;
	
    public final void actionPerformed(ActionEvent actionevent)
    {
    	MainUI.handleGeoIpUpdate(mainUI, actionevent);
    }

}

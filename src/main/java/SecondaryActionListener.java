import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecondaryActionListener implements ActionListener { 
    private MainUI mainUI;
    
	SecondaryActionListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		 // Passes 2 to handlePreciseVerify; TertiaryActionListener passes 1 to the same method.
		 MainUI.handlePreciseVerify(mainUI, 2);
	}
}

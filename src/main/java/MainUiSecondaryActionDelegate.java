/**
 * Action listener that passes each event, together with the MainUI it was built with, on to
 * MainUI.handleCheckSources.
 */
final class MainUiSecondaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;
    
    MainUiSecondaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleCheckSources(mainUi, e);
    }
}

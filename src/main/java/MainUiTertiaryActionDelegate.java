/**
 * Action listener that passes each event, together with the MainUI it was built with, to
 * MainUI.handleExport.
 */
final class MainUiTertiaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;
    
    MainUiTertiaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleExport(mainUi, e);
    }
}

/**
 * Action listener that passes each event, together with the MainUI it was built with, to
 * MainUI.handleImport.
 */
final class MainUiActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;
    
    MainUiActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleImport(mainUi, e);
    }
}

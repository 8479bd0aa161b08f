/**
 * Action listener that passes each event, together with the MainUI it was built with, to
 * MainUI.handleStartService.
 */
final class MainUiSenaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;

    MainUiSenaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleStartService(mainUi, e);
    }
}

/**
 * Action listener that passes each event, together with the MainUI it was built with, to
 * MainUI.handleRefreshSpeeds.
 */
final class MainUiOctonaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;

    MainUiOctonaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleRefreshSpeeds(mainUi, e);
    }
}

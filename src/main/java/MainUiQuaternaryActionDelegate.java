/**
 * Action listener that passes each event, together with the MainUI it was built with, to
 * MainUI.handleClear.
 */
final class MainUiQuaternaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;

    MainUiQuaternaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleClear(mainUi, e);
    }
}

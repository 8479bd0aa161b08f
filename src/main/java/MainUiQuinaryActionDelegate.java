/**
 * Action listener that ignores the event and calls MainUI.handleQuickVerify with its MainUI and
 * the fixed argument 2.
 */
final class MainUiQuinaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;

    MainUiQuinaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleQuickVerify(mainUi, 2);
    }
}

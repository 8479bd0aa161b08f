/**
 * Action listener that ignores the event and calls MainUI.handlePreciseVerify with its MainUI and
 * the fixed argument 3.
 */
final class MainUiNonaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;

    MainUiNonaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handlePreciseVerify(mainUi, 3);
    }
}

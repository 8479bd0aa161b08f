/**
 * Focus listener that passes each focus-lost event, with its MainUI, to
 * MainUI.handleFailLimitFocusLost.
 */
final class FocusLostHandler2 extends java.awt.event.FocusAdapter {

    private MainUI mainUi;

    FocusLostHandler2(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void focusLost(java.awt.event.FocusEvent e) {
        MainUI.handleFailLimitFocusLost(mainUi, e);
    }
}

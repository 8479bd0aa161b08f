/**
 * Action listener that passes each event, together with the MainUI it was built with, to
 * MainUI.handleApplyCountryFilter.
 */
final class MainUiSeptenaryActionDelegate implements java.awt.event.ActionListener {

    private MainUI mainUi;

    MainUiSeptenaryActionDelegate(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent e) {
        MainUI.handleApplyCountryFilter(mainUi, e);
    }
}

/**
 * Change listener that, when the random radio is selected, sets store rotation mode 2 and
 * deselects the next-fastest and round-robin radios; deselection does nothing.
 */
final class RandomModeChangeListener implements javax.swing.event.ChangeListener {

    private MainUI mainUi;

    RandomModeChangeListener(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void stateChanged(javax.swing.event.ChangeEvent e) {
        if (mainUi.randomRadio.isSelected()) {
            MainUI.store.setRotationMode(2);
            mainUi.nextFastestRadio.setSelected(false);
            mainUi.roundRobinRadio.setSelected(false);
        }
    }
}

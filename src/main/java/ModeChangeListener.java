/**
 * Change listener that, while the next-fastest radio is selected, sets store rotation mode 1,
 * deselects the random and round-robin radios and disables the top-N check box and field. In any
 * other state it re-enables those two top-N controls and leaves the rotation mode as it is.
 */
final class ModeChangeListener implements javax.swing.event.ChangeListener {

    private MainUI mainUi;

    ModeChangeListener(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void stateChanged(javax.swing.event.ChangeEvent e) {
        if (mainUi.nextFastestRadio.isSelected()) {
            MainUI.store.setRotationMode(1);
            mainUi.randomRadio.setSelected(false);
            mainUi.roundRobinRadio.setSelected(false);
            mainUi.topNCheckBox.setEnabled(false);
            mainUi.topNField.setEnabled(false);
        } else {
            mainUi.topNCheckBox.setEnabled(true);
            mainUi.topNField.setEnabled(true);
        }
    }
}

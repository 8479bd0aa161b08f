import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CheckBoxStateListener implements ChangeListener {
    private MainUI mainUi;

    CheckBoxStateListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        // Copies the checkbox state into the store's auto-switch setting on every change event.
        MainUI.store.setAutoSwitch(this.mainUi.verifyAllOnStartCheckBox
                .isSelected());
    }
}

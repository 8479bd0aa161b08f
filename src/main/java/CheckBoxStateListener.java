import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CheckBoxStateListener implements ChangeListener {
    private MainUI mainUi;

    CheckBoxStateListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        // Copies the checkbox state into the store's verify-on-start setting on every change event.
        MainUI.store.setVerifyAllOnStart(this.mainUi.verifyAllOnStartCheckBox
                .isSelected());
    }
}

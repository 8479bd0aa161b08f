/**
 * Mouse listener that, on each click, selects the round-robin radio if it is not selected at that
 * moment.
 */
final class RoundRobinRadioSelector extends java.awt.event.MouseAdapter {

    private MainUI mainUi;

    RoundRobinRadioSelector(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void mouseClicked(java.awt.event.MouseEvent e) {
        if (!mainUi.roundRobinRadio.isSelected()) {
            mainUi.roundRobinRadio.setSelected(true);
        }
    }
}

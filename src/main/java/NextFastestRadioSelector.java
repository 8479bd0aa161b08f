/**
 * Mouse listener that, on each click, selects the next-fastest radio if it is not selected at that
 * moment.
 */
final class NextFastestRadioSelector extends java.awt.event.MouseAdapter {

    private MainUI mainUi;

    NextFastestRadioSelector(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void mouseClicked(java.awt.event.MouseEvent e) {
        if (!mainUi.nextFastestRadio.isSelected()) {
            mainUi.nextFastestRadio.setSelected(true);
        }
    }
}

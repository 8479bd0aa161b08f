/**
 * Mouse listener that, on each click, selects the random radio if it is not selected at that
 * moment.
 */
final class RandomRadioSelector extends java.awt.event.MouseAdapter {

    private MainUI mainUi;

    RandomRadioSelector(MainUI mainUi) {
        this.mainUi = mainUi;
    }

    @Override
    public final void mouseClicked(java.awt.event.MouseEvent e) {
        if (!mainUi.randomRadio.isSelected()) {
            mainUi.randomRadio.setSelected(true);
        }
    }
}

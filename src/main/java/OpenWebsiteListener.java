/*
 * On each action, starts Internet Explorer from its fixed Windows install path with a fixed web
 * address; a failed launch only prints a stack trace.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

final class OpenWebsiteListener implements ActionListener {
    OpenWebsiteListener(MainUI ui) {
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        try {
            Runtime.getRuntime().exec(
                    "C:/Program Files/Internet Explorer/iexplore.exe http://www.vendor-homepage.example/");
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

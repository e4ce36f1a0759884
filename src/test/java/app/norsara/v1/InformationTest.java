/*
 * Checks that the Information screen builds through its full lifecycle and shows its fixed title
 * and detail texts; no backend is needed.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Information screen, registered in the manifest, opens with its texts. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    @Test
    public void opensWithItsTexts() {
        // setup() runs create, start and resume, so a missing manifest entry or broken layout
        // fails here.
        Information information = Robolectric.buildActivity(Information.class).setup().get();
        assertEquals("Information", ((TextView) information.findViewById(R.id.title_information)).getText().toString());
        assertEquals("DocFinder finds documents on the web for you to preview and download.",
                ((TextView) information.findViewById(R.id.detail_information)).getText().toString());
    }
}

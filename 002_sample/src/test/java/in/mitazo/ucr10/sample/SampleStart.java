/*
 * Starts the sample in its host, Robolectric, as Android would: the stand-in UCR10 plugged in with
 * two tags in its field, MainActivity created, started and resumed, its USB permission dialog
 * answered "allow", and the main looper run until the reader is open. Then it prints the screen.
 * Not a test: run it with  mvn -B -q test -pl 002_sample -am -Dtest=SampleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package in.mitazo.ucr10.sample;

import static in.mitazo.ucr10.sample.MainActivityTest.await;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import in.mitazo.ucr10.stubs.ShadowUcr10UsbManager;
import in.mitazo.ucr10.stubs.SimulatedUcr10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SimulatedUcr10().placeTag(MainActivityTest.NEAR, MainActivityTest.TID, -45)
                .placeTag("300833B2DDD9014000000001", null, -70).plug(app, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowUcr10UsbManager.answer(true);
        TextView status = a.findViewById(R.id.status);
        await(() -> status.getText().toString().startsWith("UCR10"));

        System.out.println("\n" + status.getText() + "\n" + ((TextView) a.findViewById(R.id.summary)).getText());
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));
        for (int id : new int[] {R.id.btn_connect, R.id.btn_inventory, R.id.btn_nearest}) {
            TextView b = a.findViewById(id);
            System.out.println("[" + b.getText() + "] " + (b.isEnabled() ? "enabled" : "disabled"));
        }
        System.out.println("power " + ((TextView) a.findViewById(R.id.power_value)).getText()
                + "\n" + ((TextView) a.findViewById(R.id.footer)).getText() + "\n");
    }
}

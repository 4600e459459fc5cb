/*
 * The start as the README's run makes it: MicroEmulator loads the MIDlet's classes through its
 * own class loader, which rewrites them and cannot read every form that javac writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void midletStartsThroughMicroEmulatorsClassLoader() throws InterruptedException {
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "example.formike.ForMikeMIDlet"})).start();
        for (int wait = 0; wait < 500 && !started(); wait++) {
            Thread.sleep(20);
        }
        assertEquals("example.formike.ForMikeMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    static boolean started() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("example.formike.ForMikeMIDlet");
    }
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The launch-count trial that GameMIDlet.startApp runs before the game. */
public class TrialTest {
    @Test
    public void pastTheLimitStartAppShowsNoGame() throws Exception {
        Phone.clearDiskStore();
        Field checked = GameMIDlet.class.getDeclaredField("isMasTrialStarted");
        checked.setAccessible(true);
        int games = 0;
        for (int launch = 0; launch < 50; launch++) {
            // Each launch is a new process on the phone: the check runs once per process.
            checked.setBoolean(null, false);
            Phone phone = new Phone("--rms", "file");
            boolean game = phone.current() == phone.canvas;
            phone.close();
            if (!game) {
                assertTrue("launches before the limit reach the game", games > 0);
                return;
            }
            games++;
        }
        fail("the trial never ended");
    }
}

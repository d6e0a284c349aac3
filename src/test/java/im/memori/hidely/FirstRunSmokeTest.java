package im.memori.hidely;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunSmokeTest {
    @Test
    public void firstRunReachesCamera() throws Exception {
        assertNotNull(TestSupport.firstRun(TestSupport.PASSCODE).get());
    }
}

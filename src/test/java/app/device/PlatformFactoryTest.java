/*
 * Checks which device class PlatformFactory builds for the manufacturer and model reported by
 * Build. agentFor sets both through ShadowBuild, clears the static instance so the next lookup is
 * made from the new values, and returns the class of what getInstance gives back; the four
 * assertions step through distinct hardware in turn.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import sony.SonyDevice;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class PlatformFactoryTest extends Reset {

    private Class<?> agentFor(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        PlatformFactory.instance = null;
        return PlatformFactory.getInstance(RuntimeEnvironment.getApplication()).getClass();
    }

    @Test
    public void theAgentFollowsTheHardware() {
        assertEquals(GenericDevice.class, agentFor("unknown", "robolectric"));
        // sdk 35: the modern DSCS agent, ahead of the manufacturer checks
        assertEquals(ModernDscsDevice.class, agentFor("Sony", "dscs9x"));
        assertEquals(SonyDevice.class, agentFor("Sony", "BZ40"));
        assertEquals(TpvDevice.class, agentFor("TPV", "10BDL"));
    }
}

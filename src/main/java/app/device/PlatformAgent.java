/*
 * Declares the device operations the app calls: power, screen and backlight control, time and time
 * zone settings, network setup, installs, screenshots and identity queries. PlatformFactory picks
 * and caches one implementation from the build properties, and SystemInfo reads the LAN address,
 * input source and backlight through it.
 */
package app.device;

import java.io.File;

import org.joda.time.LocalDateTime;

import app.core.Region;

public interface PlatformAgent {

    String getDeviceIdentifier();

    String generateHardwareKey();

    public String getInputSource();

    void reboot();

    void screenOn();

    void destroy();

    void setAutoTimeZone(boolean enabled);

    void screenOff();

    void setTimeZone(String timeZoneId);

    public String getLanIpAddress();

    public String getVersion();

    public void launchPlayer(String platformId);

    public void setAutoTime(boolean enabled);

    public void installCertificate(final String certificate);

    public void setMute(boolean mute);

    /**
     * SystemInfo.collect copies this value into its backlight field, which otherwise keeps its
     * default of 100.
     */
    int getBacklight();

    public Region getDisplayBounds();

    public void installApk(File file) throws Exception;

    public boolean takeScreenshot();

    /**
     * Returns whether the network was added; the arguments are passed through as given.
     */
    public abstract boolean addNetwork(String ssid, String password, File certFile,
                                       String identity, String domainSuffix, String keystoreType);

    public void setLastUpdated(LocalDateTime lastUpdated);

    public void setScreenInputSource(String inputSource);

}

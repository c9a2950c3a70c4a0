package app.device;

import java.io.File;

import org.joda.time.LocalDateTime;

import app.core.Region;

/**
 * Per-device operations; PlatformFactory picks the implementation for the running hardware.
 */
public interface PlatformAgent {

    String getImei();

    String generateHardwareKey();

    public String getDeviceName();

    void reset();

    void start();

    void destroy();

    void setEnabled(boolean enabled);

    void stop();

    void setStatus(String status);

    public String getAppName();

    public String getVersion();

    public void setLabel(String label);

    public void setVisible(boolean visible);

    public void setMessage(final String message);

    public void setConnected(boolean isConnected);

    int getScreenState();

    public Region getSession();

    public void upload(File file) throws Exception;

    public boolean isReady();

    /**
     * Returns whether the report was submitted; the arguments are passed through as given.
     */
    public abstract boolean submitReport(String tag, String title, File file,
                                         String appName, String deviceName, String inputSource);

    public void setLastUpdated(LocalDateTime lastUpdated);

    public void setTag(String tag);

}

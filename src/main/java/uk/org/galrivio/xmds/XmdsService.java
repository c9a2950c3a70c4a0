package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.primaria.player.R;

import app.device.NetworkManager;
import app.device.SystemInfo;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.CriteriaManager;
import app.core.FileManager;
import app.schedule.FlagState;
import schedule.ScheduleReadyEvent;
import schedule.UpdateReadyEvent;

import timber.log.Timber;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.xml.sax.InputSource;

import uk.org.galrivio.player.Xibo;

import app.player.soap.XmdsBase;
import app.settings.CmsRegistrar;
import app.settings.Configuration;
import app.settings.DownloadTask;
import app.settings.FileRetrievalTask;
import app.settings.LicenceState;
import app.settings.LogDispatcher;
import app.settings.RequiredFile;
import app.settings.RequiredFiles;
import app.settings.SettingEvent;
import app.settings.StatsDispatchTask;

import util.ApkInstaller;
import app.log.LogEntry;

import app.download.DownloadException;

import app.player.soap.XmdsClientFactory;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;
import log.FaultManager;
import org.joda.time.format.DateTimeFormat;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class XmdsService extends IntentService {
    public XmdsService() {
        super("XmdsService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Timber.tag("XFA:XmdsService").i("onHandleIntent: XMDS intent received at %s. There are %s HTTP client connections in the pool and %s idle.", new DateTime(), LicenceState.httpClient.connectionPool().connectionCount(), LicenceState.httpClient.connectionPool().idleConnectionCount());

        // Load settings.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration.loadSettings(sp, getApplicationContext(), false);

        // check that the URL and keys are all valid.
        boolean shouldRun = !Strings.isNullOrEmpty(Configuration.serverAddress)
                && !Strings.isNullOrEmpty(Configuration.serverKey)
                && !Strings.isNullOrEmpty(Configuration.hardwareKey);

        if (!shouldRun) {
            LicenceState.licence_status = getString(R.string.cms_status_config_not_initialised);
            return;
        }

        // Instantiate required files here.
        RequiredFiles requiredFiles = new RequiredFiles(getApplicationContext());

        if (Configuration.restartWifiOnConnectionFailure && LicenceState.call_count >= 10) {
            Timber.tag("XFA:XmdsService").e("onHandleIntent: There are %s failed XMDS connections.", LicenceState.call_count);

            // Test for whether wifi is connected
            Context ctx = getApplicationContext();
            boolean isWifi = false;

            try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                isWifi = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
            } catch (NullPointerException e) {
                // Do nothing.
            }

            if (isWifi) {
                // Cycle WiFi without turning off if it's currently on.
                NetworkManager.cycleWifi(getApplicationContext(), false);
            }
        }

        if (!NetworkManager.isNetworkConnected(getApplicationContext())) {
            Timber.tag("XFA:XmdsService").e("onHandleIntent: Network status is disconnected, skipping XMDS check.");
            LicenceState.licence_status = getString(R.string.cms_status_connection_not_available);

            requiredFiles.initialiseFromCache();
            return;
        }

        // 2. Иначе если интернет есть - повторяем рабочий цикл.
        Xibo.cmsReachable = XmdsBase.syncTimeFromXmds(getApplicationContext(), Configuration.serverUrl + "?" + "what", false) != 0;

        if (!Xibo.isCmsReachable()) {
            // Сохраняем информацию о неудачном подключении к серверу.
            LicenceState.incrementCallCount();

            Timber.tag("XFA:XmdsService").e("onHandleIntent: Network status is connected, cannot reach XMDS.");
            LicenceState.licence_status = getString(R.string.cms_status_connection_not_available);

            requiredFiles.initialiseFromCache();
            return;
        }

        // сохраняем информацию
        LicenceState.last_check_time = new LocalDateTime();

        // Has XMDS asked us to back off?
        LocalDateTime blockedUntil = XmdsBase.registerBlockedUntil;
        boolean canCallXmds;

        if (!(blockedUntil == null ? new LocalDateTime().minusDays(1) : blockedUntil).isAfter(new LocalDateTime())) {
            new CmsRegistrar(getApplicationContext()).register();

            // Re-evaluate canCallXmds
            blockedUntil = XmdsBase.registerBlockedUntil;
            canCallXmds = !(blockedUntil == null ? new LocalDateTime().minusDays(1) : blockedUntil).isAfter(new LocalDateTime());
        } else {
            blockedUntil = XmdsBase.registerBlockedUntil;
            Timber.tag("XFA:XmdsService").i("onHandleIntent: XMDS has told us to back-off until %s",
                    (blockedUntil == null ? new LocalDateTime().minusDays(1) : blockedUntil).toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));

            canCallXmds = false;
        }

        // Шаг №2: Разрешение от сервера?
        Boolean hasLicenseChecked = false;
        if (canCallXmds) {
            synchronized (LicenceState.class) {
                hasLicenseChecked = LicenceState.license_checked;
            }
        }

        if (hasLicenseChecked) {

            // Если у нас нет статуса, или буфер отличается от текущего статуса...
            // Do we need to do a schedule check?
            if (Strings.isNullOrEmpty(LicenceState.schedule_check) ||
                    !LicenceState.schedule_check.equalsIgnoreCase(LicenceState.schedule_crc)) {
                Context context = getApplicationContext();

                // Проверяем, есть ли у нас лицензия?
                if (LicenceState.isLicensed(context)) {

                    LicenceState.xmr_status = "Pending...";

                    try {

                        // Получаем расписание с сервера
                        String scheduleFromXmds = XmdsClientFactory.getXmds(context).getSchedule();

                        // check that the string is valid xml
                        boolean isXml = true;
                        try {
                            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(scheduleFromXmds)));
                        } catch (Exception e) {
                            isXml = false;
                        }

                        if (!isXml) {
                            throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
                        }

                        // Пишем расписание в файл
                        File scheduleFile = FileManager.getStoredFile(context, "schedule.xml");
                        Files.write(scheduleFromXmds.getBytes(), scheduleFile);
                        LicenceState.xmr_status = context.getString(R.string.cms_status_schedule_utd);

                        // Генерация строки CRC32 для возможности
                        // опредделить - произошли ли изменения с файлом
                        LicenceState.schedule_crc = RequiredFile.crc32(scheduleFromXmds);

                    } catch (Exception t) {
                        ErrorReporter.report(new LogEntry(context, "Schedule", t.getMessage()), true);
                        LicenceState.xmr_status = context.getString(R.string.cms_status_schedule_error);
                    }
                } else {
                    LicenceState.xmr_status = context.getString(R.string.cms_status_not_licenced);
                }
            // Если статус от сервера пришли, и они совпали с последним сохраненным.
            } else {
                // The status is the same.
                LicenceState.xmr_status = getApplicationContext().getString(R.string.status_skipped);
            }

            EventBus.getDefault().post(new FlagState());

            int pendingCount;
            synchronized (FileManager.lock) {
                pendingCount = FileManager.pendingCount;
            }

            // Are downloads still queued or running?
            boolean downloadsInProgress = false;
            if (pendingCount > 0) {
                ErrorReporter taskQueue = ErrorReporter.instance;
                int activeCount = taskQueue.executor.getActiveCount();
                downloadsInProgress = taskQueue.executor.getQueue().size() + activeCount != 0;
            }

            if (downloadsInProgress) {
                // Downloads are still in progress.
                LicenceState.cms_status = getApplicationContext().getString(R.string.status_required_files_pending);

            } else {

                Context context = getApplicationContext();

                // Определяем стоит ли скачивать файты
                LocalDateTime now = new LocalDateTime();

                LocalDateTime startTime;

                // Начальное время скачивания расписания.
                try {
                    // Parse download start time.
                    String[] dlTime = Configuration.downloadStartWindow.split(":");
                    startTime = new LocalDateTime().withTime(Integer.parseInt(dlTime[0]), Integer.parseInt(dlTime[1]), 0, 0);
                } catch (Exception e) {
                    // Fall back to midnight.
                    startTime = new LocalDateTime().withTime(0, 0, 0, 0);
                }

                LocalDateTime endTime;

                try {
                    // Конечное время скачивания расписания
                    String[] dlTime = Configuration.downloadEndWindow.split(":");
                    endTime = new LocalDateTime().withTime(Integer.parseInt(dlTime[0]), Integer.parseInt(dlTime[1]), 0, 0);
                } catch (Exception e) {
                    // Fall back to midnight.
                    endTime = new LocalDateTime().withTime(0, 0, 0, 0);
                }

                // Чтобы проверить корректное время останова
                boolean isTimeOk;
                if (startTime.compareTo(endTime) == 0) {
                    // No download window specified, so can always download.
                    isTimeOk = true;
                } else {
                    // Successfully parsed a download window, so see if this is the time to download.
                    if (startTime.isBefore(endTime)) {
                        // Both tests need to pass to be in the window
                        isTimeOk = startTime.isBefore(now) && now.isBefore(endTime);

                    } else {
                        // Passing either test is enough to be in the window
                        isTimeOk = !endTime.isBefore(now) || !now.isBefore(startTime);
                    }
                }

                // Let's set the status for possible reporting to the CMS
                if (isTimeOk) {
                    Configuration.statusText = context.getString(R.string.status_download_window);
                } else {
                    Configuration.statusText = "Now: " + now.toString(DateTimeFormat.forPattern("HH:mm")) + " not between " + startTime.toString(DateTimeFormat.forPattern("HH:mm")) + " and " + endTime.toString(DateTimeFormat.forPattern("HH:mm"));
                }

                if(isTimeOk) { // We are either able to perform a check at any time (old default setting) or now is the download time.

                    Context filesContext = requiredFiles.context;

                    if (LicenceState.isLicensed(filesContext)) {
                        // Non-default storage location, check that the storage is mounted
                        boolean isStorageAvailable = FileManager.isStorageWritable();

                        if (isStorageAvailable) {

                            // Clear the purge list
                            requiredFiles.purgeList.clear();

                            requiredFilesCheck:
                            try {
                                LicenceState.cms_status = filesContext.getString(R.string.status_required_files_pending);

                                boolean requiredFilesChanged = Strings.isNullOrEmpty(LicenceState.required_files_check)
                                        || !LicenceState.required_files_check.equalsIgnoreCase(LicenceState.required_files_crc);

                                boolean skippedFiles = false;

                                if (requiredFilesChanged) {

                                    // Get the required files xml
                                    String requiredFilesXml = XmdsClientFactory.getXmds(filesContext).getRequiredFiles();

                                    if (requiredFilesXml.isEmpty()) {
                                        // Nothing returned: keep the existing file and stop here.
                                        break requiredFilesCheck;
                                    } else {
                                        // write the rf file
                                        File rfFile = FileManager.getStoredFile(filesContext, "rf.xml");
                                        Files.write(requiredFilesXml.getBytes(), rfFile);
                                        LicenceState.required_files_crc = RequiredFile.crc32(requiredFilesXml);

                                        // генерация списка фалов
                                        requiredFiles.parseXml(requiredFilesXml);
                                    }
                                } else {
                                    // Use the cached required files
                                    requiredFiles.readCachedFile();
                                    skippedFiles = true;
                                }

                                // Очищаем librai от лишних файлов.
                                // Default purge list
                                // We are populating this based on the files we are expecting
                                // if it is anything else, it gets deleted later on
                                ArrayList<String> purgeList = new ArrayList<>();

                                // Get the free space
                                StatFs statFs;

                                if (Configuration.storageIsNonDefault) {
                                    // We are set to use external storage
                                    statFs = new StatFs(Configuration.externalStorageLocation);
                                } else {
                                    // default storage
                                    statFs = new StatFs(filesContext.getFilesDir().getPath());
                                }

                                long availableBytes = statFs.getAvailableBytes();
                                int filesToDownload = 0;
                                int totalFiles = requiredFiles.files.size();

                                for (RequiredFile f : requiredFiles.files) {

                                    // Refresh the file's status
                                    f.resolveStatus();

                                    // Download file.
                                    if (!f.isReady) {
                                        // Do we have the space for it?
                                        if (f.size <= availableBytes) {
                                            availableBytes -= f.size;

                                            try {

                                                // Определяем - нужна ли нам очередь,
                                                // либо выполнить "голый" скрипт
                                                if (f.isHttpDownload
                                                        || f.type.equalsIgnoreCase("resource")
                                                        || f.isWidget()) {
                                                    // Queue up a retrieval
                                                    ErrorReporter.enqueue(new FileRetrievalTask(filesContext, f));
                                                } else {
                                                    // Queue up a network retrieval
                                                    ErrorReporter.queueDownload(new DownloadTask(filesContext, f));
                                                }

                                                // count a file that we will be downloading
                                                filesToDownload += 1;

                                            } catch (DownloadException e) {
                                                ErrorReporter.report(new LogEntry(filesContext, 2, "XFA:RequiredFiles", e.getMessage()), true);
                                                continue;
                                            }
                                        } else {
                                            ErrorReporter.report(new LogEntry(filesContext, 1, "XFA:RequiredFiles", "Insufficient storage for " + f.fileName), true);
                                            continue;
                                        }
                                    }

                                    purgeList.add(f.fileName);
                                }

                                ErrorReporter.report(new LogEntry(filesContext, 2, "XFA:RequiredFiles", "Need to download " + filesToDownload + " out of " + totalFiles + " files"), true);

                                // Set the pending file count so we can dispatch events when all files are downloaded
                                FileManager.setDownloadList(requiredFiles.files);

                                if (skippedFiles) {
                                    LicenceState.cms_status = filesContext.getString(R.string.status_skipped);
                                } else {
                                    LicenceState.cms_status = filesContext.getString(R.string.cms_status_schedule_utd);
                                }

                                FileManager.reportMediaInventory(filesContext);
                                // Tidy up.
                                try {
                                    // Tidy up the library now that we are clear of references
                                    FileManager.tidyLibrary(filesContext, purgeList, requiredFiles.purgeList, false);
                                } catch (Exception ex) {
                                    ErrorReporter.report(new LogEntry(filesContext, "XFA:RequiredFiles", "Unable to tidy the library. " + ex.getMessage()), true);
                                }

                                // Clear the arraylist.
                                purgeList.clear();

                            } catch (SoapFault e) {
                                ErrorReporter.report(new LogEntry(filesContext, "XFA:RequiredFiles", e.getMessage()), true);
                                LicenceState.cms_status = "SOAP " + filesContext.getString(R.string.status_error);
                            } catch (Exception e) {
                                ErrorReporter.report(new LogEntry(filesContext, 2, "XFA:RequiredFiles", e.getMessage()), true);
                                LicenceState.cms_status = filesContext.getString(R.string.status_error);
                            }

                        } else {
                            // Not able to use the storage location.
                            LicenceState.cms_status = filesContext.getString(R.string.status_storage_not_available);
                        }

                    } else {
                        LicenceState.cms_status = filesContext.getString(R.string.cms_status_not_licenced);
                    }
                } else {
                    // We should preserve the "Pending..." message, as this is more useful to the operator
                    LicenceState.cms_status = getApplicationContext().getString(R.string.status_required_files_pending);
                }
            }

            boolean pendingFilesIsEmpty;

            synchronized (FileManager.lock) {
                pendingFilesIsEmpty = FileManager.pendingCount <= 0;
            }

            if (pendingFilesIsEmpty) {
                EventBus.getDefault().post(new ScheduleReadyEvent());
            }

            // Система отчетов.
            // Report faults.
            Context faultsContext = getApplicationContext();
            try {
                if (!FaultManager.hasFaults()) {
                    Timber.tag("ReportFaults").i("No faults currently recorded");
                }

                FaultManager.getInstance().updateFaults(faultsContext);

                XmdsBase xmds = XmdsClientFactory.getXmds(faultsContext);
                if (xmds.getVersion() >= 6 && !xmds.reportFaults(FaultManager.getInstance().gson.toJson(new ArrayList<>(FaultManager.getInstance().faults.values())))) {
                    Timber.tag("ReportFaults").e("XMDS returned false when reporting faults.");
                }
            } catch (Exception e) {
                Timber.tag("ReportFaults").e(e.getMessage());
            }

            // Collect weather data.
            if (CriteriaManager.getInstance().weatherCriteriaRequested) {
                Timber.tag("XFA:XmdsService").d("onHandleIntent: weather criteria needed");

                Context weatherContext = getApplicationContext();
                Timber.tag("GetWeather").d("start");
                try {
                    CriteriaManager.getInstance().clearExpired();

                    XmdsBase xmds = XmdsClientFactory.getXmds(weatherContext);
                    if (xmds.getVersion() >= 7) {
                        String weatherResponse = xmds.getWeather();
                        JSONObject weather = new JSONObject(weatherResponse);
                        Iterator<String> keys = weather.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                CriteriaManager criteriaManager = CriteriaManager.getInstance();
                                String value = weather.getString(key);
                                criteriaManager.addOrReplace(Configuration.collectIntervalMs / 1000, key, value);
                            } catch (JSONException e) {
                                Timber.tag("GetWeather").e("start: invalid key %s in weather response", key);
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.tag("GetWeather").e(e.getMessage());
                }
            } else {
                Timber.tag("XFA:XmdsService").d("onHandleIntent: weather criteria not needed");
            }

            // Счетчик статистики показа
            // Dispatch any stats we may have
            StatsDispatchTask statsDispatchTask = new StatsDispatchTask(this.getApplicationContext());
            if (Xibo.isCmsReachable()) {
                ErrorReporter.instance.executor.execute(statsDispatchTask);
            }

            // Сборшик логов
            // Dispatch any logs we may have
            LogDispatcher logDispatchTask = new LogDispatcher(this.getApplicationContext());
            if (Xibo.isCmsReachable()) {
                ErrorReporter.instance.executor.execute(logDispatchTask);
            }

            // Настройки Конфигурации
            // Report current configuration via SystemInfo.
            ErrorReporter.post(new SettingEvent(getApplicationContext(), SystemInfo.collect(this.getApplicationContext())));

        } else {
            // XMDS can't be called or the licence hasn't been checked.
            LicenceState.xmr_status = getApplicationContext().getString(R.string.status_cms_not_active);
            LicenceState.cms_status = getApplicationContext().getString(R.string.status_cms_not_active);

            requiredFiles.initialiseFromCache();
        }

        // Сборщик обновлений
        // Check whether a downloaded update package is ready to install.
        Context context = getApplicationContext();
        try {
            if (!Strings.isNullOrEmpty(Configuration.versionInstructions)) {
                JSONObject update = new JSONObject(Configuration.versionInstructions);

                if (!FileManager.getInstance(context).isResourceValid(context, update.getString("file"))) {
                    throw new Exception(context.getString(R.string.install_service_file_not_ready));
                }

                File updateFile = FileManager.getStoredFile(context, update.getString("file"));

                if (ApkInstaller.isUpToDate(context, updateFile.getAbsolutePath())) {
                    Configuration.mediaPath = context.getString(R.string.install_service_up_to_date);
                } else {
                    Configuration.mediaPath = context.getString(R.string.install_service_new_update_ready);

                    if (Configuration.isInsideUpgradeWindow()) {
                        EventBus.getDefault().post(new UpdateReadyEvent(updateFile.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, 2, "UpdateDispatcher - dispatch", e.getMessage()), true);
        }

        Timber.tag("XFA:XmdsService").i("onHandleIntent: XMDS intent completed at %s. There are %s HTTP client connections in the pool and %s idle.", new DateTime(), LicenceState.httpClient.connectionPool().connectionCount(), LicenceState.httpClient.connectionPool().idleConnectionCount());
    }
}

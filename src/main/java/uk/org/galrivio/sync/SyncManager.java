/*
 * Drives playback synchronisation across devices through two bound Android services. As sync lead
 * it binds a publisher service and forwards schedule and sequence events from the EventBus as JSON
 * on channel "M". As follower it binds a subscriber service and turns incoming JSON back into
 * EventBus events, while heartbeats on channel "H" update shared static timing fields that the
 * follower path later reads to decide whether to rebind. A Toggle event picks the role from
 * Configuration and is the only place a bind starts, and both service disconnects post a new
 * Toggle. The bound flags and the publisher reference are shared between binder callbacks and
 * EventBus handler threads.
 */
package uk.org.galrivio.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.device.NetworkManager;
import app.log.LogEntry;
import app.schedule.NextScheduleMessage;
import app.schedule.NormalScheduleEvent;
import app.schedule.PublishNormalScheduleEvent;
import app.schedule.ScheduleId;
import app.schedule.StartScheduleMessage;
import app.schedule.StartSequenceEvent;
import app.schedule.StartSequenceMessage;
import app.schedule.TickedId;
import app.schedule.Toggle;
import app.settings.Configuration;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.PeriodFormat;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.player.Xibo;
import de.greenrobot.event.EventBus;
import timber.log.Timber;
import app.settings.ErrorReporter;

/*
 * Synchronization Manager
 *
 * Manages widget starts on the basis of a tick time
 */
public final class SyncManager
{
    /**
     * Used for binding and unbinding both services and for the network check on channel "T".
     */
    public final Context context;

    // Subscriber binding
    public boolean subscriberBound = false;
    /**
     * Follower-side connection. On connect it resolves the binder to a SyncSubscriber, using the
     * in-process object when queryLocalInterface finds one and a proxy otherwise. It then hands
     * over subscriberActivity so the service can push messages back.
     */
    public final ServiceConnection subscriberConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Set before registering; a RemoteException during registration resets it to false.
            subscriberBound = true;
            SyncSubscriber subscriber;
            if (service == null)
            {
                subscriber = null;
            }
            else
            {
                IInterface iin = service.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberService");
                subscriber = iin instanceof SyncSubscriber
                        ? (SyncSubscriber) iin
                        : new SyncSubscriber.SyncSubscriberStub.SyncSubscriberProxy(service);
            }

            try
            {
                subscriber.registerActivity(subscriberActivity);
            }
            catch (RemoteException e)
            {
                Timber.tag("XFA:SyncManager").e("mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface");
                subscriberBound = false;
            }
        }

        // Clears the flag, unbinds and posts a Toggle, so onEventAsync(Toggle) can decide whether
        // to bind again whenever this manager is registered on the bus.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Timber.tag("XFA:SyncManager").d("mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected.");
            subscriberBound = false;

            // Unbind from the Service
            context.unbindService(subscriberConnection);

            EventBus.getDefault().post(new Toggle());
        }
    };

    /**
     * Callback the subscriber service invokes for each received message. Messages are routed by
     * channel: "H" is a heartbeat, "T" a stale-sync warning, and anything else is parsed as a JSON
     * command.
     */
    public final ISyncSubscriberActivity.ISyncSubscriberActivityStub subscriberActivity = new ISyncSubscriberActivity.ISyncSubscriberActivityStub()
    {
        @Override
        public void receiveMessage(SyncMessage msg)
        {
            Timber.tag("XFA:SyncManager").i("mSyncActivity: received message: %s", msg);

            // Error messages are only logged; no timing field or event is touched.
            if (msg.error)
            {
                Timber.tag("XFA:SyncManager").e("mSyncActivity: error = %s ", msg.message);
                return;
            }

            // The heartbeat payload is a numeric timestamp. For example, a stored value of 1000
            // and a message "1250" give a movement of 250 before 1000 is replaced by 1250. A
            // non-numeric payload is logged and leaves the stored timestamp unchanged, but the
            // heartbeat time has already been refreshed by then.
            if (msg.channel.equalsIgnoreCase("H"))
            {
                // Record when the last heartbeat arrived
                Xibo.lastSyncHeartbeat = new DateTime();

                // Set the current timestamp
                try
                {
                    final long offset = Long.parseLong(msg.message);
                    final long movement = Math.abs(offset - Xibo.lastTimestamp);

                    // Log timestamp and movement
                    Timber.tag("XFA:SyncManager").d("mSyncSubscriber: offset: %s, current: %s, movement: %s", offset, Xibo.lastTimestamp, movement);

                    Xibo.lastTimestamp = offset;
                }
                catch (NumberFormatException e)
                {
                    Timber.tag("XFA:SyncManager").e("mSyncSubscriber: receiveMessage: Unexpected data in heartbeat.");
                }
            }
            else if (msg.channel.equalsIgnoreCase("T"))
            {
                // Channel "T" only logs how long ago the last heartbeat arrived. When the network
                // is down it adds the downtime, or an empty string if none is known.
                final boolean isNetworkConnected = NetworkManager.isNetworkConnected(context);
                final Period timeOffset = new Period(Xibo.getLastSyncHeartbeat(), new DateTime());

                if (isNetworkConnected)
                {
                    Timber.tag("XFA:SyncManager")
                            .e("mSyncSubscriber: Last Sync Message is old [%s]",
                                    PeriodFormat.getDefault().print(timeOffset));
                }
                else
                {
                    // Also log how long the network has been down
                    final Period networkDowntime = NetworkManager.getDowntime();
                    Timber.tag("XFA:SyncManager")
                            .e("mSyncSubscriber: Last Sync Message is old [%s], but network is down %s",
                                    PeriodFormat.getDefault().print(timeOffset),
                                    networkDowntime != null ? PeriodFormat.getDefault().print(networkDowntime) : "");
                }
            }
            else
            {
                Timber.tag("SyncMessage").i("readAndActionMessage: %s", msg.message);
                try
                {
                    // Dispatch has two steps: the "type" string maps to an int code, -1 when
                    // unrecognised, and that code picks the event to post. For example,
                    // {"type":"StartSchedule","scheduleId":5,"tick":900} gives code 0 and posts
                    // TickedId(5, 900). A missing key or malformed JSON throws, is caught below,
                    // and no event is posted.
                    final JSONObject json = new JSONObject(msg.message);
                    int type = -1;
                    switch (json.getString("type"))
                    {
                        case "StartSequence":
                            type = 1;
                            break;
                        case "NextSchedule":
                            type = 2;
                            break;
                        case "NormalSchedule":
                            type = 3;
                            break;
                        case "StartSchedule":
                            type = 0;
                            break;
                    }
                    switch (type)
                    {
                        case 0:
                            EventBus.getDefault().post(new TickedId(
                                    json.getInt("scheduleId"),
                                    json.getLong("tick")
                            ));
                            break;
                        case 1:
                            EventBus.getDefault().post(new StartSequenceEvent(
                                    json.getInt("scheduleId"),
                                    json.getInt("sequence"),
                                    json.getString("region"),
                                    json.getLong("tick"),
                                    json.getLong("videoPauseTick")
                            ));
                            break;
                        case 2:
                            EventBus.getDefault().post(new ScheduleId(
                                    json.getInt("scheduleId")
                            ));
                            break;
                        // "NormalSchedule" carries no fields, matching the payload built by
                        // onEventBackgroundThread(PublishNormalScheduleEvent).
                        case 3:
                            EventBus.getDefault().post(new NormalScheduleEvent());
                            break;
                        default:
                            Timber.tag("SyncMessage").d("readAndActionMessage: Unknown Message Received: %s", json.getString("type"));
                            break;
                    }
                }
                catch (Exception e)
                {
                    Timber.tag("SyncMessage").e("readAndActionMessage: Unable to open message: %s / %s", e.getClass().getCanonicalName(), e.getMessage());
                }
            }
        }
    };
    /**
     * Callback object registered with the publisher service on connect.
     */
    public final PublisherActivity publisherActivity = new PublisherActivity();
    /**
     * Lead-side connection; it stores the resolved publisher in mSyncPublisher before marking the
     * connection bound.
     */
    public final ServiceConnection publisherConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Timber.tag("XFA:SyncManager").i("mSyncPublisher: onServiceConnected: ServiceConnection has connected");

            ISyncPublisherService publisher;
            if (service == null)
            {
                publisher = null;
            }
            else
            {
                IInterface iin = service.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherService");
                publisher = iin instanceof ISyncPublisherService
                        ? (ISyncPublisherService) iin
                        : new ISyncPublisherService.ISyncPublisherServiceStub.Proxy(service);
            }
            mSyncPublisher = publisher;
            publisherBound = true;
            // A null binder leaves mSyncPublisher null, so registration throws
            // NullPointerException and the flag returns to false. After a RemoteException,
            // mSyncPublisher stays set but unbound. The publish handlers require both a publisher
            // and the flag, so in either case nothing is sent.
            try
            {
                mSyncPublisher.registerCallback(publisherActivity);
            }
            catch (RemoteException e)
            {
                Timber.tag("XFA:SyncManager").e("mSyncPublisher: onServiceConnected: Remote exception providing Activity Interface");
                publisherBound = false;
            }
            catch (NullPointerException e)
            {
                Timber.tag("XFA:SyncManager").e("mSyncPublisher: onServiceConnected: NPE providing Activity Interface");
                publisherBound = false;
            }
        }

        // Mirrors the subscriber disconnect: it clears the state, unbinds and posts a Toggle.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Timber.tag("XFA:SyncManager").i("mSyncPublisher: onServiceConnected: ServiceConnection has disconnected");

            mSyncPublisher = null;
            publisherBound = false;

            // Unbind from the Service
            context.unbindService(publisherConnection);

            EventBus.getDefault().post(new Toggle());
        }
    };
    /**
     * Volatile because binder callbacks write it and EventBus handler threads read it. Each
     * handler copies it to a local first, so a disconnect on another thread cannot null it between
     * the check and the call.
     */
    public volatile ISyncPublisherService mSyncPublisher = null;
    public volatile boolean publisherBound = false;

    public SyncManager(Context context)
    {
        this.context = context;
    }

    /**
     * Stops both roles: it unbinds the publisher if bound and always calls stopSubscriber at the
     * end. mSyncPublisher is cleared even when unbinding throws, although publisherBound then
     * keeps its value.
     */
    public final void stopPublisher()
    {
        Timber.tag("XFA:SyncManager").i("stopPub");

        if (publisherBound)
        {
            try
            {
                context.unbindService(publisherConnection);
                publisherBound = false;
            }
            catch (Exception e)
            {
                Timber.tag("XFA:SyncManager").e("stopPub: e = %s", e.getMessage());
            }
        }
        mSyncPublisher = null;
        stopSubscriber();
    }

    /**
     * Unbinds the follower connection only when it is marked bound. If unbinding throws, the error
     * is logged and subscriberBound stays true.
     */
    public final void stopSubscriber()
    {
        Timber.tag("XFA:SyncManager").i("stopSub");

        if (subscriberBound)
        {
            try
            {
                context.unbindService(subscriberConnection);
                subscriberBound = false;
            }
            catch (Exception e)
            {
                Timber.tag("XFA:SyncManager").e("stopSub: e = %s", e.getMessage());
            }
        }
    }

    /**
     * Runs on an EventBus async pool thread, following greenrobot's onEventAsync convention. Each
     * Toggle reconciles the bindings with the role currently configured.
     */
    public void onEventAsync(Toggle event)
    {
        Timber.tag("XFA:SyncManager").i("SyncConfigureEvent");

        // A restart drops both connections first, so the role branches below start from an unbound
        // state.
        if (event.restartRequired)
        {
            Timber.tag("XFA:SyncManager").i("SyncConfigureEvent: restart necessary");

            // Stop everything for a restart
            stopPublisher();
        }

        if (Configuration.isSyncLead())
        {
            // Log
            Timber.tag("XFA:SyncManager").i("SyncConfigureEvent: we are publishing.");

            // When the publisher is already live, sending "PING" on an empty channel is the whole
            // action and the method returns. Only a failed send falls through to bind again.
            final ISyncPublisherService publisher = mSyncPublisher;
            if (publisherBound && publisher != null)
            {
                try
                {
                    publisher.sendMessage("", "PING");
                    return;
                }
                catch (RemoteException e)
                {
                    Timber.tag("XFA:SyncManager").e("SyncConfigureEvent:  Cannot send message: %s", e.getMessage());
                }
            }

            // Bind to a publisher service
            Intent intent = new Intent(context, SyncPublisherService.class);
            // The publisher service receives its port as an intent extra.
            intent.putExtra("SYNC_PUB_PORT", Configuration.syncPublisherPort);
            context.bindService(intent, publisherConnection, Context.BIND_AUTO_CREATE);
        }
        else if (Configuration.isSyncFollower())
        {
            // Log
            Timber.tag("XFA:SyncManager").i("SyncConfigureEvent: we are following on %s", Configuration.syncGroup);

            // The elapsed time since the last heartbeat is used here only for the debug log.
            final Period timeOffset = new Period(Xibo.getLastSyncHeartbeat(), new DateTime());

            Timber.tag("XFA:SyncManager").d("SyncSubscribeEvent: Last Sync Message is from %s ago.",
                    PeriodFormat.getDefault().print(timeOffset));

            // Did the last sync message exceed our allowed offset time?
            final DateTime lastMessage = Xibo.getLastSyncHeartbeat();
            // A heartbeat counts as old once 15 minutes have passed. For example, a last heartbeat
            // at 10:00 gives a limit of 10:15; at 10:16 the subscriber is unbound and, with
            // subscriberBound now false, rebound just below.
            final BaseDateTime offsetLimit = lastMessage.plusMinutes(15);
            final boolean isOldHeartbeat = offsetLimit.getMillis() < System.currentTimeMillis();

            if (isOldHeartbeat)
            {
                // Stop the subscriber
                stopSubscriber();
            }

            // Binding happens only when not already bound, so repeated Toggles with a fresh
            // heartbeat keep the existing connection.
            if (!subscriberBound)
            {
                // Bind to a subscriber service
                Intent intent = new Intent(context, SyncSubscriberService.class);
                intent.putExtra("SYNC_ADDRESS", "tcp://" + Configuration.syncGroup);
                intent.putExtra("SYNC_PORT", Configuration.syncPublisherPort);
                context.bindService(intent, subscriberConnection, Context.BIND_AUTO_CREATE);
            }
        }
        else
        {
            // Disable
            stopPublisher();
        }
    }

    /**
     * Runs on an EventBus background thread. It forwards the next-schedule message on channel "M"
     * only when this device is lead and the publisher is bound; otherwise the event is dropped.
     * Serialisation and remote failures are reported through ErrorReporter instead of being
     * thrown.
     */
    public void onEventBackgroundThread(NextScheduleMessage nextSchedule)
    {
        final ISyncPublisherService publisher = mSyncPublisher;
        if (Configuration.isSyncLead() && publisherBound && publisher != null)
        {
            try
            {
                publisher.sendMessage("M", nextSchedule.toJson());
            }
            catch (JSONException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager", "SyncPubScheduleNext: Message format incorrect: " + e.getMessage()), true);
            }
            catch (RemoteException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager", "SyncPubScheduleNext: Cannot send message: " + e.getMessage()), true);
            }
        }
    }

    /**
     * Builds the minimal {"type":"NormalSchedule"} payload, which followers turn into a
     * NormalScheduleEvent.
     */
    public void onEventBackgroundThread(PublishNormalScheduleEvent publishEvent)
    {
        final ISyncPublisherService publisher = mSyncPublisher;
        if (Configuration.isSyncLead() && publisherBound && publisher != null)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put("type", "NormalSchedule");
                publisher.sendMessage("M", json.toString());
            }
            catch (JSONException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager", "SyncPubScheduleNormal: Message format incorrect: " + e.getMessage()), true);
            }
            catch (RemoteException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager", "SyncPubScheduleNormal: Cannot send message: " + e.getMessage()), true);
            }
        }
    }

    /**
     * Applies the same guard and error reporting as the other publish handlers, here for sequence
     * starts.
     */
    public void onEventBackgroundThread(StartSequenceMessage startSequence)
    {
        final ISyncPublisherService publisher = mSyncPublisher;
        if (Configuration.isSyncLead() && publisherBound && publisher != null)
        {
            try
            {
                publisher.sendMessage("M", startSequence.toJson());
            }
            catch (JSONException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager", "SyncPubWidgetStart: Message format incorrect: " + e.getMessage()), true);
            }
            catch (RemoteException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager", "SyncPubWidgetStart: Cannot send message: " + e.getMessage()), true);
            }
        }
    }

    /**
     * Unlike the other publish handlers, this one runs via onEventAsync on a pool thread; its
     * guard and reporting are the same.
     */
    public void onEventAsync(StartScheduleMessage startScheduleMessage)
    {
        final ISyncPublisherService publisher = mSyncPublisher;
        if (Configuration.isSyncLead() && publisherBound && publisher != null)
        {
            try
            {
                publisher.sendMessage("M", startScheduleMessage.toJson());
            }
            catch (JSONException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager",
                        "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()), true);
            }
            catch (RemoteException e)
            {
                ErrorReporter.report(new LogEntry(context, "XFA:SyncManager",
                        "SyncPubLayoutStart: Cannot send message: " + e.getMessage()), true);
            }
        }
    }
}

package uk.org.galrivio.sync;

/**
 * Provides a 'Callback' methodolgy to the AIDL stub
 */
public final class PublisherActivity extends ISyncPublisherActivity.ISyncPublisherActivityStub
{
}

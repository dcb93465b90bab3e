package bg.dtp.ott.epg;

import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;

import java.util.List;

/**
 * EPGData
 * Supplies channel and event data for the EPG
 */
public interface EPGData {

    /**
     * @return boolean - has data
     */
    boolean hasData();

    /**
     * getChannel
     *
     * @return EPGChannel
     */
    EPGChannel getChannel(int position);

    /**
     * getEvent
     *
     * @return EPGEvent
     */
    EPGEvent getEvent(int channelPosition, int eventPosition);

    /**
     * @return Number of channels
     */
    int getChannelCount();

    /**
     * getEvents
     *
     * @return events of the channel
     */
    List<EPGEvent> getEvents(int channelPosition);
}

package bg.dtp.ott.epg;

import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;

public interface EPGClickListener {

    /**
     * onChannelClicked
     * Callback that reports clicking a channel
     */
    void onChannelClicked(int channelPosition, EPGChannel channel);

    /**
     * onEventClicked
     * Callback that reports clicking an event on the program grid
     */
    void onEventClicked(EPGChannel channel, int channelPosition, int eventPosition, EPGEvent event);

    /**
     * Long-press counterpart of onEventClicked. It passes one position instead of separate channel
     * and event positions.
     */
    void onEventLongClicked(EPGChannel channel, int position, EPGEvent epgEvent);
}

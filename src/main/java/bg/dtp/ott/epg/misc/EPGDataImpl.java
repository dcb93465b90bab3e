package bg.dtp.ott.epg.misc;

import bg.dtp.ott.epg.EPGData;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * EPGDataImpl
 * EPGData over one day's channels and events, in the order of the map
 */
public class EPGDataImpl implements EPGData {

    private final List<EPGChannel> channels;
    private final List<List<EPGEvent>> events;

    /**
     * A channel whose list is null (no program for that day) has no events.
     */
    public EPGDataImpl(LinkedHashMap<EPGChannel, List<EPGEvent>> data) {
        channels = new ArrayList<>(data.keySet());
        events = new ArrayList<>(data.values());
    }

    @Override
    public boolean hasData() {
        return !channels.isEmpty();
    }

    @Override
    public EPGChannel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public EPGEvent getEvent(int channelPosition, int eventPosition) {
        return getEvents(channelPosition).get(eventPosition);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public List<EPGEvent> getEvents(int channelPosition) {
        List<EPGEvent> channelEvents = events.get(channelPosition);
        return channelEvents != null ? channelEvents : Collections.<EPGEvent>emptyList();
    }
}

/*
 * Draws a one-day programme guide from EPGData: a channel column, a 00:00 to 24:00 time bar and
 * each channel's events as cells, all painted by hand in onDraw. The view's own scroll offset is
 * the only scroll state: a GestureDetector drags and flings it, and an OverScroller animates
 * flings and jumps. setEPGData and recalculateAndRedraw only set scrollPending, and onLayout
 * consumes it to jump to now on TODAY or to 00:00 otherwise. Taps and long presses are turned back
 * into a channel or an event index and passed to the EPGClickListener.
 */
package bg.dtp.ott.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;

import java.util.List;

import org.joda.time.DateTime;

/**
 * EPG
 * Programme guide of one day: a channel column on the left, a time bar from 00:00 to 24:00 on top
 * and each channel's events as cells on that time line. It scrolls both ways with the view's own
 * scroll (getScrollX/getScrollY). A time t lies at content x CHANNEL_WIDTH + (t - local midnight
 * today) * HOUR_WIDTH / 1 h, channel i at content y TIME_BAR_HEIGHT + i * ROW_HEIGHT (sizes in dp).
 */
public class EPG extends View {

    /**
     * Sizes in dp; the constructor turns them into the pixel fields below, which all drawing and
     * hit testing use.
     */
    static final int CHANNEL_WIDTH = 100;
    static final int TIME_BAR_HEIGHT = 30;
    static final int ROW_HEIGHT = 60;
    static final int HOUR_WIDTH = 240;
    private static final long HOUR_MILLIS = 60 * 60 * 1000;

    /**
     * Pixel sizes, e.g. density 2 gives channelWidth 200, rowHeight 120 and hourWidth 480.
     */
    private final int channelWidth, timeBarHeight, rowHeight, hourWidth, padding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    /**
     * Channel logos keyed by resource id, so each drawable is loaded only once.
     */
    private final SparseArray<Drawable> logos = new SparseArray<>();

    private EPGData epgData;
    private EPGClickListener clickListener;
    private String day;
    /**
     * scrollPending asks the next onLayout to reset the scroll, and animatePending asks it to
     * animate that reset.
     */
    private boolean scrollPending, animatePending;

    public EPG(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        channelWidth = (int) (CHANNEL_WIDTH * density);
        timeBarHeight = (int) (TIME_BAR_HEIGHT * density);
        rowHeight = (int) (ROW_HEIGHT * density);
        hourWidth = (int) (HOUR_WIDTH * density);
        padding = (int) (4 * density);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling. Returning true lets the detector receive the
                // rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX/distanceY are the old minus the new finger position, so adding them
                // moves the content with the finger. Each axis is clamped to 0..max.
                scrollTo(clamp((int) (getScrollX() + distanceX), maxScrollX()), clamp((int) (getScrollY() + distanceY), maxScrollY()));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities are negated because the scroll offset moves against the finger. The
                // scroller keeps the result inside 0..maxScroll, and the invalidate starts
                // computeScroll stepping it.
                scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY(), false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onTap(e.getX(), e.getY(), true);
            }
        });
    }

    /**
     * setEPGData
     * Shows another day's data; the view scrolls to now (TODAY) or to 00:00 at its next layout.
     *
     * @param day "YESTERDAY", "TODAY" or "TOMORROW"
     */
    public void setEPGData(EPGData epgData, String day) {
        // No requestLayout here, so the pending scroll happens at whatever layout comes next.
        this.epgData = epgData;
        this.day = day;
        scrollPending = true;
        invalidate();
    }

    /**
     * @return the day given to setEPGData
     */
    public String getDay() {
        return day;
    }

    public void setEPGClickListener(EPGClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * redraw
     * Repaints, moving the current event mark and the now line on
     */
    public void redraw() {
        invalidate();
    }

    /**
     * recalculateAndRedraw
     * Measures again (the channel count may differ) and scrolls to now on TODAY, to 00:00 and the
     * first channel otherwise.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        // requestLayout is needed because contentHeight depends on the channel count and onMeasure
        // must run again.
        scrollPending = true;
        animatePending = withAnimation;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the full content size unless the parent's spec limits it, so usually
        // the view is smaller than its content and scrolls.
        setMeasuredDimension(resolveSize(contentWidth(), widthMeasureSpec), resolveSize(contentHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout with a pending reset scrolls to now or to 00:00 and always to the first
        // channel. Without a pending reset, only a size change clamps the current scroll.
        if (scrollPending) {
            scrollPending = false;
            scroller.forceFinished(true);
            // On TODAY the now line comes to the middle of the event area.
            int x = "TODAY".equals(day) ? clamp((int) timeX(System.currentTimeMillis(), midnight()) - channelWidth - (getWidth() - channelWidth) / 2, maxScrollX()) : 0;
            if (animatePending) {
                animatePending = false;
                // Animates from the current offset to (x, 0) over 600 ms; dy of -scrollY brings
                // the first channel back to the top.
                scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), -getScrollY(), 600);
                postInvalidateOnAnimation();
            } else {
                scrollTo(x, 0);
            }
        } else if (changed) {
            // The size changed, so maxScroll may have shrunk and the old offset is pulled back
            // into range.
            scrollTo(clamp(getScrollX(), maxScrollX()), clamp(getScrollY(), maxScrollY()));
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing. Each frame applies the scroller's next position and asks for
        // another frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (epgData == null || !epgData.hasData())
            return;
        // The canvas is already moved by the scroll, so fixed parts are drawn at scrollX/scrollY.
        int scrollX = getScrollX(), scrollY = getScrollY();
        long now = System.currentTimeMillis(), midnight = midnight();
        boolean today = "TODAY".equals(day);
        // The grey background shows through the 1 px gaps left around each event cell.
        canvas.drawColor(0xFFE0E0E0);

        // Only visible rows are drawn. With scrollY 500, rowHeight 120, height 1000 and
        // timeBarHeight 60, the rows are 4 to 12, with the last limited to the final channel.
        int first = Math.max(0, scrollY / rowHeight);
        int last = Math.min(epgData.getChannelCount() - 1, (scrollY + getHeight() - timeBarHeight) / rowHeight);

        // Events
        paint.setTextSize(sp(14));
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = first; i <= last; i++) {
            int top = timeBarHeight + i * rowHeight;
            for (EPGEvent event : epgData.getEvents(i)) {
                float left = timeX(event.getStart(), midnight), right = timeX(event.getEnd(), midnight);
                // Skips empty or reversed events, events wholly behind the channel column and
                // events past the right edge.
                if (right <= left || right < scrollX + channelWidth || left > scrollX + getWidth())
                    continue;
                boolean current = today && event.isCurrent();
                paint.setColor(current ? 0xFF1E88E5 : Color.WHITE);
                canvas.drawRect(left + 1, top + 1, right - 1, top + rowHeight - 1, paint);
                canvas.save();
                // Clipping keeps long titles inside their cell. save and restore undo the clip for
                // the next cell.
                canvas.clipRect(left + padding, top, right - padding, top + rowHeight);
                paint.setColor(current ? Color.WHITE : 0xFF333333);
                // A programme that began before the visible grid has its text at the grid's left edge
                float textX = Math.max(left, scrollX + channelWidth) + padding;
                // The title sits just above the row's centre and the start/end times one text
                // height below it.
                canvas.drawText(event.getTitle(), textX, top + rowHeight / 2f - padding, paint);
                canvas.drawText(event.getStartAsString() + " - " + event.getEndAsString(), textX, top + rowHeight / 2f + sp(14), paint);
                canvas.restore();
            }
        }

        // Now line
        if (today) {
            paint.setColor(Color.RED);
            float x = timeX(now, midnight);
            canvas.drawRect(x - 1, scrollY + timeBarHeight, x + 1, scrollY + getHeight(), paint);
        }

        // Channel column: logo above the name
        paint.setTextSize(sp(11));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = first; i <= last; i++) {
            EPGChannel channel = epgData.getChannel(i);
            int top = timeBarHeight + i * rowHeight;
            paint.setColor(0xFF424242);
            canvas.drawRect(scrollX, top, scrollX + channelWidth, top + rowHeight, paint);
            paint.setColor(0xFF616161);
            canvas.drawRect(scrollX, top + rowHeight - 1, scrollX + channelWidth, top + rowHeight, paint);
            Drawable logo = logo(channel.getImageID());
            if (logo != null) {
                // The logo box leaves room for paddings and the name line. For example, 200 px
                // width, 120 px rows, padding 8 and an 11 sp text height of 22 px give a 184 x 74
                // box.
                int boxWidth = channelWidth - 2 * padding, boxHeight = rowHeight - 3 * padding - (int) sp(11);
                int w = boxWidth, h = boxHeight;
                if (logo.getIntrinsicWidth() > 0 && logo.getIntrinsicHeight() > 0) {
                    // Fits without distortion: a 300 x 100 logo scales by min(0.613, 0.74) and
                    // becomes 184 x 61. A logo without an intrinsic size fills the box.
                    float scale = Math.min((float) boxWidth / logo.getIntrinsicWidth(), (float) boxHeight / logo.getIntrinsicHeight());
                    w = (int) (logo.getIntrinsicWidth() * scale);
                    h = (int) (logo.getIntrinsicHeight() * scale);
                }
                int l = scrollX + (channelWidth - w) / 2, t = top + padding + (boxHeight - h) / 2;
                logo.setBounds(l, t, l + w, t + h);
                logo.draw(canvas);
            }
            canvas.save();
            canvas.clipRect(scrollX, top, scrollX + channelWidth, top + rowHeight);
            paint.setColor(Color.WHITE);
            canvas.drawText(channel.getName(), scrollX + channelWidth / 2f, top + rowHeight - padding - paint.descent(), paint);
            canvas.restore();
        }

        // Time bar with the hours 00:00 to 24:00
        paint.setColor(0xFF212121);
        canvas.drawRect(scrollX, scrollY, scrollX + getWidth(), scrollY + timeBarHeight, paint);
        paint.setTextSize(sp(12));
        // Draws 25 labels. The 24:00 label is right-aligned so it ends at the content's right edge
        // instead of running past it.
        for (int hour = 0; hour <= 24; hour++) {
            float x = channelWidth + hour * hourWidth;
            paint.setColor(0xFF9E9E9E);
            canvas.drawRect(x, scrollY + timeBarHeight - padding, x + 1, scrollY + timeBarHeight, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(hour < 24 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            // Subtracting half of descent + ascent centres the text vertically in the bar.
            canvas.drawText(String.format("%02d:00", hour), hour < 24 ? x + padding : x - padding, scrollY + timeBarHeight / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        paint.setColor(0xFF212121);
        // Painting the corner last hides the hour labels that scroll beneath the channel column.
        canvas.drawRect(scrollX, scrollY, scrollX + channelWidth, scrollY + timeBarHeight, paint);
    }

    /**
     * onTap
     * Finds the channel or event under a point of the view and reports it to the click listener
     */
    private void onTap(float viewX, float viewY, boolean longPress) {
        // Touches on the time bar are ignored. Since viewY is at least timeBarHeight and scroll is
        // never negative, channelPosition below is never negative.
        if (epgData == null || !epgData.hasData() || clickListener == null || viewY < timeBarHeight)
            return;
        // viewY 300, scrollY 500, timeBarHeight 60 and rowHeight 120 give (300 + 500 - 60) / 120 =
        // 6.
        int channelPosition = (int) ((viewY + getScrollY() - timeBarHeight) / rowHeight);
        if (channelPosition >= epgData.getChannelCount())
            return;
        EPGChannel channel = epgData.getChannel(channelPosition);
        if (viewX < channelWidth) {
            // A long press on the channel column does nothing.
            if (!longPress)
                clickListener.onChannelClicked(channelPosition, channel);
            return;
        }
        // Inverse of timeX, computed in double to keep millisecond precision. viewX 700, scrollX
        // 6040, channelWidth 200 and hourWidth 480 give 6540 × 7500 ms, which is 13:37:30.
        long time = midnight() + (long) ((double) (viewX + getScrollX() - channelWidth) * HOUR_MILLIS / hourWidth);
        List<EPGEvent> events = epgData.getEvents(channelPosition);
        for (int i = 0; i < events.size(); i++) {
            EPGEvent event = events.get(i);
            // Half-open ranges [start, end), so a boundary time belongs to the later event. The
            // first match in list order wins.
            if (event.getStart() <= time && time < event.getEnd()) {
                if (longPress)
                    clickListener.onEventLongClicked(channel, i, event);
                else
                    clickListener.onEventClicked(channel, channelPosition, i, event);
                return;
            }
        }
    }

    /**
     * @return content x of a time on the time line that starts at midnight
     */
    private float timeX(long time, long midnight) {
        return channelWidth + (float) (time - midnight) * hourWidth / HOUR_MILLIS;
    }

    private Drawable logo(int resId) {
        // Id 0 means the channel has no logo.
        if (resId == 0)
            return null;
        Drawable logo = logos.get(resId);
        if (logo == null) {
            logo = getContext().getDrawable(resId);
            logos.put(resId, logo);
        }
        return logo;
    }

    private int contentWidth() {
        // Always a full 24 hours wide, whatever events there are.
        return channelWidth + 24 * hourWidth;
    }

    private int contentHeight() {
        return timeBarHeight + (epgData == null ? 0 : epgData.getChannelCount()) * rowHeight;
    }

    private int maxScrollX() {
        // Zero when the content fits, so clamp then pins the scroll at 0.
        return Math.max(0, contentWidth() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, contentHeight() - getHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
    }

    private static long midnight() {
        // Local midnight of the current day, using Joda-Time's default zone. Both timeX and onTap
        // measure from it.
        return DateTime.now().withTimeAtStartOfDay().getMillis();
    }
}

/*
 * Shows help images in a swipeable pager with a back button that closes the screen. The inner
 * adapter inflates one full-screen image page per drawable id.
 */
package bg.dtp.ott.activities.profile;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bg.dtp.ott.R;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The orientation lock depends on a boolean resource, so it can differ per device
        // configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Holds one drawable id, so the pager has a single page.
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.help_4);
        FullScreenImageAdapter adapter = new FullScreenImageAdapter(images);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        Button button = findViewById(R.id.button_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private class FullScreenImageAdapter extends PagerAdapter {
        private final ArrayList<Integer> images;
        private final LayoutInflater inflater;

        // constructor
        public FullScreenImageAdapter(ArrayList<Integer> images) {
            this.images = images;
            inflater = LayoutInflater.from(HelpActivity.this);
        }

        @Override
        public int getCount() {
            return this.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added by hand below, because the pager expects
            // instantiateItem to add the page to the container.
            View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
            ImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);

            imgDisplay.setImageResource(images.get(position));

            container.addView(viewLayout);

            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires layout_fullscreen_image to have a LinearLayout root; any other
            // root throws ClassCastException.
            container.removeView((LinearLayout) object);
        }
    }
}

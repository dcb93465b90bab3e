/*
 * Binds CamerasActivity's two view fields by id and clears them again on unbind.
 */
package bg.dtp.ott.activities.profile;

import android.view.View;
import android.widget.LinearLayout;

import bg.dtp.ott.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.niqdev.mjpeg.MjpegView;

public class CamerasActivity_ViewBinding implements Unbinder {
  private CamerasActivity target;

  public CamerasActivity_ViewBinding(CamerasActivity target) {
    // Uses the window's decor view as the root, so the views are searched across the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public CamerasActivity_ViewBinding(CamerasActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception if the id is missing or the view has another type.
    target.mjpegView = Utils.findRequiredViewAsType(source, R.id.mjpegViewCustomAppearance, "field 'mjpegView'", MjpegView.class);
    target.progressWrapper = Utils.findRequiredViewAsType(source, R.id.layoutProgressWrapper, "field 'progressWrapper'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CamerasActivity target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mjpegView = null;
    target.progressWrapper = null;
  }
}

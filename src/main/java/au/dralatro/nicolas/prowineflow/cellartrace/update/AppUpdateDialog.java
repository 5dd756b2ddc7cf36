package au.dralatro.nicolas.prowineflow.cellartrace.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Tells the user a newer version exists: update now, later, or never again for this version. */
public final class AppUpdateDialog {

    private AppUpdateDialog() {
    }

    public static void show(@NonNull Activity activity, @NonNull AppUpdateChecker.UpdateInfo info) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_app_update, null);
        TextView message = view.findViewById(R.id.updateMessage);
        message.setText(activity.getString(R.string.update_available_body,
                info.version, AccountStore.applicationVersion(activity)));
        CheckBox hide = view.findViewById(R.id.updateHideCheckbox);

        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.update_available_title)
                .setView(view)
                .setPositiveButton(R.string.update_now, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)));
                    } catch (Exception ignored) {
                        // No browser for the link: the notice comes again on the next launch.
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                // The tick counts whichever way the dialog closes.
                .setOnDismissListener(dialog -> {
                    if (hide.isChecked()) {
                        AppUpdateChecker.hideVersion(activity, info.version);
                    }
                })
                .show();
    }
}
